/*
 * Opens the reminders and office-message screens from the work-order list menu under Robolectric,
 * then checks both the tables those screens change and the trans rows written for them. The
 * reminder and message rows are seeded by separate helpers, so each test loads only the rows it
 * needs. Each test follows the intents a screen starts and asserts on the database afterwards. The
 * tests therefore depend on the order of their clicks: Complete is pressed before rows are tapped,
 * and a validation dialog comes before the fields are filled in.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.ListMenuJobsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reminders (open, complete, save) and office messages (read, delete, send).
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersMessagesJobsTest {

	/**
	 * Two open reminders from the office (the sync stamps dates with a time and addresses them to
	 * the tech), a completed one, a contact and two recipients.
	 */
	private static void reminders() {
		// The new-reminder test picks this contact at customer spinner position 1. The two
		// recipients give the reminder-for spinner its choices.
		insert("Contacts", "peachtree_id", "C100", "company", "Acme");
		insert("Recipient", "Recipient_ID", "OFFICE", "Recipient_Name", "Office Desk");
		insert("Recipient", "Recipient_ID", TECH, "Recipient_Name", "Tech One");
		// The first two reminders have an empty completed_by and are addressed to TECH, so they
		// are the rows the list shows. Their remind_date carries a time of day, which the edit
		// test expects to be dropped on save: 2026-12-20 00:00:00 becomes 2026-12-20.
		insert("reminders", "peachtree_id", "C100", "datetime_entered", "2026-12-01 08:30:00", "entered_by", "T9",
				"note", "Gate code", "remind_date", "2026-12-20 00:00:00", "completed_by", "", "completed_date", "", "reminder_for", TECH);
		insert("reminders", "peachtree_id", "C200", "datetime_entered", "2026-12-02 09:00:00", "entered_by", "T9",
				"note", "Dog", "remind_date", "2026-12-21 00:00:00", "completed_by", "", "completed_date", "", "reminder_for", TECH);
		// This reminder is already completed and addressed to OFFICE, so it stays out of the list.
		// That is why the list count below is 2 and not 3.
		insert("reminders", "peachtree_id", "C300", "datetime_entered", "2026-11-02 09:00:00", "entered_by", "T9",
				"note", "Done", "remind_date", "2026-11-21", "completed_by", "T9", "reminder_for", "OFFICE");
	}

	@Test
	public void openRemindersAreCompletedTogetherAndLeaveTheList() {
		device(false, false);
		reminders();
		Reminders r = follow(menu(list(), R.id.mnuWOListReminders));
		ListView lv = (ListView) r.findViewById(R.id.Reminders_ListView);
		assertEquals(2, lv.getAdapter().getCount());

		// The test expects the first Complete click to start selecting. The taps then mark both
		// rows, and the second click completes them together.
		Button complete = (Button) r.findViewById(R.id.Reminders_BtnComplete);
		complete.performClick();
		tap(lv, 0);
		tap(lv, 1);
		complete.performClick();

		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(TECH, value("SELECT completed_by FROM reminders WHERE peachtree_id = 'C200'"));
		// Each completion writes one trans row of type '{' with TECH in both Field7 and Field8, so
		// completing two reminders gives a count of 2.
		assertEquals(2, count("SELECT COUNT(*) FROM trans WHERE transtype = '{' AND Field7 = ? AND Field8 = ?", TECH, TECH));
		// Customer id and entry timestamp together pick out one reminder's trans row, whose Field4
		// carries the note.
		assertEquals("Gate code", value("SELECT Field4 FROM trans WHERE transtype = '{' AND Field1 = 'C100' AND Field2 = '2026-12-01 08:30:00'"));
	}

	@Test
	public void aNewReminderNeedsACustomerThenIsSavedAndAnOpenOneIsEditedToComplete() {
		device(false, false);
		reminders();
		Reminders r = follow(menu(list(), R.id.mnuWOListReminders));
		r.findViewById(R.id.Reminders_BtnNew).performClick();
		RemindersEdit add = follow(next(r));
		((EditText) add.findViewById(R.id.RemindersEdit_etNote)).setText("Bring ladder");
		// With no customer chosen, the save must stop at this dialog before the spinners are set.
		add.findViewById(R.id.RemindersEdit_btnOk).performClick();
		assertEquals("Please select a customer.", dialogText().toString());
		((Spinner) add.findViewById(R.id.RemindersEdit_spCustomer)).setSelection(1);
		((Spinner) add.findViewById(R.id.RemindersEdit_spReminderFor)).setSelection(1);
		((DatePicker) add.findViewById(R.id.RemindersEdit_dpRemindDate)).updateDate(2027, 0, 5);
		add.findViewById(R.id.RemindersEdit_btnOk).performClick();

		// Position 1 of the reminder-for spinner resolves to OFFICE, and the new row's entered_by
		// is TECH.
		assertEquals("OFFICE", value("SELECT reminder_for FROM reminders WHERE peachtree_id = 'C100' AND note = 'Bring ladder' AND entered_by = ?", TECH));
		assertEquals("2027-01-05", value("SELECT remind_date FROM reminders WHERE note = 'Bring ladder'"));
		assertEquals("2027-01-05", value("SELECT Field5 FROM trans WHERE transtype = '{' AND Field4 = 'Bring ladder'"));
		assertTrue(add.isFinishing());

		ListView lv = (ListView) r.findViewById(R.id.Reminders_ListView);
		// Outside selection mode, a tap opens the first reminder for editing. The intent carries
		// its datetime_entered, which identifies the row.
		tap(lv, 0);
		Intent open = next(r);
		assertEquals("2026-12-01 08:30:00", open.getStringExtra("datetime_entered"));
		RemindersEdit ed = follow(open);
		assertEquals("Gate code", ((EditText) ed.findViewById(R.id.RemindersEdit_etNote)).getText().toString());
		assertEquals("C100", ((TextView) ed.findViewById(R.id.RemindersEdit_tvCustomer)).getText().toString());
		// The day comes from the stored 2026-12-20 00:00:00 even though that value has a time
		// part.
		assertEquals(20, ((DatePicker) ed.findViewById(R.id.RemindersEdit_dpRemindDate)).getDayOfMonth());
		((CheckBox) ed.findViewById(R.id.RemindersEdit_chkComplete)).setChecked(true);
		ed.findViewById(R.id.RemindersEdit_btnOk).performClick();

		// Completing an existing reminder rewrites its remind_date without the time and sets
		// completed_by to TECH.
		assertEquals("2026-12-20", value("SELECT remind_date FROM reminders WHERE datetime_entered = '2026-12-01 08:30:00' AND completed_by = ?", TECH));
		assertEquals(TECH, value("SELECT Field7 FROM trans WHERE transtype = '{' AND Field1 = 'C100' AND Field2 = '2026-12-01 08:30:00'"));
	}

	@Test
	public void aNewReminderBeforeTheContactsAreLoadedRefreshesThemFirst() {
		device(false, false);
		// Only a contacts.txt file is seeded here, not the Contacts table. Confirming the dialog
		// that New brings up loads this tab-separated, CRLF-ended row, and then the edit screen
		// opens.
		file("contacts.txt", "C100\tAcme\tAnn\tSmith\t1 Main St\tSpringfield\tST\t00001\t\t1\tN\t0\t0\t\t\t\t\t0\t0\t\r\n");
		Reminders r = follow(menu(list(), R.id.mnuWOListReminders));
		r.findViewById(R.id.Reminders_BtnNew).performClick();
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Acme", value("SELECT company FROM Contacts WHERE peachtree_id = 'C100'"));
		assertEquals(RemindersEdit.class.getName(), next(r).getComponent().getClassName());
	}

	/** Two office messages, as the sync leaves them. */
	private static void messages() {
		// MsgCount numbers the messages, and the delete tests use it to check which row was
		// removed.
		insert("message", "MsgCount", "1", "msg_datetime", "2026-12-16 07:00:00", "msg_sender", "Office", "msg", "Start at 8");
		insert("message", "MsgCount", "2", "msg_datetime", "2026-12-16 09:00:00", "msg_sender", "Boss", "msg", "Call me");
	}

	@Test
	public void aMessageOpensFromTheListAndIsDeletedThere() {
		device(false, false);
		messages();
		Messages host = follow(menu(list(), R.id.mnuWOListMessages));
		ListView lv = (ListView) host.findViewById(R.id.FragmentList_lvList);
		assertEquals(2, lv.getAdapter().getCount());
		// The second row is the later Boss message, so the intent's message extra is Call me.
		tap(lv, 1);
		Intent view = next(host);
		assertEquals("Call me", view.getStringExtra("message"));
		ViewMessages vm = follow(view);
		assertEquals("Boss", ((TextView) vm.findViewById(R.id.ViewMessages_from)).getText().toString());

		vm.findViewById(R.id.ViewMessages_btnDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("SELECT COUNT(*) FROM message WHERE MsgCount = 2"));
		assertEquals(1, count("SELECT COUNT(*) FROM message"));
		assertTrue(vm.isFinishing());
	}

	/**
	 * Under the land qualifier the message shows inside the host, so its text and delete button
	 * are found on Messages and no ViewMessages is started.
	 */
	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheMessageShowsBesideTheList() {
		device(false, false);
		messages();
		Messages host = follow(menu(list(), R.id.mnuWOListMessages));
		tap((ListView) host.findViewById(R.id.FragmentList_lvList), 1);
		assertEquals("Call me", ((EditText) host.findViewById(R.id.ViewMessages_message)).getText().toString());
		host.findViewById(R.id.Messages_btnDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// GROUP_CONCAT over the single row left gives just its MsgCount: message 2 went and
		// message 1 stayed.
		assertEquals("1", value("SELECT GROUP_CONCAT(MsgCount) FROM message"));
	}

	@Test
	public void aMessageToTheOfficeNeedsARecipientAndTextThenIsQueued() {
		device(false, false);
		insert("Recipient", "Recipient_ID", "OFFICE", "Recipient_Name", "Office Desk");
		SendMsg s = follow(menu(list(), R.id.mnuWOListSendMsg));
		s.findViewById(R.id.SendMsg_btnSend).performClick();
		// The recipient is checked before the text, so each missing piece gives its own dialog in
		// that order.
		assertEquals("Please select a recipient.", dialogText().toString());
		((Spinner) s.findViewById(R.id.SendMsg_spRecipients)).setSelection(1);
		s.findViewById(R.id.SendMsg_btnSend).performClick();
		assertEquals("Please enter your message.", dialogText().toString());
		((EditText) s.findViewById(R.id.SendMsg_Message)).setText("Running late");
		s.findViewById(R.id.SendMsg_btnSend).performClick();

		assertEquals("Running late", value("SELECT Field6 FROM trans WHERE transtype = 'I' AND Field1 = ? AND Field2 = 'Office Desk'", TECH));
		assertTrue(s.isFinishing());
	}
}
