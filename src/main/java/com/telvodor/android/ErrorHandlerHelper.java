/*
 * Records an error and opens the error screen for it. buildError stores the context in a static
 * field, then formats the stack trace one frame per line. It writes a '}' trans record through
 * addTrans and appends a readable block to FieldErrorLog.txt. Last, it starts the Error activity
 * with the caller, message and stack as extras. addTrans and sBuildErrorMsg read the static
 * context, so they work only after buildError has set it.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ErrorHandlerHelper
{
	/**
	 * Overwritten by each buildError call and read by the private helpers.
	 */
	private static Context CONTEXT;

	/**
	 * Add a transaction file record.
	 * 
	 * @param asType
	 *            String record type
	 * @param asField1
	 *            String
	 * @param asField2
	 *            String
	 * @param asField3
	 *            String
	 * @param asField4
	 *            String
	 * @param asField5
	 *            String
	 * @param asField6
	 *            String
	 * @param asField7
	 *            String
	 * @param asField8
	 *            String
	 * @param asField9
	 *            String
	 * @param asField10
	 *            String
	 * @param asField11
	 *            String
	 * @return boolean indicating success
	 */

	private static boolean addTrans(String asType, String asField1,
			String asField2, String asField3, String asField4, String asField5,
			String asField6, String asField7, String asField8,
			String asField9, String asField10, String asField11,
			boolean abForceOut, boolean bFromPause)
	{

		// Writes the record to two backup files before deciding whether it goes into the database,
		// so every type is logged even when not stored. Returns false if any step throws.
		boolean bSuccess = true;

		try
		{
			StringBuilder sSQL = new StringBuilder();

			DBHelper dbHelper = new DBHelper(CONTEXT);

			// Get a database
			SQLiteDatabase db = null;

			sSQL.setLength(0);

			// Fix bad characters
			asField1 = Globals.sConvertBadChars(asField1);
			asField2 = Globals.sConvertBadChars(asField2);
			asField3 = Globals.sConvertBadChars(asField3);
			asField4 = Globals.sConvertBadChars(asField4);
			asField5 = Globals.sConvertBadChars(asField5);
			asField6 = Globals.sConvertBadChars(asField6);
			asField7 = Globals.sConvertBadChars(asField7);
			asField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			asField10 = Globals.sConvertBadChars(asField10);
			asField11 = Globals.sConvertBadChars(asField11);

			// Create this string for saveing to file
			sSQL.setLength(0);

			// The line starts with the trans row count plus one; with 4 rows it begins 5 and a
			// tab.
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM trans") + 1)
					+ "\t");

			
			sSQL.append(asType + "\t");
			sSQL.append(asField1 + "\t");
			sSQL.append(asField2 + "\t");
			sSQL.append(asField3 + "\t");
			sSQL.append(asField4 + "\t");
			sSQL.append(asField5 + "\t");
			sSQL.append(asField6 + "\t");
			sSQL.append(asField7 + "\t");
			sSQL.append(asField8 + "\t");
			sSQL.append(asField9 + "\t");
			sSQL.append(asField10 + "\t");
			sSQL.append(asField11 + "\r\n");
			
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			if (asType.equals("Z") || asType.equals("@")) // These types are not stored in the database
			{
				return true;
			}
			
			db = dbHelper.getWritableDatabase();

			try
			{
				// If execSQL throws, setTransactionSuccessful is skipped and endTransaction in the
				// finally block rolls the insert back.
				db.beginTransaction();

				// Get a statement
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans");
				sSQL.append("(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) ");
				sSQL.append("VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(asField1) + ", ");
				sSQL.append(Globals.addQuotes(asField2) + ", ");
				sSQL.append(Globals.addQuotes(asField3) + ", ");
				sSQL.append(Globals.addQuotes(asField4) + ", ");
				sSQL.append(Globals.addQuotes(asField5) + ", ");
				sSQL.append(Globals.addQuotes(asField6) + ", ");
				sSQL.append(Globals.addQuotes(asField7) + ", ");
				sSQL.append(Globals.addQuotes(asField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ", ");
				sSQL.append(Globals.addQuotes(asField11) + "); ");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
			}
			finally
			{
				if (db.inTransaction())
				{
					db.endTransaction();
				}

				// The database is closed even when the insert fails; the exception still reaches
				// the outer catch.
				db.close();
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			bSuccess = false;
		}
		return bSuccess;
	}

	// Sets the error variables for the error activity
	public static void buildError(Context ctx, String ActivityName,
			String ErrorMsg, StackTraceElement[] StackTrace,
			Boolean bStartnewThread)
	{
		// Must be set before addTrans and sBuildErrorMsg run, since both use it.
		CONTEXT = ctx;
		String sDateTime = Globals.getCurrentDateTime(true, true);
		StringBuilder Stack = new StringBuilder();
		Stack.setLength(0);

		// A null array leaves the stack text empty; otherwise every frame ends with a newline.
		if (StackTrace != null)
		{
			for (int i = 0; i < StackTrace.length; i++)
			{
				Stack.append(StackTrace[i]);
				Stack.append("\n");
			}
		}

		// Field1 holds the timestamp, Field2 the activity name and message, Field6 the stack text;
		// Error.buildTransRecords later reads these rows back by type '}'.
		addTrans("}", sDateTime, ActivityName + "\n" + ErrorMsg, null, null,
				null, Stack.toString(), null, null, null, null, null, false,
				false);

		Globals.saveDataToFile(CONTEXT, "FieldErrorLog.txt",
				sBuildErrorMsg(ActivityName, ErrorMsg, Stack.toString(),
						sDateTime), true);

		// Open the error screen
		Intent i = new Intent(CONTEXT, Error.class);

		// The context's class name goes above the supplied activity name in the ErrorFrom text.
		i.putExtra("ErrorFrom", CONTEXT.getClass().getName() + "\n"
				+ ActivityName);
		i.putExtra("ErrorMsg", ErrorMsg);
		i.putExtra("ErrorStack", Stack.toString());

		// Needed when the context is not an activity, since starting an activity from such a
		// context requires a new task.
		if (bStartnewThread)
		{
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		CONTEXT.startActivity(i);
	}

	/**
	 * Builds the FieldErrorLog.txt block: a header with time and Globals.gOwner, then class,
	 * activity, message, stack, End Error. Each frame already ends in a newline, so End Error
	 * starts its own line; with an empty stack it follows the message line.
	 */
	private static String sBuildErrorMsg(String ActivityName, String ErrorMsg,
			String StackTrace, String sDateTime)
	{
		StringBuilder sBuildError = new StringBuilder();
		sBuildError.setLength(0);
		sBuildError.append("Begin Android Error - ");
		sBuildError.append(sDateTime);
		sBuildError.append(" TECH - ");
		sBuildError.append(Globals.gOwner);
		sBuildError.append("\n");
		sBuildError.append(CONTEXT.getClass().getName());
		sBuildError.append("\n");
		sBuildError.append(ActivityName);
		sBuildError.append("\n");
		sBuildError.append(ErrorMsg);
		sBuildError.append("\n");
		sBuildError.append(StackTrace);
		sBuildError.append("End Error");
		sBuildError.append("\n");
		return sBuildError.toString();
	}

}
