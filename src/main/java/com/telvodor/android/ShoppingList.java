/*
 * Shows the rows of the Shopping_List table in a list: all of them, or, when opened with "from"
 * equal to "WODetail", only the rows for the current work order stored in preferences. The Remove
 * button first switches the list into a multiple-choice selection mode. A second press deletes the
 * rows matching each checked row's work order and part pair, while Back leaves that mode or the
 * screen. One cursor owned by the activity feeds the adapter, and every adapter refresh requeries
 * it, so deletions and items added from the parts screen appear on the next refresh.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class ShoppingList extends HSActivity {
	/**
	 * Kept so the anonymous listeners and the inner adapter can pass this activity as a Context.
	 */
	private final Context CONTEXT = this;
	private ListView lvList;
	private Button btnBack, btnRemove, btnAdd;
	private SQLiteDatabase mDb;
	private Cursor mCursor;
	/**
	 * Source screen from the "from" extra; it decides the work-order filter and is passed on to
	 * the parts screen.
	 */
	private String sFrom = "";
	private ShoppingListAdapter sla = null;
	
	/**
	 * Unchecks every row so checks from one selection session do not carry into the next; the row
	 * count comes from the adapter, and so from the cursor.
	 */
	private void clearSelections(){
		int count = lvList.getAdapter().getCount();
		for(int i=0; i < count; i++){
			lvList.setItemChecked(i, false);
		}
	}
	
	private void getExtras(Intent intent){
		sFrom = intent.getStringExtra("from");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_list);
		
		setTitle(getString(R.string.shoppingList));
		
		Globals.validateData(CONTEXT);
		
		getExtras(getIntent());
				
		setupViews();
		
		mDb = new DBHelper(CONTEXT).getReadableDatabase();
		
		StringBuilder sSQL = new StringBuilder();
		
		sSQL.append(" SELECT * FROM Shopping_List ");
		
		// Only the work-order detail screen narrows the list, to the current work order after it
		// passes through Globals.addQuotes.
		if (sFrom.equals("WODetail")){
			sSQL.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
		}
		
		// Sorting by work order, then part, keeps each order's parts together; the list's checked
		// positions refer to row positions in this order.
		sSQL.append(" ORDER BY work_order, part_id; ");
		
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		startManagingCursor(mCursor);
		
		sla = new ShoppingListAdapter(false);
		lvList.setAdapter(sla);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mCursor != null && !mCursor.isClosed()){
			mCursor.close();
		}
		
		if (mDb != null && mDb.isOpen()){
			mDb.close();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Remove is hidden while the list is empty, since there is nothing to select.
		if (sla.getCount() > 0){
			btnRemove.setVisibility(View.VISIBLE);
		} else {
			btnRemove.setVisibility(View.GONE);
		}
		
		// Requeries the cursor through the adapter override, so rows added on the parts screen
		// show up on return.
		sla.notifyDataSetChanged();
		
	}
	
	private void setupViews(){
		lvList = (ListView) findViewById(R.id.ShoppingList_lvList);
		btnBack = (Button) findViewById(R.id.ShoppingList_btnBack);
		btnRemove = (Button) findViewById(R.id.ShoppingList_btnRemove);
		btnAdd = (Button) findViewById(R.id.ShoppingList_btnAdd);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override	
			public void onClick(View v) {
			
				// The Back button's label doubles as the mode flag: the back text means normal
				// mode, and any other text (cancel) means selection mode. This branch leaves
				// selection mode by clearing the checks, returning to single choice and hiding the
				// checkboxes.
				if (btnBack.getText().toString().equals(getString(R.string.back))){
					onBackPressed();
				} else {
					clearSelections();
					lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					btnBack.setText(getString(R.string.back));
					btnAdd.setVisibility(View.VISIBLE);
					sla.setCheckable(false);
					sla.notifyDataSetChanged();
				}
				
				
			}
				
		});
		
		btnRemove.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// first press enters selection mode, second press deletes the checked items
				if (btnBack.getText().toString().equals(getString(R.string.back))){
					lvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					btnBack.setText(getString(R.string.cancel));
					btnAdd.setVisibility(View.GONE);
					sla.setCheckable(true);
					sla.notifyDataSetChanged();		
				} else {
					
					// Keys are list positions and values say whether that position is checked; a
					// row that was checked and then unchecked can still appear with false, hence
					// the valueAt test.
					SparseBooleanArray sbaCheckedItems = lvList.getCheckedItemPositions();
					
					int items = sbaCheckedItems.size();
					
					for (int i = 0; i < items; i++){
						
						
						if (sbaCheckedItems.valueAt(i)){

							String sWorkOrder, sPartID;
							
							SQLiteDatabase db = null;
							try{
								
								// The cursor is not requeried until the loop ends, so each
								// position still maps to the row the user saw while several
								// deletions run.
								mCursor.moveToPosition(sbaCheckedItems.keyAt(i));
								
								sWorkOrder = mCursor.getString(mCursor.getColumnIndex("work_order"));
								sPartID = mCursor.getString(mCursor.getColumnIndex("part_id"));
								
								db = new DBHelper(CONTEXT).getWritableDatabase();
								db.beginTransaction();
								
								// Deletes every row with this work order and part pair, so
								// duplicate rows for one pair go together; each checked row gets
								// its own writable connection and transaction.
								String s1 = " DELETE FROM Shopping_List WHERE work_order = " + Globals.addQuotes(sWorkOrder);
								String s2 = " AND part_id = " + Globals.addQuotes(sPartID);
								
								db.execSQL(s1 + s2);
								db.setTransactionSuccessful();
								
							} catch (SQLException sqle){
								sqle.printStackTrace();
								// Only SQL failures are reported to the user; other exceptions are
								// just logged, and the loop moves on to the next checked row.
								Toast.makeText(CONTEXT, "Could not remove item.", Toast.LENGTH_SHORT).show();
							} catch (Exception e){
								e.printStackTrace();
							} finally {
								db.endTransaction();
								db.close();
							}
							
						}
						
					}
					
					// Leaves selection mode the same way Back does; the refresh requeries, so
					// deleted rows vanish, and Remove is hidden if nothing is left.
					clearSelections();
					lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					btnBack.setText(getString(R.string.back));
					btnAdd.setVisibility(View.VISIBLE);
					sla.setCheckable(false);
					sla.notifyDataSetChanged();	
	
					if (sla.getCount() > 0){
						btnRemove.setVisibility(View.VISIBLE);
					} else {
						btnRemove.setVisibility(View.GONE);
					}	
					
				}
				
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the parts category browser, passing on sFrom and naming this screen as the
				// opener; onResume refreshes this list on return.
				Intent i = new Intent(CONTEXT, PartsCategory.class);
				i.putExtra("ActivityType", "PartCats");		
				i.putExtra("from", sFrom);
				i.putExtra("OpenedFrom","ShoppingList");
				startActivity(i);				
			}
		});
		
	}
	
	/**
	 * Adapter that reads straight from the activity's cursor: the row count is the cursor's count,
	 * and each row is drawn by moving the cursor to its position. getItem and getItemId return
	 * fixed placeholders, so list code here works with positions only.
	 */
	private class ShoppingListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private boolean mCheckable; // whether we are in "checkbox mode"
				
		public ShoppingListAdapter(boolean bCheckable){
			 mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 mCheckable = bCheckable;
		}

		public boolean getCheckable() {
			return mCheckable;
		}

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			// Rows are recycled: a new row is inflated and its views are looked up once, then kept
			// in a ViewHolder tag so reused rows skip findViewById.
			if (convertView == null){
				                                             
				convertView = mInflater.inflate(R.layout.shopping_list_listview_items, parent, false);
				
				holder = new ViewHolder();
				
				holder.itemID = (TextView) convertView.findViewById(R.id.ShoppingList_partID);
				holder.description = (TextView) convertView.findViewById(R.id.ShoppingList_partDescription);
				holder.quantity = (TextView) convertView.findViewById(R.id.ShoppingList_quantity);
				holder.workOrder = (TextView) convertView.findViewById(R.id.ShoppingList_workOrder);
				holder.checkbox = (UncheckableCheckBox) convertView.findViewById(R.id.ShoppingList_checkBox);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Moves the shared cursor so the reads below belong to this position; any other code
			// that reads mCursor has to reposition it itself.
			mCursor.moveToPosition(position);

			// The part ID is shown only when the part-ID option is on, but its text is set either
			// way.
			if (Globals.gbPartOpt){
				holder.itemID.setVisibility(View.VISIBLE);
			} else {
				holder.itemID.setVisibility(View.GONE);
			}
			
			holder.itemID.setText(mCursor.getString(mCursor.getColumnIndex("part_id")));
			holder.description.setText(mCursor.getString(mCursor.getColumnIndex("part_desc")));
			holder.quantity.setText(getString(R.string.quantity)  + ": " + mCursor.getString(mCursor.getColumnIndex("quantity")));
			
			// A null or empty work order shows as None instead of a blank value.
			if (Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("work_order")))){
				holder.workOrder.setText(getString(R.string.wo) + ": None");
			} else {
				holder.workOrder.setText(getString(R.string.wo) + ": " + mCursor.getString(mCursor.getColumnIndex("work_order")));
			}
			
			// Checkboxes appear only in selection mode; the checked state itself is kept by the
			// ListView's choice mode.
			if (mCheckable){
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Requeries before notifying, so every refresh reloads Shopping_List and getCount reflects
		 * inserts and deletes.
		 */
		@Override
		public void notifyDataSetChanged() {
			
			mCursor.requery();
			
			super.notifyDataSetChanged();
		}

		
		
		public void setCheckable(boolean bCheckable) {
			this.mCheckable = bCheckable;
		}

		private class ViewHolder{
			
			TextView itemID;
			TextView description;
			TextView quantity;
			TextView workOrder;
			UncheckableCheckBox checkbox;
			
		}
		
	}
	
}
