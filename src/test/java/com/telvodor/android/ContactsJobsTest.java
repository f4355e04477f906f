package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.ListMenuJobsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing and searching contacts, a work order for a contact, its map, and adding or
 * editing a field contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/** Two office contacts, as the contacts refresh leaves them, and one recipient. */
	private static void contacts() {
		insert("Contacts", "peachtree_id", "C100", "company", "Acme", "first_name", "Ann", "last_name", "Smith",
				"address", "1 Main St", "city", "Springfield", "state", "ST", "zip_code", "00001",
				"phones", "Office\u00015550100\u0001", "tax_rate", "N", "lat", "0", "lon", "0", "AcctNum", "7");
		insert("Contacts", "peachtree_id", "C200", "company", "Beta", "first_name", "Bob", "last_name", "Jones",
				"address", "2 Oak St", "city", "Shelby", "state", "ST", "zip_code", "00002", "phones", "");
		insert("Recipient", "Recipient_ID", "OFFICE", "Recipient_Name", "Office Desk");
	}

	private static Contacts openContacts() {
		Intent i = menu(list(), R.id.mnuWOListContacts);
		assertEquals("WOList", i.getStringExtra("From"));
		return follow(i);
	}

	@Test
	public void contactsNotYetLoadedAreRefreshedFromTheDownloadThenListed() {
		device(false, false);
		file("contacts.txt", "C100\tAcme\tAnn\tSmith\t1 Main St\tSpringfield\tST\t00001\t\t1\tN\t0\t0\t\t\t\t\t0\t0\t\r\n");
		WOList list = list();
		assertEquals(null, menu(list, R.id.mnuWOListContacts));
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, count("SELECT COUNT(*) FROM Contacts"));
		Contacts c = follow(next(list));
		assertEquals(1, ((ListView) c.findViewById(R.id.Contacts_ListView)).getAdapter().getCount());
	}

	@Test
	public void searchByLastNameNarrowsTheListAndARowOpensItsDetail() {
		device(false, false);
		contacts();
		Contacts c = openContacts();
		ListView lv = (ListView) c.findViewById(R.id.Contacts_ListView);
		assertEquals(2, lv.getAdapter().getCount());

		Spinner by = (Spinner) c.findViewById(R.id.Contacts_SearchBy);
		int last = -1;
		for (int i = 0; i < by.getCount(); i++) {
			if ("Last Name".equals(by.getItemAtPosition(i))) {
				last = i;
			}
		}
		by.setSelection(last);
		idle();
		type(c, R.id.Contacts_Search, "Jon");
		assertEquals(1, lv.getAdapter().getCount());
		tap(lv, 0);
		Intent detail = next(c);
		assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("C200", detail.getStringExtra("CustomerID"));

		ContactDetail cd = follow(detail);
		assertEquals("Beta", ((TextView) cd.findViewById(R.id.ContactDetail_Company)).getText().toString());
		assertEquals(android.view.View.GONE, cd.findViewById(R.id.ContactDetail_btnCreate).getVisibility());
		// the address goes to a maps app.
		cd.findViewById(R.id.ContactDetail_Address).performClick();
		Intent map = next(cd);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=2+Oak+St+Shelby,+ST+00002", map.getData().toString());
	}

	@Test
	public void aContactChosenWhileCreatingGetsTheWorkOrder() {
		device(false, false);
		contacts();
		Intent i = new Intent(app(), Contacts.class).putExtra("From", "ContactQuestion").putExtra("bCreate", true)
				.putExtra("service_id", "REP").putExtra("service_desc", "Repair").putExtra("WOCount", "2");
		Contacts c = follow(i);
		assertEquals(android.view.View.GONE, c.findViewById(R.id.Contacts_btnNew).getVisibility());
		tap((ListView) c.findViewById(R.id.Contacts_ListView), 0);
		ContactDetail cd = follow(next(c));
		cd.findViewById(R.id.ContactDetail_btnCreate).performClick();

		assertEquals("C100 - REP Created in Field", value("SELECT WO_list_title FROM WorkOrders WHERE peachtree_id = 'C100' AND company_name = 'Acme' AND service_id = 'REP' AND tech_id = ?", TECH));
		String wo = pref("CurrentWorkOrder", "WORK_ORDER");
		assertEquals("C100", value("SELECT Field10 FROM trans WHERE transtype = 'W' AND Field1 = ?", wo));
		assertEquals(WOList.class.getName(), next(cd).getComponent().getClassName());
	}

	@Test
	public void newFieldContactWithAReminderThenEditedFromTheList() {
		device(false, false);
		contacts();
		Contacts c = openContacts();
		c.findViewById(R.id.Contacts_btnNew).performClick();
		ContactAdd add = follow(next(c));

		add.findViewById(R.id.ContactAdd_btnSave).performClick();
		assertEquals("Please enter a First and Last name or a Company.", dialogText().toString());
		type(add, R.id.ContactAdd_etFirstName, "Dan");
		type(add, R.id.ContactAdd_etLastName, "Field");
		type(add, R.id.ContactAdd_etAddress1, "9 Pine St");
		((Spinner) add.findViewById(R.id.ContactAdd_spTitle)).setSelection(1);
		add.findViewById(R.id.ContactAdd_btnReminder).performClick();
		type(add, R.id.ContactAdd_etRemindNote, "Call back");
		((DatePicker) add.findViewById(R.id.ContactAdd_dpRemindDate)).updateDate(2027, 0, 5);
		add.findViewById(R.id.ContactAdd_btnSave).performClick();
		assertEquals("Please select a reminder for.", dialogText().toString());
		((Spinner) add.findViewById(R.id.ContactAdd_spReminderFor)).setSelection(1);
		add.findViewById(R.id.ContactAdd_btnSave).performClick();

		String id = value("SELECT peachtree_id FROM Contacts WHERE last_name = 'Field'");
		assertTrue(id, id.startsWith("*Field - ") && id.endsWith(" - Field, Dan"));
		String temp = Globals.cleanUpID(id);
		assertEquals("Dan~Field~ ", value("SELECT Field2 FROM trans WHERE transtype = '/' AND Field1 = ?", temp));
		assertEquals("2027-01-05", value("SELECT remind_date FROM reminders WHERE peachtree_id = ? AND reminder_for = 'OFFICE'", id));
		assertEquals("Mr.", value("SELECT Field11 FROM trans WHERE transtype = '/' AND Field1 = ?", temp));
		assertEquals("Call back", value("SELECT Field4 FROM trans WHERE transtype = '{' AND Field1 = ?", temp));
		assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) add.findViewById(R.id.ContactAdd_etFirstName)).getText().toString());

		// from the list a field contact opens for editing, filled from its '/' record.
		Contacts again = openContacts();
		ListView lv = (ListView) again.findViewById(R.id.Contacts_ListView);
		tap(lv, 0);
		Intent edit = next(again);
		assertEquals(ContactAdd.class.getName(), edit.getComponent().getClassName());
		ContactAdd ed = follow(edit);
		assertEquals("9 Pine St", ((EditText) ed.findViewById(R.id.ContactAdd_etAddress1)).getText().toString());
		assertEquals("Mr.", ((Spinner) ed.findViewById(R.id.ContactAdd_spTitle)).getSelectedItem());
		type(ed, R.id.ContactAdd_etCity, "Shelby");
		ed.findViewById(R.id.ContactAdd_btnCancel).performClick();
		assertEquals("Save Changes?", dialogText().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Shelby", value("SELECT city FROM Contacts WHERE peachtree_id = ?", id));
		assertEquals("Shelby~ ~ ", value("SELECT Field4 FROM trans WHERE transtype = '/' AND Field1 = ?", temp));
		assertEquals(1, count("SELECT COUNT(*) FROM trans WHERE transtype = '/'"));
		assertTrue(ed.isFinishing());
	}
}
