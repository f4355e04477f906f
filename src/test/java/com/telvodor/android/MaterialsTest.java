/*
 * Robolectric test that seeds two Materials rows for work order W1, one already sent
 * (previous_history "Y") and one not. It then walks from WODetail to Materials and on to Parts. It
 * checks that both lines are listed, that tapping a row passes that row's _id, that removal
 * deletes only the unsent line, and that Back restarts WODetail.
 */
package com.telvodor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

	/**
	 * Inserts one W1 line whose previous_history is sSent and returns the new rowid, which
	 * SQLiteDatabase.insert gives as -1 if the insert fails.
	 */
	private long addLine(SQLiteDatabase db, String sPart, String sSent) {
		ContentValues cv = new ContentValues();
		cv.put("work_order", "W1");
		cv.put("part_id", sPart);
		cv.put("part_desc", sPart + " part");
		cv.put("quantity", 1);
		cv.put("price", 5);
		cv.put("warranty_flag", "N");
		cv.put("previous_history", sSent);
		return db.insert("Materials", null, cv);
	}

	@Test
	public void woDetailPartsListsTheLinesEditsOneByIdAndRemovesOnlyUnsentOnes() {
		Globals.setPreferenceString(RuntimeEnvironment.getApplication(), "USER", "TECH1", "Options");
		// W1 here matches the work_order that addLine writes, so both seeded lines belong to the
		// current work order.
		Globals.setPreferenceString(RuntimeEnvironment.getApplication(), "WORK_ORDER", "W1", "CurrentWorkOrder");
		SQLiteDatabase db = HindSite.getDatabase();
		long lSent = addLine(db, "P1", "Y");
		long lUnsent = addLine(db, "P2", "N");

		WODetail woDetail = Robolectric.buildActivity(WODetail.class).setup().get();
		woDetail.findViewById(R.id.WODetail_Parts).performClick();
		Intent toMaterials = shadowOf(woDetail).getNextStartedActivity();
		assertEquals(Materials.class.getName(), toMaterials.getComponent().getClassName());

		Materials materials = Robolectric.buildActivity(Materials.class, toMaterials).setup().get();
		ListView lvList = (ListView) materials.findViewById(R.id.Materials_lvList);
		assertEquals(2, lvList.getAdapter().getCount());

		// A row opens Parts on that line's _id.
		lvList.performItemClick(lvList.getAdapter().getView(1, null, lvList), 1, 0);
		Intent toParts = shadowOf(materials).getNextStartedActivity();
		assertEquals(Parts.class.getName(), toParts.getComponent().getClassName());
		assertEquals("Materials", toParts.getStringExtra("From"));
		// IDKey is read as an int, so the long rowid is narrowed; the small ids of a fresh test
		// database fit.
		assertEquals((int) lUnsent, toParts.getIntExtra("IDKey", -1));

		// Remove, both lines checked, Remove: the line already sent stays.
		materials.findViewById(R.id.Materials_btnRemove).performClick();
		lvList.performItemClick(lvList.getAdapter().getView(0, null, lvList), 0, 0);
		lvList.performItemClick(lvList.getAdapter().getView(1, null, lvList), 1, 0);
		// The second Remove click deletes the checked lines; the sent line is refused, so the list
		// shrinks from 2 to 1.
		materials.findViewById(R.id.Materials_btnRemove).performClick();
		assertEquals(1, lvList.getAdapter().getCount());
		assertEquals(1, Globals.getSingleValueLong(materials, "SELECT COUNT(*) FROM Materials WHERE _id = " + lSent));
		assertEquals(0, Globals.getSingleValueLong(materials, "SELECT COUNT(*) FROM Materials WHERE _id = " + lUnsent));

		// Back goes to WODetail, brought forward.
		materials.onBackPressed();
		Intent back = shadowOf(materials).getNextStartedActivity();
		assertEquals(WODetail.class.getName(), back.getComponent().getClassName());
		// The whole flags value is compared, so any additional flag on the back Intent fails this
		// assertion.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
	}
}
