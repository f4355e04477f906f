package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.ListMenuJobsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new service call from the list's menu, through the service category, the office
 * work order number, the contacts refresh, the contact question and the quick customer entry.
 */
@RunWith(RobolectricTestRunner.class)
public class NewServiceCallJobsTest {

	/** Two services, one of them in the category "Installs", as the sync leaves them. */
	private static void services() {
		insert("ServiceCats", "cat_id", "1", "cat_description", "Installs", "sort_order", "1");
		insert("Services", "service_id", "REP", "service_desc", "Repair", "category_id", "", "sort_order", "1");
		insert("Services", "service_id", "INS", "service_desc", "Install", "category_id", "1", "sort_order", "2");
	}

	/** Menu New, the category, then the service: the office number screen opens for it. */
	private static WorkOrderNumber chooseInstall() {
		Intent cats = menu(list(), R.id.mnuWOListNewWO);
		assertEquals("WOList", cats.getStringExtra("From"));
		ServiceCategories sc = follow(cats);
		ListView lv = (ListView) sc.findViewById(R.id.ServiceCategories_ListView);
		assertEquals(2, lv.getAdapter().getCount());
		tap(lv, 1);
		ServiceCategories installs = follow(next(sc));
		tap((ListView) installs.findViewById(R.id.ServiceCategories_ListView), 0);
		Intent number = next(installs);
		assertEquals(WorkOrderNumber.class.getName(), number.getComponent().getClassName());
		assertEquals("INS", number.getStringExtra("service_id"));
		assertEquals("0", number.getStringExtra("WOCount"));
		return follow(number);
	}

	@Test
	public void officeNumberCreatesTheFieldWorkOrderAndReturnsToTheList() {
		device(true, false);
		services();
		WorkOrderNumber won = chooseInstall();
		((EditText) won.findViewById(R.id.WorkOrderNumber_WONum)).setText(" 4711 ");
		won.findViewById(R.id.WorkOrderNumber_btnNext).performClick();

		assertEquals("INS", value("SELECT service_id FROM WorkOrders WHERE office_work_order = '4711' AND tech_id = ?", TECH));
		String wo = pref("CurrentWorkOrder", "WORK_ORDER");
		assertEquals(1, count("SELECT COUNT(*) FROM trans WHERE transtype = 'W' AND Field1 = ? AND Field2 = 'INS' AND Field9 = '4711'", wo));
		assertEquals(1, count("SELECT COUNT(*) FROM trans WHERE transtype = 'X' AND Field1 = ?", wo));
		Intent back = next(won);
		assertEquals(WOList.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void blankNumberRefreshesContactsFromTheDownloadThenAsksAboutAContact() {
		device(true, false);
		services();
		String line = "C100\tAcme\tAnn\tSmith\t1 Main St\tSpringfield\tST\t00001\tPhone\u00015550100\u0001\t1\tN\t0\t0\t\t\t\t7\t40.5\t-80.25\t";
		file("contacts.txt", line + "\r\nC200\tBeta\tBob\tJones\t2 Oak St\tShelby\tST\t00002\t\t1\tN\t0\t0\t\t\t\t\tx\t\t\r\nbad line\r\n");
		WorkOrderNumber won = chooseInstall();
		won.findViewById(R.id.WorkOrderNumber_btnNext).performClick();
		assertEquals("You need to refresh your contacts.\n\nRefresh Now?", dialogText().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(2, count("SELECT COUNT(*) FROM Contacts"));
		assertEquals("40.5", value("SELECT lat FROM Contacts WHERE peachtree_id = 'C100'"));
		assertEquals("0", value("SELECT lat FROM Contacts WHERE peachtree_id = 'C200'"));
		Intent question = next(won);
		assertEquals(ContactQuestion.class.getName(), question.getComponent().getClassName());
		assertEquals("INS", question.getStringExtra("service_id"));
		assertEquals("0", question.getStringExtra("WOCount"));

		ContactQuestion cq = follow(question);
		cq.findViewById(R.id.ContactQuestion_Button_Yes).performClick();
		Intent contacts = next(cq);
		assertEquals(Contacts.class.getName(), contacts.getComponent().getClassName());
		assertTrue(contacts.getBooleanExtra("bCreate", false));
		cq.findViewById(R.id.ContactQuestion_Button_No).performClick();
		assertEquals(CustomerEntry.class.getName(), next(cq).getComponent().getClassName());
	}

	@Test
	public void quickCustomerEntryNeedsANameAddressOrPhoneThenCreatesTheWorkOrder() {
		device(false, false);
		services();
		ServiceCategories sc = follow(menu(list(), R.id.mnuWOListNewWO));
		tap((ListView) sc.findViewById(R.id.ServiceCategories_ListView), 0);
		Intent entry = next(sc);
		assertEquals(CustomerEntry.class.getName(), entry.getComponent().getClassName());
		CustomerEntry ce = follow(entry);

		ce.findViewById(R.id.CustomerEntry_Button_Save).performClick();
		assertEquals(ce.getString(R.string.customerEntryPrompt), dialogText().toString());
		assertEquals(0, count("SELECT COUNT(*) FROM WorkOrders"));

		((EditText) ce.findViewById(R.id.CustomerEntry_Name)).setText("Carl Walk");
		((EditText) ce.findViewById(R.id.CustomerEntry_Address)).setText("3 Elm St");
		((EditText) ce.findViewById(R.id.CustomerEntry_Phone)).setText("5550111");
		ce.findViewById(R.id.CustomerEntry_Button_Save).performClick();

		assertEquals("REP", value("SELECT service_id FROM WorkOrders WHERE first_name = 'Carl Walk' AND service_address = '3 Elm St'"));
		String wo = pref("CurrentWorkOrder", "WORK_ORDER");
		assertEquals(1, count("SELECT COUNT(*) FROM trans WHERE transtype = 'W' AND Field1 = ? AND Field10 = 'Carl Walk'", wo));
		assertEquals("3 Elm St", value("SELECT Field3 FROM trans WHERE transtype = 'X' AND Field1 = ?", wo));
		assertEquals(WOList.class.getName(), next(ce).getComponent().getClassName());
	}
}
