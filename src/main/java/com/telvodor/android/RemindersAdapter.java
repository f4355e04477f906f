/*
 * Binds the rows of a reminders cursor to list rows. Each row shows its peachtree_id, note and
 * remind_date columns, read by column name at that row's position. A checkable flag, which callers
 * can switch, decides whether every row's checkbox is visible. Row views are recycled through a
 * tag holder. notifyDataSetChanged requeries the cursor before telling the list to redraw.
 */
package com.telvodor.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class RemindersAdapter extends BaseAdapter {

	/**
	 * Read on every getView call, so after setCheckable the change shows on the next redraw.
	 */
	private boolean mCheckable; //if items in the list should be checkable
	/**
	 * The row count comes straight from this cursor, and getView moves it to each position it
	 * draws.
	 */
	private final Cursor mCursor; //cursor on the reminders data
	private final LayoutInflater mInflater;
	
	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder
	{
		TextView peachtree_id;
		TextView note;
		TextView remindDate;
		UncheckableCheckBox checkbox;
	}
	
	public RemindersAdapter(Context context, Cursor cursor, boolean bCheckable)
	{
		mCursor = cursor;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCheckable = bCheckable;
	}
	
	public boolean getCheckable()
	{
		return mCheckable;
	}
	
	@Override
	public int getCount() 
	{
		// Counts come from the cursor and stay valid only while it is open and requeried.
		return mCursor.getCount();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder; 
		if (convertView == null)
		{ 
			convertView = mInflater.inflate(R.layout.reminders_listview, parent, false); 
			holder = new ViewHolder(); 
			holder.peachtree_id = (TextView)convertView.findViewById(R.id.Reminders_Peachtree_id); 
			holder.note = (TextView)convertView.findViewById(R.id.Reminders_Note);
			holder.remindDate = (TextView)convertView.findViewById(R.id.Reminders_remindDate);
			holder.checkbox = (UncheckableCheckBox)convertView.findViewById(R.id.Reminders_CheckBox);
			// The holder is stored on the view so the else branch can reuse it when the list
			// passes this view back.
			convertView.setTag(holder); 
		} 
		else
		{ 
			holder = (ViewHolder)convertView.getTag(); 
		} 
		
		String sRemindDate;
				
		// The cursor is shared by all rows, so it must be positioned before any column is read.
		mCursor.moveToPosition(position);
		
		sRemindDate = mCursor.getString(mCursor.getColumnIndex("remind_date"));

		//strip the time from the date
		try {
			// Keeps the first ten characters, which drops a trailing time. A 19-character value is
			// cut to 10; a value shorter than 10 throws, and the catch shows it unchanged.
			sRemindDate = sRemindDate.substring(0,10);
		}
		catch (StringIndexOutOfBoundsException e){
			sRemindDate = mCursor.getString(mCursor.getColumnIndex("remind_date"));
		}
		
		
		holder.peachtree_id.setText(mCursor.getString(mCursor.getColumnIndex("peachtree_id")));
		holder.note.setText(mCursor.getString(mCursor.getColumnIndex("note")));
		holder.remindDate.setText(sRemindDate);
		
		// GONE rather than INVISIBLE, so the row gives up the checkbox's space.
		if (mCheckable)
			holder.checkbox.setVisibility(View.VISIBLE);
		else
			holder.checkbox.setVisibility(View.GONE);

		return convertView; 
	}
	
	@Override 
	public void notifyDataSetChanged() 
	{ 
		// Reruns the cursor's query first, so the count and rows the list reads back are current.
		mCursor.requery(); 
		super.notifyDataSetChanged(); 
	}
	
	public void setCheckable(boolean bCheckable)
    {
    	mCheckable = bCheckable;
    }
}
