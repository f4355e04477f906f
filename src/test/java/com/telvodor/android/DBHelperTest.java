/*
 * Opens a new DBHelper database and checks that each of the five tables the list and the sync rely
 * on exists.
 */
package com.telvodor.android;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void freshDatabaseHoldsTheTablesTheListAndSyncUse() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (String table : new String[] {"WorkOrders", "Materials", "trans", "CrewTime", "Contacts"}) {
			// sqlite_master lists schema objects. A count of 1 means the table exists, and the
			// table name serves as the assertion message.
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
			c.moveToFirst();
			assertEquals(table, 1, c.getInt(0));
			c.close();
		}
	}
}
