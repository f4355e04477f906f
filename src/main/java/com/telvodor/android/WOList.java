package com.telvodor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The main screen: the current tech's work orders, one page per date (each page a
 * WOList_ListViewFragment), opening on the G_SELECTED_DATE page. The pages are rebuilt on every
 * resume. The menu opens the screens that start from the list.
 */
public class WOList extends HSFragmentActivity {
	/**
	 * One label per page, in date order: the date in the device's short date format followed by
	 * exactly six characters, " (EEE)". WOList_ListViewFragment cuts those six off and parses the
	 * rest back into the page's date.
	 */
	static List<String> dates = new ArrayList<String>();

	private final Context CONTEXT = this;
	/**
	 * The dates behind the labels in dates, at the same positions.
	 */
	private final List<Date> alDates = new ArrayList<Date>();
	private final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private ViewPager vpDates;
	private DatesPagerAdapter dpAdapter;
	private WOList_ListViewFragment currentFragment = null;
	private ProgressDialog rcDialog;
	private RefreshContacts refreshContacts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wolist_pager);

		// Validate the Globals to make sure the Global Variables are set before proceeding
		Globals.validateData(CONTEXT);

		// The labels must be there before any page is created or restored.
		buildDates();

		vpDates = (ViewPager) findViewById(R.id.WOList_Pager);
		dpAdapter = new DatesPagerAdapter(getSupportFragmentManager());
		vpDates.setAdapter(dpAdapter);

		// Instantiate the Progress Dialog
		rcDialog = new ProgressDialog(this);
		rcDialog.setIndeterminate(true);
		rcDialog.setTitle("Refreshing Contacts");

		// A contacts refresh still running before a configuration change is taken over.
		refreshContacts = (RefreshContacts) getLastCustomNonConfigurationInstance();
		if (refreshContacts != null) {
			refreshContacts.attach(this);
			rcDialog.setMessage(refreshContacts.sLastDialogMessage);
			if (!refreshContacts.bFinished)
				rcDialog.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Read in onResume, which follows.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			Globals.validateData(CONTEXT);

			if (Globals.isNullOrEmpty(Globals.fCurrentTech)) {
				setTitle(getString(R.string.woListTitle));
			} else {
				setTitle(getString(R.string.woListTitle) + " - " + Globals.fCurrentTech);
			}

			// The pages are created again, so each list queries its work orders again. The page
			// to show is taken first: the pager stores the page it still shows while it rebuilds.
			buildDates();
			int position = getSelectedPosition();
			dpAdapter.notifyDataSetChanged();
			vpDates.setCurrentItem(position, false);

			// After a sync the messages and reminders it brought are shown once.
			if ("WebConnect".equals(getIntent().getStringExtra("from"))) {
				getIntent().removeExtra("from");
				showPopups();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (rcDialog != null) {
			rcDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detach our activity from our task
		if (refreshContacts != null)
			refreshContacts.detach();
		return refreshContacts;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wolist_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only a manager's device switches between techs.
		menu.findItem(R.id.mnuWOListTechList).setVisible(Globals.gsMgrPDA.equals("Y"));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Intent i;

		if (itemId == R.id.mnuWOListNewWO) {
			i = new Intent(CONTEXT, ServiceCategories.class);
			if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM ServiceCats;") > 0)
				i.putExtra("hasCategories", true);
			i.putExtra("WOCount", getWOCount());
			i.putExtra("From", "WOList");
			startActivity(i);
		} else if (itemId == R.id.mnuWOListJobs) {
			i = new Intent(CONTEXT, Jobs.class);
			i.putExtra("WOCount", getWOCount());
			startActivity(i);
		} else if (itemId == R.id.mnuWOListRoutes) {
			i = new Intent(CONTEXT, Routes.class);
			i.putExtra("WOCount", getWOCount());
			startActivity(i);
		} else if (itemId == R.id.mnuWOListContacts) {
			openContacts();
		} else if (itemId == R.id.mnuWOListReminders) {
			startActivity(new Intent(CONTEXT, Reminders.class));
		} else if (itemId == R.id.mnuWOListTechList) {
			// A pick or a back-out both come back to onResume, which rebuilds the pages.
			startActivityForResult(new Intent(CONTEXT, TechList.class), Globals.TECHLIST_RESULT);
		} else if (itemId == R.id.mnuWOListSendMsg) {
			startActivity(new Intent(CONTEXT, SendMsg.class));
		} else if (itemId == R.id.mnuWOListParts) {
			// Parts opened from here only shows the item; all part screens return here.
			i = new Intent(CONTEXT, PartsCategory.class);
			i.putExtra("ActivityType", "PartCats");
			i.putExtra("OpenedFrom", "WOList");
			startActivity(i);
		} else if (itemId == R.id.mnuWOListWebSync) {
			// Without a tech ID or a server the settings come first.
			if (Globals.isNullOrEmpty(Globals.gOwner)
					|| (Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "Server", "IniFile"))
					&& Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "Server2", "IniFile"))
					&& Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "Server3", "IniFile")))) {
				i = new Intent(CONTEXT, WebSyncSetup.class);
				i.putExtra("from", "WOList");
			} else {
				i = new Intent(CONTEXT, WebSyncPassword.class);
			}
			startActivity(i);
		} else if (itemId == R.id.mnuWOListWebSyncSetup) {
			i = new Intent(CONTEXT, WebSyncSetup.class);
			i.putExtra("from", "WOList");
			startActivity(i);
		} else if (itemId == R.id.mnuWOListOptions) {
			startActivity(new Intent(CONTEXT, OptionsActivity.class));
		} else if (itemId == R.id.mnuWOListAbout) {
			startActivity(new Intent(CONTEXT, About.class));
		} else if (itemId == R.id.mnuWOListDailyNote) {
			showDailyNote();
		} else if (itemId == R.id.mnuWOListMessages) {
			startActivity(new Intent(CONTEXT, Messages.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The distinct dates of the current tech's work orders, and today, in date order. In a snow
	 * event the list ignores the date, so today's page is the only one.
	 */
	private void buildDates() {
		SimpleDateFormat sdfWeekDay = new SimpleDateFormat("EEE", Locale.US);
		DateFormat df = android.text.format.DateFormat.getDateFormat(CONTEXT);
		TreeMap<String, Date> tmDays = new TreeMap<String, Date>();
		Cursor cursor = null;

		try {
			String sToday = Globals.getCurrentDateTime(false, false);
			tmDays.put(sToday, sdfDay.parse(sToday));

			if (!Globals.gbSnowEvent) {
				cursor = HindSite.getDatabase().rawQuery("SELECT DISTINCT SUBSTR(datetime_scheduled, 1, 10) FROM WorkOrders WHERE tech_id = ? COLLATE NOCASE",
						new String[] { Globals.fCurrentTech });
				while (cursor.moveToNext()) {
					Date d = Globals.parseDate(cursor.getString(0));
					if (d != null) {
						tmDays.put(sdfDay.format(d), d);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		dates.clear();
		alDates.clear();
		for (Date d : tmDays.values()) {
			dates.add(df.format(d) + " (" + sdfWeekDay.format(d) + ")");
			alDates.add(d);
		}
	}

	/**
	 * The page of G_SELECTED_DATE, or today's page when it is unset or has no page.
	 */
	private int getSelectedPosition() {
		long lSelected = Globals.getPreferenceLong(CONTEXT, "G_SELECTED_DATE", "CurrentWorkOrder");
		String sToday = sdfDay.format(new Date());
		String sSelected = lSelected == -1 ? sToday : sdfDay.format(new Date(lSelected));
		int iToday = 0;

		for (int i = 0; i < alDates.size(); i++) {
			String sDay = sdfDay.format(alDates.get(i));
			if (sDay.equals(sSelected)) {
				return i;
			}
			if (sDay.equals(sToday)) {
				iToday = i;
			}
		}
		return iToday;
	}

	/**
	 * Each page also stores its own date when its view is created, which the neighbours of the
	 * shown page do too, so the shown page's date is stored again after every pager update.
	 */
	private void saveSelectedDate() {
		int position = vpDates.getCurrentItem();

		if (position < alDates.size()) {
			Globals.gSelectedDate = alDates.get(position);
			if (Globals.getPreferenceLong(CONTEXT, "G_SELECTED_DATE", "CurrentWorkOrder") != Globals.gSelectedDate.getTime()) {
				Globals.setPreferenceLong(CONTEXT, "G_SELECTED_DATE", Globals.gSelectedDate.getTime(), "CurrentWorkOrder");
			}
		}
	}

	/**
	 * The number of rows on the shown page; the new work order screens need it.
	 */
	private String getWOCount() {
		if (currentFragment != null && currentFragment.getAdapter() != null) {
			return String.valueOf(currentFragment.getAdapter().getCount());
		}
		return "0";
	}

	/**
	 * Contacts when the table has rows; otherwise a refresh from contacts.txt is offered, or only a
	 * warning shown when there is no file.
	 */
	private void openContacts() {
		if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Contacts") > 0) {
			Intent i = new Intent(CONTEXT, Contacts.class);
			i.putExtra("From", "WOList");
			i.putExtra("bCreate", false);
			i.putExtra("WOCount", getWOCount());
			startActivity(i);
		} else if (Globals.fileExists(CONTEXT, "contacts.txt")) {
			new AlertDialog.Builder(CONTEXT)
			.setTitle("Contacts Not Refreshed!")
			.setMessage("You need to refresh your contacts.\n\nRefresh Now?")
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The orientation is locked while the refresh runs.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					// When it finishes, RefreshContacts opens Contacts.
					refreshContacts = new RefreshContacts(WOList.this, "WOList");
					refreshContacts.execute();
					if (!refreshContacts.bFinished)
						rcDialog.show();
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		} else {
			new AlertDialog.Builder(CONTEXT)
			.setTitle("Warning!")
			.setMessage("There are no contacts on this device.")
			.setPositiveButton(R.string.ok, null)
			.show();
		}
	}

	/**
	 * The office's note for the current tech on the shown page's date. The office sends the date
	 * in its own format, so each of the tech's notes is compared as a date.
	 */
	private void showDailyNote() {
		Cursor cursor = null;
		String sNote = null;
		int position = vpDates.getCurrentItem();

		try {
			String sDay = sdfDay.format(alDates.get(position));
			cursor = HindSite.getDatabase().rawQuery("SELECT date, note FROM DailyNote WHERE tech_id = ? COLLATE NOCASE",
					new String[] { Globals.fCurrentTech });
			while (sNote == null && cursor.moveToNext()) {
				if (sDay.equals(Globals.sFormatYYYY(CONTEXT, cursor.getString(0), false, false))) {
					sNote = cursor.getString(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (sNote == null) {
			Toast.makeText(CONTEXT, R.string.woListNoDailyNote, Toast.LENGTH_LONG).show();
		} else {
			Intent i = new Intent(CONTEXT, DailyNote.class);
			i.putExtra("note", sNote);
			i.putExtra("date", dates.get(position));
			startActivity(i);
		}
	}

	/**
	 * Shows each message and reminder the last sync put in popups ("~" marks a line break), then
	 * empties the table.
	 */
	private void showPopups() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = HindSite.getDatabase();
			cursor = db.rawQuery("SELECT popup_sender, popup, from_table FROM popups ORDER BY popup_id", null);
			while (cursor.moveToNext()) {
				new AlertDialog.Builder(CONTEXT)
				.setTitle(("R".equals(cursor.getString(2)) ? "Reminder from " : "Message from ") + cursor.getString(0))
				.setMessage(cursor.getString(1).replace("~", "\n"))
				.setPositiveButton(R.string.ok, null)
				.show();
			}
			db.execSQL("DELETE FROM popups;");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * The dialog is hidden rather than dismissed, so the same instance can be shown again for a
	 * later refresh.
	 */
	public void taskFinished() {
		rcDialog.hide();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void updateDialog(String message) {
		rcDialog.setMessage(message);
	}

	/**
	 * One WOList_ListViewFragment per label in dates. Every change of the data set creates the
	 * pages again.
	 */
	private class DatesPagerAdapter extends FragmentStatePagerAdapter {

		public DatesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return WOList_ListViewFragment.newInstance(position, R.id.WOList_PagerTitleStrip);
		}

		@Override
		public int getCount() {
			return dates.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return dates.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			currentFragment = (WOList_ListViewFragment) object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			saveSelectedDate();
		}
	}
}
