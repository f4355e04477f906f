package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows the message table as a list. When the detail frame is visible beside it, a tap fills that
 * frame in place. Otherwise a tap starts ViewMessages with the row's values.
 */
public class FragmentList extends Fragment {
	
	private MessagesAdapter mAdapter					= null;
	private SQLiteDatabase mDb 							= null;
	private Cursor mCursor 								= null;
	private boolean mDualPane;
	private ListView lvList								= null;
	public int mCurCheckPosition						= 0;
	public String id									= "";
	private Button btnDelete;
	
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	   	super.onActivityCreated(savedInstanceState);
	   	
		// The database and cursor stay open for the fragment's whole life and are closed together
		// in onDestroy.
		mDb = new DBHelper(getActivity()).getReadableDatabase();
		   
	   	// Query the messages
		StringBuilder sSQL = new StringBuilder();
		sSQL.append(" SELECT MsgCount, msg_datetime, msg_sender, msg ");
		sSQL.append(" FROM message ");
		sSQL.append(" ORDER BY msg_datetime;");
		// Rows are read by position and columns by name. List position N is always cursor row N in
		// msg_datetime order, and renaming a selected column breaks the getColumnIndex lookups
		// below.
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		getActivity().startManagingCursor(mCursor);
   	
	   	// Bind adapter to list
	   	mAdapter = new MessagesAdapter();
	   	// lvList is assigned in onCreateView, which runs before onActivityCreated, so it is set
	   	// here.
	   	lvList.setAdapter(mAdapter);
	   	lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetails(position);
			}
		});
	   	
	   	View detailsFrame = getActivity().findViewById(R.id.Messages_fragDetail);
	   	// Dual-pane is decided only by whether the activity layout holds a visible detail frame.
	   	// The fragment itself has no setting for it.
	   	mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	
	   	// The "curChoice" key must match the one written in onSaveInstanceState.
	   	if (savedInstanceState != null) {
	   		// Restore last state for checked position.
	   		mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
	   	}
	   	
	   	if (mDualPane) {
	   		// In dual-pane mode, the list view highlights the selected item.
	   		lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	   	
	   		// Make sure our UI is in the correct state.
	   		showDetails(mCurCheckPosition);
	   	}
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Build the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_list, null);
		lvList = (ListView) view.findViewById(R.id.FragmentList_lvList);
		return view;
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		 // Close the database and cursor
		if(mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		if(mDb != null && mDb.isOpen()) {
			mDb.close();
		}	
	}
	
	@Override public void onResume() {
		super.onResume();
		// This calls the adapter's override, so the cursor is requeried on every resume before the
		// list redraws.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	   	outState.putInt("curChoice", mCurCheckPosition);
	}
	
	private class MessagesAdapter extends BaseAdapter {
   	
		private final LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	
		public MessagesAdapter() {}

		public int getCount() {
			return mCursor.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
       	
			// When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.messages_listview_items, parent, false);
           
				// Creates a ViewHolder and store references to the three children views
				holder = new ViewHolder();
				holder.from = (TextView) convertView.findViewById(R.id.Messages_from);
				holder.text = (TextView) convertView.findViewById(R.id.Messages_text);
				holder.datetime = (TextView) convertView.findViewById(R.id.Messages_datetime);
           
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				holder = (ViewHolder) convertView.getTag();
			}
       	
			// The adapter count equals the cursor count, so every position the list asks for is a
			// valid row.
			mCursor.moveToPosition(position);
       	
			holder.from.setText("From: " + mCursor.getString(mCursor.getColumnIndex("msg_sender")));
			holder.text.setText(mCursor.getString(mCursor.getColumnIndex("msg")));
			holder.datetime.setText(mCursor.getString(mCursor.getColumnIndex("msg_datetime")));
       	
			return convertView;
		}
       
		// If we add or change any data we will need to re-query
		public void notifyDataSetChanged() {
			// Requery
			mCursor.requery();
			// Refresh
			super.notifyDataSetChanged();
		}
	   	
		private class ViewHolder {
			TextView from;
			TextView text;
			TextView datetime;
		}
	}
	
   	private void showDetails(int index) {
	   	try {
	   		
	   		// With no rows, only the delete button is disabled. mCurCheckPosition and id keep
	   		// their earlier values.
	   		if(mCursor.getCount() == 0) {
	   			
	   			btnDelete = (Button) getActivity().findViewById(R.id.Messages_btnDelete);
	   			btnDelete.setEnabled(false);
	   			 
	   		} else {
	   			
	   			mCurCheckPosition = index;
	   			mCursor.moveToPosition(index);
					 
	   			// id holds the MsgCount of the selected row as text.
	   			id = mCursor.getString(mCursor.getColumnIndex("MsgCount"));
					 
	   			if (mDualPane == true) {
						 
	   				// We can display everything in-place with fragments.
	   				// Have the list highlight this item and show the data.
	   				lvList.setItemChecked(index, true);
			             
	   				// Check what fragment is shown, replace if needed.
	   				FragmentDetail details = (FragmentDetail) getFragmentManager().findFragmentById(R.id.Messages_fragDetail);
			             
	   				// Populate the messages values
	   				Bundle messageDetails = new Bundle();
	   				messageDetails.putString("id", mCursor.getString(mCursor.getColumnIndex("MsgCount")));
	   				messageDetails.putString("sender", mCursor.getString(mCursor.getColumnIndex("msg_sender")));
	   				messageDetails.putString("date", mCursor.getString(mCursor.getColumnIndex("msg_datetime")));
	   				messageDetails.putString("message", mCursor.getString(mCursor.getColumnIndex("msg")));
	   				// The detail side receives the same keys as the ViewMessages extras, plus the
	   				// layout mode.
	   				messageDetails.putBoolean("mDualPane", mDualPane);
			    			  
	   				// A detail fragment is created only when the frame is empty. Otherwise the
	   				// existing one is updated in place without a transaction.
	   				if (details == null) {
	   					// Make new fragment to show the messages
	   					details = FragmentDetail.newInstance(messageDetails);
	
	   					// Execute a transaction, replacing any existing fragment with this one inside the frame
	   					FragmentTransaction ft = getFragmentManager().beginTransaction();
	    			   
	   					ft.replace(R.id.Messages_fragDetail, details);
		
	   					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); 
	    			   
	   					ft.commit();
	   				}
	   				else {
	   					details.setMessage(messageDetails);
	   				}
	   			} else {
	   				// Otherwise we need to launch a new activity to display the message details
	   				Intent i = new Intent(getActivity(), ViewMessages.class);
	   				i.putExtra("id", mCursor.getString(mCursor.getColumnIndex("MsgCount")));
	   				i.putExtra("sender", mCursor.getString(mCursor.getColumnIndex("msg_sender")));
	   				i.putExtra("date", mCursor.getString(mCursor.getColumnIndex("msg_datetime")));
	   				i.putExtra("message", mCursor.getString(mCursor.getColumnIndex("msg")));
	   				i.putExtra("mDualPane", mDualPane);
			          
	   				startActivity(i);
	   			}
	   		}
	   	}
	   	catch(Exception e) {
	   		// Any failure here, such as a position past the last row making getString throw, is
	   		// only printed, and the tap has no visible effect.
	   		e.printStackTrace();
	   	}
   	}
}
