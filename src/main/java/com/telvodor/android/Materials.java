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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

/**
 * Lists the Materials lines of the current work order. When opened from AssetLines or from an
 * assessment of an asset, only that asset's lines are shown. A row opens Parts to edit the line,
 * Add picks a new part through PartsCategory, and Remove deletes the checked lines that have not
 * been sent to the office yet.
 */
public class Materials extends HSActivity {
	private final Context CONTEXT = this;
	private ListView lvList;
	private Button btnBack, btnRemove, btnAdd;
	private SQLiteDatabase mDb;
	private Cursor mCursor;
	private String sFrom = "", sOpenedFrom = "";
	private MaterialsAdapter ma = null;
	private final NumberFormat nfDollar = NumberFormat.getCurrencyInstance();
	
	private void clearSelections(){
		int count = lvList.getAdapter().getCount();
		for(int i=0; i < count; i++){
			lvList.setItemChecked(i, false);
		}
	}
	
	private void getExtras(Intent intent){
		sFrom = Globals.ifNullMakeEmpty(intent.getStringExtra("From"));
		sOpenedFrom = Globals.ifNullMakeEmpty(intent.getStringExtra("OpenedFrom"));
	}
	
	/**
	 * The screen Back returns to and Add passes on as OpenedFrom: AssetLines, SurveyGrid or
	 * SurveyQuestion, taken from OpenedFrom and else from From. Any other caller gives "".
	 */
	private String getOrigin(){
		String sOrigin = Globals.isNullOrEmpty(sOpenedFrom) ? sFrom : sOpenedFrom;
		
		if (sOrigin.equalsIgnoreCase("AssetLines") || sOrigin.equalsIgnoreCase("SurveyGrid") || sOrigin.equalsIgnoreCase("SurveyQuestion")){
			return sOrigin;
		}
		
		return "";
	}
	
	/**
	 * Back goes to the screen that opened the list: AssetLines or a survey screen brought
	 * forward, WorkOrderStatus by closing this one, anything else to WODetail.
	 */
	@Override
	public void onBackPressed() {
		String sOrigin = getOrigin();
		Intent i = null;
		
		if (sOrigin.equalsIgnoreCase("AssetLines")){
			i = new Intent(CONTEXT, AssetLines.class);
		} else if (sOrigin.equalsIgnoreCase("SurveyGrid")){
			i = new Intent(CONTEXT, SurveyGrid.class);
		} else if (sOrigin.equalsIgnoreCase("SurveyQuestion")){
			i = new Intent(CONTEXT, SurveyQuestion.class);
		} else if (sFrom.equals("WorkOrderStatus")){
			finish();
			return;
		} else {
			i = new Intent(CONTEXT, WODetail.class);
		}
		
		// CLEAR_TOP with SINGLE_TOP brings the existing screen forward with its state.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materials);
		
		setTitle(getString(R.string.parts));
		
		Globals.validateData(CONTEXT);
		
		getExtras(getIntent());
		
		setupViews();
		
		mDb = new DBHelper(CONTEXT).getReadableDatabase();
		
		String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		String sAssetIdent = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
		
		// Parts stores the current ASSET_ID with each line, so an asset's lines are the ones
		// recorded while that asset was current.
		if (!getOrigin().equals("") && Globals.isNumeric(sAssetIdent) && Double.parseDouble(sAssetIdent) > 0){
			mCursor = mDb.rawQuery(" SELECT * FROM Materials WHERE work_order = ? AND asset_ident = ? ORDER BY _id; ",
					new String[] {sWorkOrder, sAssetIdent});
		} else {
			mCursor = mDb.rawQuery(" SELECT * FROM Materials WHERE work_order = ? ORDER BY _id; ", new String[] {sWorkOrder});
		}
		// The adapter requeries the cursor in notifyDataSetChanged, so lines saved in Parts show
		// up on return.
		startManagingCursor(mCursor);
		
		ma = new MaterialsAdapter();
		lvList.setAdapter(ma);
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
		
		ma.notifyDataSetChanged();
		
		if (ma.getCount() > 0){
			btnRemove.setVisibility(View.VISIBLE);
		} else {
			btnRemove.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Leaves selection mode: single choice, no checks, Add back and the boxes hidden.
	 */
	private void endSelection(){
		clearSelections();
		lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		btnBack.setText(getString(R.string.back));
		btnAdd.setVisibility(View.VISIBLE);
		ma.setCheckable(false);
		ma.notifyDataSetChanged();
	}
	
	private void setupViews(){
		lvList = (ListView) findViewById(R.id.Materials_lvList);
		btnBack = (Button) findViewById(R.id.Materials_btnBack);
		btnRemove = (Button) findViewById(R.id.Materials_btnRemove);
		btnAdd = (Button) findViewById(R.id.Materials_btnAdd);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In selection mode this button cancels the selection.
				if (ma.getCheckable()){
					endSelection();
				} else {
					onBackPressed();
				}
			}
		});
		
		btnRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// first press enters selection mode, second press deletes the checked lines
				if (!ma.getCheckable()){
					// A row last opened for editing may still be checked from single choice.
					clearSelections();
					lvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					btnBack.setText(getString(R.string.cancel));
					btnAdd.setVisibility(View.GONE);
					ma.setCheckable(true);
					ma.notifyDataSetChanged();
				} else {
					SparseBooleanArray sbaCheckedItems = lvList.getCheckedItemPositions();
					int nKept = 0;
					
					SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
					try{
						db.beginTransaction();
						
						for (int i = 0; i < sbaCheckedItems.size(); i++){
							if (sbaCheckedItems.valueAt(i)){
								// The cursor is requeried only after the loop, so the positions
								// still point at the rows that were checked.
								mCursor.moveToPosition(sbaCheckedItems.keyAt(i));
								
								// Lines already sent to the office (previous_history 'Y') stay.
								if (db.delete("Materials", "_id = ? AND previous_history = 'N'",
										new String[] {mCursor.getString(mCursor.getColumnIndex("_id"))}) == 0){
									nKept++;
								}
							}
						}
						
						db.setTransactionSuccessful();
					} catch (SQLException sqle){
						sqle.printStackTrace();
					} finally {
						db.endTransaction();
						db.close();
					}
					
					if (nKept > 0){
						Toast.makeText(CONTEXT, getString(R.string.materialsSentNotRemoved), Toast.LENGTH_LONG).show();
					}
					
					endSelection();
					
					if (ma.getCount() > 0){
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
				Intent i = new Intent(CONTEXT, PartsCategory.class);
				i.putExtra("ActivityType", "PartCats");
				if (!getOrigin().equals("")){
					i.putExtra("OpenedFrom", getOrigin());
				}
				startActivity(i);
			}
		});
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a click only toggles the check.
				if (!ma.getCheckable()){
					mCursor.moveToPosition(position);
					
					// Parts edits the line by its _id and refuses lines already sent.
					Intent i = new Intent(CONTEXT, Parts.class);
					i.putExtra("From", "Materials");
					i.putExtra("part_id", mCursor.getString(mCursor.getColumnIndex("part_id")));
					i.putExtra("IDKey", mCursor.getInt(mCursor.getColumnIndex("_id")));
					if (!Globals.isNullOrEmpty(sOpenedFrom)){
						i.putExtra("OpenedFrom", sOpenedFrom);
					}
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Reads straight from the activity's mCursor by position.
	 */
	private class MaterialsAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private boolean mCheckable = false;
		
		public MaterialsAdapter(){
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.materials_row, parent, false);
				
				holder = new ViewHolder();
				
				holder.description = (TextView) convertView.findViewById(R.id.Materials_tvDescription);
				holder.quantity = (TextView) convertView.findViewById(R.id.Materials_tvQuantity);
				holder.price = (TextView) convertView.findViewById(R.id.Materials_tvPrice);
				holder.warranty = (TextView) convertView.findViewById(R.id.Materials_tvWarranty);
				holder.location = (TextView) convertView.findViewById(R.id.Materials_tvLocation);
				holder.checkbox = (UncheckableCheckBox) convertView.findViewById(R.id.Materials_CheckBox);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			mCursor.moveToPosition(position);
			
			String sPrice = Globals.ifNullMakeEmpty(mCursor.getString(mCursor.getColumnIndex("price"))).replace("$", "").replace(",", "");
			String sWarranty = Globals.ifNullMakeEmpty(mCursor.getString(mCursor.getColumnIndex("warranty_flag")));
			
			holder.description.setText(mCursor.getString(mCursor.getColumnIndex("part_desc")));
			holder.quantity.setText(getString(R.string.quantity) + ": " + mCursor.getString(mCursor.getColumnIndex("quantity")));
			holder.price.setText(nfDollar.format(Globals.isNumeric(sPrice) ? Double.parseDouble(sPrice) : 0.0));
			holder.location.setText(Globals.ifNullMakeEmpty(mCursor.getString(mCursor.getColumnIndex("location"))));
			
			// Parts stores N for no warranty, P for a product failure, I for an installation failure.
			if (sWarranty.equals("P")){
				holder.warranty.setText(getString(R.string.materialsWarrantyProduct));
			} else if (sWarranty.equals("I")){
				holder.warranty.setText(getString(R.string.materialsWarrantyInstallation));
			} else {
				holder.warranty.setText("");
			}
			
			if (mCheckable){
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Requery first, so getCount and getView see the current rows.
			mCursor.requery();
			
			super.notifyDataSetChanged();
		}
		
		public void setCheckable(boolean bCheckable) {
			this.mCheckable = bCheckable;
		}

		private class ViewHolder{
			TextView description;
			TextView quantity;
			TextView price;
			TextView warranty;
			TextView location;
			UncheckableCheckBox checkbox;
		}
	}
}
