/*
 * Adapts a cursor of per-employee rows to a list, where each row shows the employee description
 * and three stored values, each labelled with a date one, two or three days back. The three dates
 * are worked out once in the constructor, so an adapter kept past midnight keeps the labels it was
 * built with. getView reuses recycled rows through a ViewHolder stored in the view's tag, moves
 * the shared cursor to the requested position and reads columns by name.
 */
package com.telvodor.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class ViewPayrollAdapter extends BaseAdapter {
	/**
	 * Caches the four TextViews of an inflated row so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		TextView name, time1DayAgo, time2DaysAgo, time3DaysAgo;
	}
	private final Context mContext;
	/**
	 * These are fixed when the adapter is built and are never updated, so the date labels do not
	 * move forward while the adapter is alive.
	 */
	final private Calendar cal1DayAgo;
	final private Calendar cal2DaysAgo;
	final private Calendar cal3DaysAgo;
	private final Cursor mCursor;
	private final LayoutInflater mInflater;

	public ViewPayrollAdapter(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cal1DayAgo = Calendar.getInstance();
		// Calendar.add carries into the larger fields, so a negative DAY_OF_WEEK offset steps back
		// across week and month boundaries just as a day offset would.
		cal1DayAgo.add(Calendar.DAY_OF_WEEK, -1);
		cal2DaysAgo = Calendar.getInstance();
		cal2DaysAgo.add(Calendar.DAY_OF_WEEK, -2);
		cal3DaysAgo = Calendar.getInstance();
		cal3DaysAgo.add(Calendar.DAY_OF_WEEK, -3);
	}

	@Override
	public int getCount() {
		// The row count comes straight from the cursor, which must stay open and unchanged for as
		// long as the list uses this adapter.
		return mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so a new row is inflated and its
		// holder attached; otherwise the holder stored in the tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_payroll_listview_items, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.ViewPayroll_tvName);
			holder.time1DayAgo = (TextView) convertView.findViewById(R.id.ViewPayroll_tvTime1DayAgo);
			holder.time2DaysAgo = (TextView) convertView.findViewById(R.id.ViewPayroll_tvTime2DaysAgo);
			holder.time3DaysAgo = (TextView) convertView.findViewById(R.id.ViewPayroll_tvTime3DaysAgo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// One cursor serves every row and getView can be called in any order, so the cursor must
		// be repositioned before every read.
		mCursor.moveToPosition(position);
		// Fetched on each call, so the labels follow the device's current date format setting.
		DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
		holder.name.setText(mCursor.getString(mCursor.getColumnIndex("employee_description")));
		// Builds a tab, the formatted date, a colon and the column value, for example a tab, then
		// the date, then ": 8.5" for a stored value of 8.5.
		holder.time1DayAgo.setText("\t" + df.format(cal1DayAgo.getTime()) + ": " + mCursor.getString(mCursor.getColumnIndex("Time1DayAgo")));
		holder.time2DaysAgo.setText("\t" + df.format(cal2DaysAgo.getTime()) + ": " + mCursor.getString(mCursor.getColumnIndex("Time2DayAgo")));
		holder.time3DaysAgo.setText("\t" + df.format(cal3DaysAgo.getTime()) + ": " + mCursor.getString(mCursor.getColumnIndex("Time3DayAgo")));
		return convertView;
	}
}
