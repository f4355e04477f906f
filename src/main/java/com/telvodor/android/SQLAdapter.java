/*
 * Wraps a DBHelper: open creates it and returns this adapter for chaining, and close needs open
 * called first.
 */
package com.telvodor.android;

import android.content.Context;
import android.database.SQLException;

public class SQLAdapter {

	private final Context context;
	private DBHelper dbHelper;

	public SQLAdapter(Context ctx) {
		this.context = ctx;
	}

	public void close() {
		dbHelper.close();
	}

	public SQLAdapter open() throws SQLException {
		dbHelper = new DBHelper(context);
		return this;
	}
}
