/*
 * Shows service categories and services from the local SQLite database, lets the user open a
 * category to see its services, and on picking a service either passes it to another screen or
 * creates a new field work order right away. onCreate reads the intent extras, binds the views,
 * reattaches any contacts-refresh task that survived a rotation, and then getListItems fills
 * alServices, which the nested adapter displays and the click listener reads by position. The
 * "From" extra decides where a picked service goes. For "WODetailNew" and "Jobs", the order is
 * first staged in the "CurrentWorkOrder" preferences; buildNewWO then picks an unused work order
 * number, fieldWOAdd inserts the WorkOrders row from those preferences, and addTrans records a "W"
 * transaction. Those preferences are the state these steps share, so values are committed before
 * the next step reads them.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ServiceCategories extends HSActivity
{
	/**
	 * The activity itself, kept as a Context so the inner adapter and the anonymous listeners can
	 * inflate views, build intents and read preferences without qualifying this.
	 */
	private final Context CONTEXT = this;
	private ProgressDialog rcDialog;
	/**
	 * Holds a contacts-refresh task handed over from the previous instance after a configuration
	 * change, so the progress dialog can follow a task still running; null on a fresh start.
	 */
	private RefreshContacts refreshContacts = null;
	
	/**
	 * Rows for the list. A row with "isService" = "Y" carries service_id and service_desc, and a
	 * row with "N" carries cat_id and cat_description. The adapter keeps this same list reference,
	 * so positions in the ListView index straight into it.
	 */
	private ArrayList<HashMap<String, String>> alServices;

	private ListView lvList;
	private Button btnBack;
	private TextView tvHeading01;
	private TextView tvHeading02;
	private ServiceCategoriesAdapter sca;
	
	//variables used throughout the activity
	private boolean hasCategories;
	/**
	 * Filled from the intent by getExtras. sFrom picks the click route, sCatID filters services to
	 * one category, sWOCount is the number parsed into the fallback work order number, and sJobID
	 * selects the jobs row for the "Jobs" route.
	 */
	private String sFrom, sCatID, sWOCount, sJobID;
	


	/**
	 * Order matters here: setupViews must run before getListItems, which writes the heading
	 * TextViews, and getListItems must run before setupAdapter, which wraps the list it builds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_categories);
		Globals.validateData(CONTEXT);
        
        //get intent extras
		getExtras(getIntent());
    	
    	//set up the views
    	setupViews();
    	
    	//set up our progress dialog used for refreshing contacts
		rcDialog = new ProgressDialog(this);
		rcDialog.setIndeterminate(true);
		rcDialog.setTitle("Refreshing Contacts");
		//check to see if there is a task running in the middle of a screen rotation
		refreshContacts = (RefreshContacts) getLastNonConfigurationInstance();
		if(refreshContacts != null)
		{
			//reattach the task to the current activity
			refreshContacts.attach(this);
			
			//set the message of the new progress dialog and show it if the task is still running
			rcDialog.setMessage(refreshContacts.sLastDialogMessage);
			if(!refreshContacts.bFinished)
			{
				rcDialog.show();
			}
		}
    	
    	//get our list array ready
        getListItems();
        
        //set up our custom adapter
        setupAdapter();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The dialog belongs to this instance's window; dismissing it here keeps it from outliving
		// the activity, for example on rotation, where the next instance builds its own dialog in
		// onCreate.
		rcDialog.dismiss();
	}
	
	
	/**
	 * List adapter over alServices that draws each row as a service or a category folder. It
	 * exposes position-based getters that the click listener uses instead of getItem.
	 */
	private class ServiceCategoriesAdapter extends BaseAdapter
    {
    	private final ArrayList<HashMap<String, String>> mItemList;
        private final LayoutInflater mInflater;
        /**
         * Overwritten on each getView call with the icon for the current row; it holds only the
         * most recently decoded bitmap.
         */
        private Bitmap mImage;
        
        public ServiceCategoriesAdapter(ArrayList<HashMap<String, String>> serviceList)
        {
            mItemList = serviceList;
            mInflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		/**
		 * Returns null for a service row, because only category rows carry the "cat_id" key.
		 */
		public String getCatID(int position)
		{
			return mItemList.get(position).get("cat_id");
		}
		@Override
        public int getCount()
        {
            return mItemList.size();
        }

        /**
         * getItem returns null and getItemId returns 0 for every position, so callers must use
         * getCatID, getServiceID, getServiceDesc and getType with the position instead.
         */
        @Override
        public String getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        public String getServiceDesc(int position)
		{
			return mItemList.get(position).get("service_desc");
		}
		public String getServiceID(int position)
		{
			return mItemList.get(position).get("service_id");
		}
		/**
		 * Returns "Y" for a service row and "N" for a category row, as set in getListItems; the
		 * click listener branches on this value.
		 */
		public String getType(int position)
		{
			return mItemList.get(position).get("isService");
		}
		
		/**
		 * Reuses recycled row views through the ViewHolder tag, so findViewById runs only when a
		 * row is first inflated. Every field is then set again for the current row, because a
		 * recycled view may still show another row's icon, ID visibility or text.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if(convertView == null)
            {
            	// Passing false attaches nothing to the parent; the ListView adds the returned
            	// view itself, while the parent still supplies the layout parameters.
            	convertView = mInflater.inflate(R.layout.service_categories_listview_items, parent, false);
                
            	holder = new ViewHolder();
            	holder.image = (ImageView) convertView.findViewById(R.id.ServiceCategories_ListView_Image);
            	holder.serviceID = (TextView) convertView.findViewById(R.id.ServiceCategories_ListView_ServiceID);
            	holder.description = (TextView) convertView.findViewById(R.id.ServiceCategories_ListView_Description);
                
                convertView.setTag(holder);
            }
            else
            {
            	holder = (ViewHolder) convertView.getTag();
            }
            
            HashMap<String, String> itemMap;
            itemMap = mItemList.get(position);
            
            // Every row built in getListItems sets "isService", so this lookup does not return
            // null for rows made there.
            if(itemMap.get("isService").equals("Y"))
            {
            	mImage = BitmapFactory.decodeResource(CONTEXT.getResources(), R.drawable.product);
            	
            	// With the service option on, the service ID is shown beside the description.
            	// Otherwise the ID view is GONE, so it takes no space in the row.
            	if(Globals.gbServiceOpt)
            	{
	            	holder.image.setImageBitmap(mImage);
	                holder.serviceID.setVisibility(View.VISIBLE);
	                holder.serviceID.setText(itemMap.get("service_id"));
		          
		            holder.description.setText(itemMap.get("service_desc"));
            	}
            	else
            	{
            		holder.image.setImageBitmap(mImage);
	                holder.serviceID.setVisibility(View.GONE);
		          
		            holder.description.setText(itemMap.get("service_desc"));
            	}
            }
            else
            {
            	// Category rows get the folder icon and show cat_description. The ID view is
            	// hidden because category rows carry no service_id.
            	mImage = BitmapFactory.decodeResource(CONTEXT.getResources(), R.drawable.product_folder);
        		
            	holder.image.setImageBitmap(mImage);
                holder.serviceID.setVisibility(View.GONE);
	          
	            holder.description.setText(itemMap.get("cat_description"));
            }
            
            return convertView;
        }

        private class ViewHolder
        {
        	TextView serviceID;
        	TextView description;
            ImageView image;
        }
   }
	
	
	/**
	 * A missing "hasCategories" extra gives false, so the screen shows a flat services list.
	 * Missing string extras are left null.
	 */
	private void getExtras(Intent intent)
	{
		//this method gets the intent extras and put them in the appropriate variables
		hasCategories = intent.getBooleanExtra("hasCategories", false);
    	sFrom = intent.getStringExtra("From");
    	sCatID = intent.getStringExtra("cat_id");
    	sWOCount = intent.getStringExtra("WOCount");
    	sJobID = intent.getStringExtra("jobID");
	}
	
	
	/**
	 * Builds alServices from the database and sets the title and column headings to match. With
	 * hasCategories it lists services that have no category, then all categories as folders;
	 * otherwise it lists services, filtered by sCatID when one was given. Any exception is printed
	 * and whatever rows were added so far stay in the list.
	 */
	private void getListItems()
	{
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		Cursor cursor = null;
		
		try
		{
			alServices = new ArrayList<HashMap<String,String>>();
			HashMap<String, String> alTemp = new HashMap<String, String>();
			
			if(hasCategories)
			{
				this.setTitle("Service Categories");
				
				tvHeading01.setText("Type");
				tvHeading02.setText("Description");
				
				StringBuilder sSQL = new StringBuilder();
	    		sSQL.append(" SELECT service_id, service_desc ");
	    		sSQL.append(" FROM Services ");
	    		// LENGTH of an empty string is 0, so this keeps services whose category_id is
	    		// empty. In SQLite a NULL category_id gives a NULL length, and the comparison is
	    		// then not true, so those rows are left out.
	    		sSQL.append(" WHERE LENGTH(category_id) < 1 ");
	    		sSQL.append(" ORDER BY sort_order;");
				
	    		cursor = db.rawQuery(sSQL.toString(), null);
	                
	            if(cursor.moveToFirst())
	            {
		            // moveToFirst above returned false for an empty result, so this loop runs only
		            // when at least one row exists and stops after the last row.
		            while(!cursor.isAfterLast())
		            {
		            	alTemp = new HashMap<String, String>();
		            	
		            	alTemp.put("service_id", cursor.getString(cursor.getColumnIndex("service_id")));
		            	alTemp.put("service_desc", cursor.getString(cursor.getColumnIndex("service_desc")));
		            	alTemp.put("isService", "Y");
		            	
		            	alServices.add(alTemp);
		            	
		            	cursor.moveToNext();
		            }
	            }
	            
	            // The first cursor and connection are closed before the category query reopens the
	            // database; the finally block closes only whatever cursor and db hold at the end.
	            cursor.close();
	            db.close();
				
	            db = dbHelper.getReadableDatabase();
	            cursor = null;
				
				sSQL = new StringBuilder();
	    		sSQL.append(" SELECT cat_id, cat_description ");
	    		sSQL.append(" FROM ServiceCats ");
	    		sSQL.append(" ORDER BY sort_order;");
				
	    		cursor = db.rawQuery(sSQL.toString(), null);
	                
	            // Category rows are appended after the service rows, so in the list the
	            // uncategorized services come first and the folders follow, each group in its own
	            // sort_order.
	            if(cursor.moveToFirst())
	            {
		            while(!cursor.isAfterLast())
		            {
		            	alTemp = new HashMap<String, String>();
		            	
		            	alTemp.put("cat_id", cursor.getString(cursor.getColumnIndex("cat_id")));
		            	alTemp.put("cat_description", cursor.getString(cursor.getColumnIndex("cat_description")));
		            	alTemp.put("isService", "N");
		            	
		            	alServices.add(alTemp);
		            	
		            	cursor.moveToNext();
		            }
	            }
			}
			else
			{
				this.setTitle("Services");
				
				tvHeading01.setText("Type");
				
				if(Globals.gbServiceOpt)
				{
					tvHeading02.setText("Service ID / Service");
				}
				else
				{
					tvHeading02.setText("Service");
				}
				
				StringBuilder sSQL = new StringBuilder();
	    		sSQL.append(" SELECT service_id, service_desc ");
	    		sSQL.append(" FROM Services ");
	    		String[] sArgs = null;
	    		// The category ID is bound as a query argument rather than written into the SQL
	    		// text. With no category ID, sArgs stays null and every service is listed.
	    		if(!Globals.isNullOrEmpty(sCatID))
	    		{
	    			sSQL.append(" WHERE category_id = ? ");
	    			sArgs = new String[] { sCatID };
	    		}
	    		sSQL.append(" ORDER BY sort_order;");
				
	    		cursor = db.rawQuery(sSQL.toString(), sArgs);
	                
	            if(cursor.moveToFirst())
	            {
		            while(!cursor.isAfterLast())
		            {
		            	alTemp = new HashMap<String, String>();
		            	
		            	alTemp.put("service_id", cursor.getString(cursor.getColumnIndex("service_id")));
		            	alTemp.put("service_desc", cursor.getString(cursor.getColumnIndex("service_desc")));
		            	alTemp.put("isService", "Y");
		            	
		            	alServices.add(alTemp);
		            	
		            	cursor.moveToNext();
		            }
	            }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
				cursor.close();
				db.close();
		}
	}
	
	
    /**
     * Creates a work order for the contact already loaded in the "CurrentWorkOrder" preferences
     * without disturbing the order being edited. It saves the current values, writes the new
     * service and cleared time fields, runs buildNewWO to insert the row, and then puts the saved
     * values back.
     */
    private void newContactWorkOrder(String aServiceID, String aServiceDesc)
	{	    	
		// Snapshot of the fields that are overwritten below or by buildNewWO, so they can be
		// restored once the new order has been written.
		String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		
		String sDisplay = Globals.getPreferenceString(CONTEXT, "DISPLAY_LINE", "CurrentWorkOrder");
		String sServiceDesc = Globals.getPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", "CurrentWorkOrder");
		String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
		String sComment = Globals.getPreferenceString(CONTEXT, "NOTES", "CurrentWorkOrder");
		String sField = Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder");
		String sDispatch = Globals.getPreferenceString(CONTEXT, "DISPATCH_TIME", "CurrentWorkOrder");
		String sArrive = Globals.getPreferenceString(CONTEXT, "ARRIVE_TIME", "CurrentWorkOrder");
		String sDiag = Globals.getPreferenceString(CONTEXT, "DIAG_TIME", "CurrentWorkOrder");
		String sOfficeWO = Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder");
		String sSchedBy = Globals.getPreferenceString(CONTEXT, "SCHEDULED_BY", "CurrentWorkOrder");

		SharedPreferences.Editor sp = CONTEXT.getSharedPreferences("CurrentWorkOrder", Context.MODE_PRIVATE).edit();
		// Example: CUST_ID "C100" and service "REPAIR" give the display line "C100 - REPAIR
		// Created in Field".
		sp.putString("DISPLAY_LINE", Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder") + " - " + aServiceID + " Created in Field");
		sp.putString("SERVICE_DESCRIPTION", aServiceDesc);
		sp.putString("SERVICE_ID", aServiceID);
		sp.putString("NOTES", "");
		sp.putString("FIELD_REMARKS", "");
		sp.putString("DISPATCH_TIME", "");
		sp.putString("ARRIVE_TIME", "");
		sp.putString("DIAG_TIME", "");
		// A non-empty office work order gets an "X" appended, so "5521" becomes "5521X" on the new
		// order; an empty or null one is stored as "".
		if(!Globals.isNullOrEmpty(sOfficeWO))
		{
			sp.putString("OFFICE_WORK_ORDER", sOfficeWO + "X");
		}
		else
		{
			sp.putString("OFFICE_WORK_ORDER", "");
		}
		
		sp.putString("SCHEDULED_BY", Globals.gOwner);
		// commit writes synchronously, so buildNewWO and fieldWOAdd read these new values from the
		// preferences, not the old ones.
		sp.commit();

	
		/*General work order built routine*/
		buildNewWO(false, false);

	
		// Restores the snapshot. WORK_ORDER is restored too, so the number generated by buildNewWO
		// stays only in the inserted row and in the trans record.
		sp = CONTEXT.getSharedPreferences("CurrentWorkOrder", Context.MODE_PRIVATE).edit();
		sp.putString("WORK_ORDER", sWorkOrder);
		sp.putString("DISPLAY_LINE", sDisplay);
		sp.putString("SERVICE_DESCRIPTION", sServiceDesc);
		sp.putString("SERVICE_ID", sServiceID);
		sp.putString("NOTES", sComment);
		sp.putString("FIELD_REMARKS", sField);
		sp.putString("DISPATCH_TIME", sDispatch);
		sp.putString("ARRIVE_TIME", sArrive);
		sp.putString("DIAG_TIME", sDiag );
		sp.putString("OFFICE_WORK_ORDER", sOfficeWO);

		// These three were not in the snapshot and are cleared instead of being restored.
		sp.putString("JOB_NUMBER", "");
		sp.putString("PHASE", "");
		sp.putString("ACCTNUM", "");

		sp.putString("SCHEDULED_BY", sSchedBy);
		
		sp.commit();
	}
    
    
    /**
     * Creates a work order for the job whose number is sJobID. It clears the current work order
     * preferences, copies the job's customer and address fields into them, and builds the order.
     * Unlike newContactWorkOrder, it leaves the new order's values in the preferences afterward.
     */
    private void newJobWorkOrder(String sServiceID, String sServiceDesc)
	{
		SQLiteDatabase db = new DBHelper(CONTEXT).getReadableDatabase(); 
		Cursor cursor = null;

		try
		{

			// Runs before any new value is written, so clearing cannot erase what this method
			// stores below.
			Globals.clear_preferences_currentWO(CONTEXT);

			String sWhere = " WHERE job_number = ? ";

			StringBuilder sSQL = new StringBuilder();
			sSQL.append(" SELECT job_number, job_name, job_note, first_name, service_address, service_address_2, ");
			sSQL.append(" service_city, service_state, service_zip_code, phones, map_code, last_name, company_name, ");
			sSQL.append(" customer_notes, security_notes, part_discount, labor_discount, tax_rate, ud1, ud2, ud3, ud4, ");
			sSQL.append(" ud5, ud6, ud7, ud8, ud9, ud10, ud11, ud12, ud13, ud14, ud15, ud16, ud17, ud18, ud19, ");
			sSQL.append(" peachtree_id, balance, history, price_level, contact_status, install_date, managed_by, ");
			sSQL.append(" map_number, special_needs, AcctNum ");
			sSQL.append(" FROM jobs " + sWhere);

			// If no job row matches, moveToFirst is false, nothing is written, and no work order
			// is built.
			cursor = db.rawQuery(sSQL.toString(), new String[] { sJobID });

			if(cursor.moveToFirst())
			{
				SharedPreferences.Editor sp = CONTEXT.getSharedPreferences("CurrentWorkOrder", Context.MODE_PRIVATE).edit();
				sp.putString("SERVICE_DESCRIPTION", sServiceDesc);
				sp.putString("SERVICE_ID", sServiceID);
				
				sp.putString("JOB_NUMBER", sJobID);
				sp.putString("COMPANY", cursor.getString(cursor.getColumnIndex("company_name")));
				sp.putString("FIRST_NAME", cursor.getString(cursor.getColumnIndex("first_name")));
				sp.putString("LAST_NAME", cursor.getString(cursor.getColumnIndex("last_name")));
				sp.putString("ADDRESS1", cursor.getString(cursor.getColumnIndex("service_address")));
				sp.putString("ADDRESS2", cursor.getString(cursor.getColumnIndex("service_address_2")));
				sp.putString("CITY", cursor.getString(cursor.getColumnIndex("service_city")));
				sp.putString("STATE", cursor.getString(cursor.getColumnIndex("service_state")));
				sp.putString("ZIP_CODE", cursor.getString(cursor.getColumnIndex("service_zip_code")));
				sp.putString("PHONE", cursor.getString(cursor.getColumnIndex("phones")));
				sp.putString("MAP_CODE", cursor.getString(cursor.getColumnIndex("map_code")));
				sp.putString("NOTES", cursor.getString(cursor.getColumnIndex("job_note")));
				sp.putString("CONTACT_NOTE", cursor.getString(cursor.getColumnIndex("customer_notes")));
				sp.putString("SECURITY_NOTE", cursor.getString(cursor.getColumnIndex("security_notes")));
				sp.putString("PART_DISCOUNT", cursor.getString(cursor.getColumnIndex("part_discount")));
				sp.putString("LABOR_DISCOUNT", cursor.getString(cursor.getColumnIndex("labor_discount")));

				// A tax_rate that is empty after trimming, such as "  ", falls back to the default
				// tax flag; any other value is stored untrimmed.
				if(Globals.isNullOrEmpty(cursor.getString(cursor.getColumnIndex("tax_rate")).trim()))
				{
					sp.putString("TAX_FLAG", Globals.gsDefaultTax);
				}
				else
				{
					sp.putString("TAX_FLAG", cursor.getString(cursor.getColumnIndex("tax_rate")));
				}

				// Columns ud1 to ud19 go to keys UDARRAY[0] to UDARRAY[18], one lower. fieldWOAdd
				// maps the keys back to ud1 to ud19 when inserting.
				sp.putString("UDARRAY[0]", cursor.getString(cursor.getColumnIndex("ud1")));
				sp.putString("UDARRAY[1]", cursor.getString(cursor.getColumnIndex("ud2")));
				sp.putString("UDARRAY[2]", cursor.getString(cursor.getColumnIndex("ud3")));
				sp.putString("UDARRAY[3]", cursor.getString(cursor.getColumnIndex("ud4")));
				sp.putString("UDARRAY[4]", cursor.getString(cursor.getColumnIndex("ud5")));
				sp.putString("UDARRAY[5]", cursor.getString(cursor.getColumnIndex("ud6")));
				sp.putString("UDARRAY[6]", cursor.getString(cursor.getColumnIndex("ud7")));
				sp.putString("UDARRAY[7]", cursor.getString(cursor.getColumnIndex("ud8")));
				sp.putString("UDARRAY[8]", cursor.getString(cursor.getColumnIndex("ud9")));
				sp.putString("UDARRAY[9]", cursor.getString(cursor.getColumnIndex("ud10")));
				sp.putString("UDARRAY[10]", cursor.getString(cursor.getColumnIndex("ud11")));
				sp.putString("UDARRAY[11]", cursor.getString(cursor.getColumnIndex("ud12")));
				sp.putString("UDARRAY[12]", cursor.getString(cursor.getColumnIndex("ud13")));
				sp.putString("UDARRAY[13]", cursor.getString(cursor.getColumnIndex("ud14")));
				sp.putString("UDARRAY[14]", cursor.getString(cursor.getColumnIndex("ud15")));
				sp.putString("UDARRAY[15]", cursor.getString(cursor.getColumnIndex("ud16")));
				sp.putString("UDARRAY[16]", cursor.getString(cursor.getColumnIndex("ud17")));
				sp.putString("UDARRAY[17]", cursor.getString(cursor.getColumnIndex("ud18")));
				sp.putString("UDARRAY[18]", cursor.getString(cursor.getColumnIndex("ud19")));

				sp.putString("HISTORY_LINES", cursor.getString(cursor.getColumnIndex("history")));
				sp.putString("CUST_ID", cursor.getString(cursor.getColumnIndex("peachtree_id")));
				sp.putString("BALANCE", cursor.getString(cursor.getColumnIndex("balance")));
				sp.putString("PRICE_LEVEL", cursor.getString(cursor.getColumnIndex("price_level")));
				sp.putString("CONTACT_STATUS", cursor.getString(cursor.getColumnIndex("contact_status")));
				sp.putString("INSTALL_DATE", cursor.getString(cursor.getColumnIndex("install_date")));
				sp.putString("MANAGED_BY", cursor.getString(cursor.getColumnIndex("managed_by")));
				sp.putString("MAP_NUMBER", cursor.getString(cursor.getColumnIndex("map_number")));
				sp.putString("SPECIAL_NEEDS", cursor.getString(cursor.getColumnIndex("special_needs")));

				sp.putString("TECH_ID", Globals.gOwner);

				// Uses the same peachtree_id that is stored as CUST_ID above, for example "C100 -
				// REPAIR Created in Field".
				sp.putString("DISPLAY_LINE", cursor.getString(cursor.getColumnIndex("peachtree_id")) + " - " + sServiceID + " Created in Field");
				sp.putString("PHASE", "");
				sp.putString("ACCTNUM", cursor.getString(cursor.getColumnIndex("AcctNum")));
				sp.putString("ASSET_ID", "0");

				sp.putString("SCHEDULED_BY", Globals.gOwner);

				// Committed before buildNewWO, which reads these keys back through
				// Globals.getPreferenceString.
				sp.commit();				

				/*General work order built routine*/
				buildNewWO(false, false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Checks each resource before closing it, so a failure before the query or a cursor
			// already closed is handled.
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if(db != null && db.isOpen())
			{
				db.close();
			}
		}
	}
    
	/**
	 * Binds the adapter and sets the click routing. A category row reopens this activity for that
	 * category; a service row goes to a screen chosen by sFrom, and for "WODetailNew" and "Jobs" a
	 * work order is created before WODetail opens.
	 */
	private void setupAdapter()
	{
		sca = new ServiceCategoriesAdapter(alServices);
    	lvList.setAdapter(sca);
    	lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if((sca.getType(position)).equals("N"))
                {
                	Intent i = new Intent(CONTEXT, ServiceCategories.class);
                	// Forcing hasCategories to false makes the new instance take the flat services
                	// branch in getListItems, filtered by this category's ID. The other extras are
                	// passed through so the same route applies one level down.
                	i.putExtra("hasCategories", Boolean.FALSE);
                	i.putExtra("cat_id", sca.getCatID(position));
                	i.putExtra("From", sFrom);
                	i.putExtra("WOCount", sWOCount);
                	i.putExtra("jobID", sJobID);
                    startActivity(i);
                }
                else
                {
                	if(sFrom.equals("WOList"))
                	{
                		// When gsAllowWO is "Y", the next screen is WorkOrderNumber. Otherwise the
                		// route depends on whether any contacts are stored: if so, ContactQuestion
                		// follows; if not, the user is offered a refresh from an existing
                		// contacts.txt or sent to CustomerEntry.
                		if(Globals.gsAllowWO.equals("Y"))
                		{
                			Intent i = new Intent(CONTEXT, WorkOrderNumber.class);
                			i.putExtra("service_id", sca.getServiceID(position));
	                		i.putExtra("service_desc", sca.getServiceDesc(position));
	                		i.putExtra("WOCount", sWOCount);
                			startActivity(i);
                		}
                		else
                		{
                			//check to see if there are any contacts synced up
                			if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Contacts;") > 0)
                			{
                				Intent i = new Intent(CONTEXT, ContactQuestion.class);
                				i.putExtra("service_id", sca.getServiceID(position));
                        		i.putExtra("service_desc", sca.getServiceDesc(position));
                        		i.putExtra("WOCount", sWOCount);
                				startActivity(i);
                			}
                			else
                			{
                				//if not, check to see if there is a previous contacts.txt file
                				File file = CONTEXT.getFileStreamPath("contacts.txt");
                				//if there is a contacts.txt file
                        		if(file.exists())
                        		{
        	                		// Copied into final locals because the dialog's button
        	                		// listeners run later and, as anonymous classes, can only read
        	                		// final locals.
        	                		final String service_id = sca.getServiceID(position);
        	                		final String service_desc = sca.getServiceDesc(position);
        	                		
        							AlertDialog.Builder adb = new AlertDialog.Builder(CONTEXT);
        							adb.setTitle("Refresh Contacts");
        							adb.setMessage(getString(R.string.refreshContactsPrompt));
        							adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        							{
        								@Override
        								public void onClick(DialogInterface dialog, int id)
        								{
        									//check orientation and lock screen
        									if(getResources().getConfiguration().orientation == 2)
        									{
        										//landscape
        										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        									}
        									else
        									{
        										//portrait
        										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        									}
        									
	        								// This is a new local task passed this activity and
	        								// the chosen service, so the refresh has what it needs
	        								// to continue once it completes.
	        								RefreshContacts refreshContacts = new RefreshContacts(ServiceCategories.this, "ServiceCategories", service_id, service_desc, sWOCount);
											refreshContacts.execute();
											
											// If the task already reports finished at this point,
											// no dialog is needed, and the orientation lock set
											// above is released with UNSPECIFIED.
											if(!refreshContacts.bFinished)
											{
												rcDialog.show();
											}
											else
											{
												setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
											}
        								}
        							}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        							{
        								@Override
        								public void onClick(DialogInterface dialog, int id)
        					    		{
        									// Declining the refresh goes straight to manual
        									// customer entry with the chosen service.
        									Intent i = new Intent(CONTEXT, CustomerEntry.class);
		                					i.putExtra("service_id", service_id);
		    								i.putExtra("service_desc", service_desc);
		    								i.putExtra("WOCount", sWOCount);
		                					startActivity(i);
        					    		}
        								
        							}).show();
                        		}
                        		else
                        		{
                        			// With no stored contacts and no contacts.txt, there is
                        			// nothing to refresh from, so customer entry opens directly.
                        			Intent i = new Intent(CONTEXT, CustomerEntry.class);
                                	i.putExtra("service_id", sca.getServiceID(position));
	                				i.putExtra("service_desc", sca.getServiceDesc(position));
	                				i.putExtra("WOCount", sWOCount);
                                	startActivity(i);
                        		}
                			}
                		}
                	}
                	else if(sFrom.equals("WODetail"))
                	{
                		Intent i = new Intent(CONTEXT, WODetail.class);
                		// CLEAR_TOP with SINGLE_TOP: if WODetail is already in the task, the
                		// activities above it, this one included, are finished, and the existing
                		// WODetail receives this intent through onNewIntent instead of a new
                		// instance being created.
                		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                		i.putExtra("bService", true);
                		i.putExtra("sService", sca.getServiceID(position));
                		
                		startActivity(i);
                	}
                	else if(sFrom.equals("WODetailNew"))
		         	{
						// Runs synchronously on the UI thread, so the WorkOrders row and trans
						// record exist before WODetail starts.
						newContactWorkOrder(sca.getServiceID(position), sca.getServiceDesc(position));
						
						Intent i = new Intent(CONTEXT, WODetail.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        i.putExtra("from", "ServiceCategories");
				        startActivity(i);
		         	}
					else if(sFrom.equals("Jobs"))
					{
						// Same flow as "WODetailNew", but the customer fields come from the jobs
						// row for sJobID.
						newJobWorkOrder(sca.getServiceID(position), sca.getServiceDesc(position));
				        Intent i = new Intent(CONTEXT, WODetail.class);
				        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        i.putExtra("from", "ServiceCategories");
				        startActivity(i);
					}
                }
            }
    	});
	}
    
    
    /**
     * Looks up the heading and list views that getListItems and setupAdapter use. The on-screen
     * Back button triggers the same handling as the system back key.
     */
    private void setupViews()
    {
    	tvHeading01 = (TextView)findViewById(R.id.ServiceCategories_HeadingText01);
    	tvHeading02 = (TextView)findViewById(R.id.ServiceCategories_HeadingText02);
    	
        lvList = (ListView)findViewById(R.id.ServiceCategories_ListView);
        
        btnBack = (Button)findViewById(R.id.ServiceCategories_Button_Back);
    	btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
    }


	/**
	 * hide keeps the dialog so a later refresh can show it again; onDestroy dismisses it for good.
	 */
	public void taskFinished()
	{
		rcDialog.hide();
	}


	/**
	 * Lets the refresh task, which receives this activity, change the progress text while it runs.
	 */
	public void updateDialog(String message)
	{
		rcDialog.setMessage(message);
	}
	
	/**
     * Helper method to build new Work Order
     * 
     * 
     * @param bFromWOAdd
     * @param bFromSnow
     */
    private void buildNewWO(boolean bFromWOAdd, boolean bFromSnow)
    {
    	// The whole build sits in one try: if any step throws, for example parseInt on a null or
    	// non-numeric sWOCount, the remaining steps are skipped and no row is inserted by this
    	// call.
    	try
    	{
    		BaseConversion clsConvert = new BaseConversion();
    		Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
            Calendar nowDate = new GregorianCalendar();
    		
            /*Get proposed new WorkOrder number*/
    		String sHold = (Integer.parseInt(sWOCount) + 1) + "-" + Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
    		// sHold, the fallback number, is the next count plus the service ID. For example,
    		// WOCount "4" and service "HVAC" give "5-HVAC".
    		boolean eof = false;
    		
    		while (!eof)
    		{
    			// The candidate comes from the seconds elapsed between a fixed base date and now,
    			// converted to base 62. If the conversion reports failure, the fallback sHold is
    			// used instead.
    			if(!clsConvert.bDecimalToBase((nowDate.getTimeInMillis() / 1000 - dateHold.getTimeInMillis() / 1000), 62))
    			{
    				Globals.setPreferenceString(CONTEXT, "WORK_ORDER", sHold, "CurrentWorkOrder");
    			}
    			else
    			{
    				// The owner suffix is at most three characters: "ABCDE" adds "ABC", while "AB"
    				// is appended whole.
    				Globals.setPreferenceString(CONTEXT, "WORK_ORDER", clsConvert.getResult() + (Globals.gOwner.length() < 3 ? Globals.gOwner : Globals.gOwner.substring(0,3)), "CurrentWorkOrder");
    			}
    			
    			//check Work Orders Table for an existing record with this work order number
    			if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM WorkOrders WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"))) == 0)
    			{
    				// The loop ends only once no WorkOrders row has this number. Otherwise the
    				// base date moves back one second, so the elapsed count grows by one on the
    				// next pass, for example from 1000 to 1001, and gives a new candidate.
    				eof = true;
    			}
    			else
    			{
    				//move the base date back by one second, so the seconds between it and now grow by one.
    				dateHold.add(Calendar.SECOND,-1);
    			}
    		}
    		
    		String sScheduledTime;
    		// Both calls in this class pass false for both flags, so this branch sets the
    		// scheduled date and time to now, and the "X" record below is not written.
    		if(!bFromSnow)
    		{
    			/*General work order built routine*/
    			Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED", Globals.getCurrentDateTime(true, true), "CurrentWorkOrder");
    			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.US);
    			// The current date-time is parsed and formatted as 24-hour "HH:mm", for example
    			// "14:05".
    			sScheduledTime = sdf.format(Globals.parseDate(Globals.getCurrentDateTime(true, true)));
    			Globals.setPreferenceString(CONTEXT, "SCHEDULED_TIME", sScheduledTime, "CurrentWorkOrder");
    		}
    		else
    		{
    			Globals.setPreferenceString(CONTEXT, "JOB_NUMBER", "FROMROUTE", "CurrentWorkOrder");
    		}
    		Globals.setPreferenceString(CONTEXT, "SCHEDULED_BY", Globals.gOwner, "CurrentWorkOrder");
    		
    		// Must come after the preference writes above, because fieldWOAdd builds the row only
    		// from the "CurrentWorkOrder" preferences.
    		fieldWOAdd();
    		// Records the new order as a "W" transaction: field1 is the work order, field2 the
    		// service, field5 the creation time, field7 the formatted scheduled time, field9 the
    		// office work order, field10 the customer ID, and field11 the job number. addTrans has
    		// no type-specific branch for "W", so it only writes the backup lines and the trans
    		// row.
    		addTrans("W", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder"), "", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"), true, true), "", Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"), false, false);
			if(bFromWOAdd)
			{
				addTrans("X", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"), Globals.getCurrentDateTime(true, true), Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder"), "", "", false, false);
			}
			// Stores the current date, parsed and converted to epoch milliseconds, as a long
			// preference.
			Globals.setPreferenceLong(CONTEXT, "G_SELECTED_DATE", Globals.parseDate(Globals.getCurrentDateTime(false, false)).getTime(), "CurrentWorkOrder");
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Inserts one WorkOrders row built entirely from the "CurrentWorkOrder" preferences, with
     * status "N" and the technician from Globals.gOwner. The service color is looked up with the
     * connection already open. Any exception is printed, and the row is kept only if
     * setTransactionSuccessful was reached.
     */
    private void fieldWOAdd()
    {
    	DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
    	try
    	{
    		ContentValues cv = new ContentValues();
    		cv.put("work_order", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"));
            cv.put("first_name", Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder"));
          	cv.put("service_address", Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"));
          	cv.put("service_address_2", Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"));
          	cv.put("service_city", Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"));
          	cv.put("service_state", Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder"));
          	cv.put("service_zip_code", Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder"));
          	cv.put("phones", Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder"));
          	cv.put("map_code", Globals.getPreferenceString(CONTEXT, "MAP_CODE", "CurrentWorkOrder"));
          	cv.put("service_id", Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder"));
          	cv.put("length_requested", Globals.getPreferenceString(CONTEXT, "HOURS", "CurrentWorkOrder"));
          	cv.put("office_comments", Globals.getPreferenceString(CONTEXT, "NOTES", "CurrentWorkOrder"));
          	cv.put("datetime_scheduled", Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"));
          	cv.put("last_name", Globals.getPreferenceString(CONTEXT, "LAST_NAME", "CurrentWorkOrder"));
          	cv.put("company_name", Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder"));
          	cv.put("time_scheduled", Globals.getPreferenceString(CONTEXT, "SCHEDULED_TIME", "CurrentWorkOrder"));
          	cv.put("customer_notes", Globals.getPreferenceString(CONTEXT, "CONTACT_NOTE", "CurrentWorkOrder"));
          	cv.put("security_notes", Globals.getPreferenceString(CONTEXT, "SECURITY_NOTE", "CurrentWorkOrder"));
          	cv.put("notify_flag", Globals.getPreferenceString(CONTEXT, "PRIORITY", "CurrentWorkOrder"));
          	cv.put("part_discount", Globals.getPreferenceString(CONTEXT, "PART_DISCOUNT", "CurrentWorkOrder"));
          	cv.put("labor_discount", Globals.getPreferenceString(CONTEXT, "LABOR_DISCOUNT", "CurrentWorkOrder"));
          	cv.put("tax_rate", Globals.getPreferenceString(CONTEXT, "TAX_FLAG", "CurrentWorkOrder"));
          	cv.put("ud1", Globals.getPreferenceString(CONTEXT, "UDARRAY[0]", "CurrentWorkOrder"));
          	cv.put("ud2", Globals.getPreferenceString(CONTEXT, "UDARRAY[1]", "CurrentWorkOrder"));
          	cv.put("ud3", Globals.getPreferenceString(CONTEXT, "UDARRAY[2]", "CurrentWorkOrder"));
          	cv.put("ud4", Globals.getPreferenceString(CONTEXT, "UDARRAY[3]", "CurrentWorkOrder"));
          	cv.put("ud5", Globals.getPreferenceString(CONTEXT, "UDARRAY[4]", "CurrentWorkOrder"));
          	cv.put("ud6", Globals.getPreferenceString(CONTEXT, "UDARRAY[5]", "CurrentWorkOrder"));
          	cv.put("ud7", Globals.getPreferenceString(CONTEXT, "UDARRAY[6]", "CurrentWorkOrder"));
          	cv.put("ud8", Globals.getPreferenceString(CONTEXT, "UDARRAY[7]", "CurrentWorkOrder"));
          	cv.put("ud9", Globals.getPreferenceString(CONTEXT, "UDARRAY[8]", "CurrentWorkOrder"));
          	cv.put("ud10", Globals.getPreferenceString(CONTEXT, "UDARRAY[9]", "CurrentWorkOrder"));
          	cv.put("ud11", Globals.getPreferenceString(CONTEXT, "UDARRAY[10]", "CurrentWorkOrder"));
          	cv.put("ud12", Globals.getPreferenceString(CONTEXT, "UDARRAY[11]", "CurrentWorkOrder"));
          	cv.put("ud13", Globals.getPreferenceString(CONTEXT, "UDARRAY[12]", "CurrentWorkOrder"));
          	cv.put("ud14", Globals.getPreferenceString(CONTEXT, "UDARRAY[13]", "CurrentWorkOrder"));
          	cv.put("ud15", Globals.getPreferenceString(CONTEXT, "UDARRAY[14]", "CurrentWorkOrder"));
          	cv.put("ud16", Globals.getPreferenceString(CONTEXT, "UDARRAY[15]", "CurrentWorkOrder"));
          	cv.put("ud17", Globals.getPreferenceString(CONTEXT, "UDARRAY[16]", "CurrentWorkOrder"));
          	cv.put("ud18", Globals.getPreferenceString(CONTEXT, "UDARRAY[17]", "CurrentWorkOrder"));
          	cv.put("ud19", Globals.getPreferenceString(CONTEXT, "UDARRAY[18]", "CurrentWorkOrder"));
          	cv.put("service_description", Globals.getPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", "CurrentWorkOrder"));
          	cv.put("estimate_list", Globals.getPreferenceString(CONTEXT, "BID_LINES", "CurrentWorkOrder"));
          	cv.put("peachtree_id", Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"));
          	cv.put("balance", Globals.getPreferenceString(CONTEXT, "BALANCE", "CurrentWorkOrder"));
          	cv.put("history", Globals.getPreferenceString(CONTEXT, "HISTORY_LINES", "CurrentWorkOrder"));
          	cv.put("status", "N");
          	cv.put("field_remarks", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
          	cv.put("est_remarks", Globals.getPreferenceString(CONTEXT, "ESTIMATE_REMARKS", "CurrentWorkOrder"));
          	cv.put("price_level", Globals.getPreferenceString(CONTEXT, "PRICE_LEVEL", "CurrentWorkOrder"));
          	cv.put("po_number", Globals.getPreferenceString(CONTEXT, "PO_NUMBER", "CurrentWorkOrder"));
          	cv.put("contact_status", Globals.getPreferenceString(CONTEXT, "CONTACT_STATUS", "CurrentWorkOrder"));
          	cv.put("install_date", Globals.getPreferenceString(CONTEXT, "INSTALL_DATE", "CurrentWorkOrder"));
          	cv.put("managed_by", Globals.getPreferenceString(CONTEXT, "MANAGED_BY", "CurrentWorkOrder"));
          	cv.put("WO_list_title", Globals.getPreferenceString(CONTEXT, "DISPLAY_LINE", "CurrentWorkOrder"));
          	cv.put("associated_files", Globals.getPreferenceString(CONTEXT, "ASSOCIATED_FILES", "CurrentWorkOrder"));
          	cv.put("dispatch_time", Globals.getPreferenceString(CONTEXT, "DISPATCH_TIME", "CurrentWorkOrder"));
          	cv.put("arrive_time", Globals.getPreferenceString(CONTEXT, "ARRIVE_TIME", "CurrentWorkOrder"));
          	cv.put("diagnostic_time", Globals.getPreferenceString(CONTEXT, "DIAG_TIME", "CurrentWorkOrder"));
          	cv.put("timegrid_index", Globals.getPreferenceString(CONTEXT, "TIMEGRID_INDEX", "CurrentWorkOrder"));
          	cv.put("office_work_order", Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder"));
          	cv.put("map_number", Globals.getPreferenceString(CONTEXT, "MAP_NUMBER", "CurrentWorkOrder"));
          	cv.put("special_needs", Globals.getPreferenceString(CONTEXT, "SPECIAL_NEEDS", "CurrentWorkOrder"));
          	cv.put("tech_id", Globals.gOwner);
          	cv.put("job_number", Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"));
          	cv.put("AcctNum",Globals.getPreferenceString(CONTEXT, "ACCTNUM", "CurrentWorkOrder"));
         	cv.put("lat", Globals.getPreferenceString(CONTEXT, "LAT", "CurrentWorkOrder"));
        	cv.put("lon", Globals.getPreferenceString(CONTEXT, "LON", "CurrentWorkOrder"));
        	// Looks up the service's color_value with the db opened above, before the transaction
        	// begins.
        	cv.put("service_color", Globals.getSingleValueString("SELECT color_value FROM services WHERE service_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")), db));
        	
          	db.beginTransaction();
          	db.insert("WorkOrders", null, cv);
          	Log.v("fieldWOAdd","OK!");
          	db.setTransactionSuccessful();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		// Without the success mark, endTransaction rolls back, so a failure anywhere inside
    		// the transaction leaves no row.
    		db.endTransaction();
    		db.close();
    	}
    }
    
    
    /**
     * Writes one transaction record. First, a type-specific change is made to the database: "S"
     * punches a crew member in or out, "R" sets remarks, "O" sets the PO number, "B" changes the
     * service, "T" deletes matching trans rows, and "@" stores a survey answer. Next, the fields
     * are cleaned, a tab-separated line is appended to both backup files, and a trans row is
     * inserted unless the type is "Z" or "@". Returns false on an exception or when a one-time
     * punch-in is refused.
     */
    private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause)
    {
    	try
    	{
    		String sSQL;
    		String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
	    	String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
    		
	    	DBHelper dbHelper = new DBHelper(CONTEXT);
	    	SQLiteDatabase db;
	    	
    		sSQL = "";
    		
    		if(asType.equals("S")) //Employee time record
    		{
    			// For "S", asField3 carries the punch direction, asField2 the crew ID, asField5
    			// the time stamp, asField6 the work category, and asField9 the helper flag.
    			if(asField3.equals("I")) //Punch In
    			{
	    			long  oneRecord = 0;
    				
    				if(!abForceOut)
    				{
    					// With the one-time-in option on, a crew member who already has a CrewTime
    					// row that is not paused ("P") is refused, unless the punch is forced.
    					if(Globals.gsOneTimeIn.equals("Y"))
    					{
		    				sSQL = "SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P';";
		    				
	    					oneRecord = Globals.getSingleValueLong(CONTEXT, sSQL);
	    					
	    					if (oneRecord > 0)
	    					{
		    					sSQL = "SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";";
		    					return false;
	    					}
    					}
    				}
    				
    				// A work order of "0" marks admin time. When the remarks option is on, the
    				// reason is taken from Globals.gsEntry into asField11; "ENTRY CANCELLED" or
    				// blank text gives "".
    				if(sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut)
    				{
    					//go to remarks entry activity to get reason for admin time punch in
    					Intent i = new Intent();
    					i.setClass(CONTEXT, RemarksEntry.class);
    					i.putExtra("Title", "Admin Time Reason");
 						i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
 						i.putExtra("From", "Times");
 						i.putExtra("Type", "Remarks");
 						startActivity(i);
 						
 						if(Globals.gsEntry.equals("ENTRY CANCELLED") || (Globals.gsEntry).trim().equals(""))
 						{
 							asField11 = "";
 						}
 						else
 						{
 							asField11 = Globals.gsEntry;
 						}
    				}
    				
    				
    				if(!bFromPause)
	    			{
	    				// With gbSingle set, the helper flag is "P" and no rate lookup is done.
	    				if(Globals.gbSingle)
	    				{
	    					asField9 = "P";
	    				}
	    				else
	    				{
	    					db = dbHelper.getReadableDatabase();
				    		sSQL = "SELECT * FROM crew_rates ";
	    					sSQL += " WHERE crew_id = " + Globals.addQuotes(asField2);
				    		sSQL += " AND service_id = " + Globals.addQuotes(sServiceID) + ";";
				    		Cursor cursor = db.rawQuery(sSQL, null);
			                
				    		if(!cursor.moveToFirst())
				    		{
				    			asField9 = "P";
				    		}
				    		else if(cursor.getCount() == 0)
				    		{
				    			asField9 = "P";
				    		}
				    		else if(Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate"))))
				    		{
				    			// Equal rate and helper_rate, for example 45.0 and 45.0, leave
				    			// nothing to tell apart, so the flag is "P".
				    			asField9 = "P";
				    		}
				    		else
				    		{
				    			cursor.close();
				    			db.close();
						    	
						    	// When the rates differ, the flag is copied from the crew member's
						    	// existing punch-in ("I") on this work order if that row has "P"
						    	// or "H"; with no such row the flag is "P".
						    	db = dbHelper.getReadableDatabase();
						    	sSQL = "SELECT * FROM times ";
				    			sSQL += " WHERE crew_id = " + Globals.addQuotes(asField2);
				    			sSQL += " AND work_order = " + Globals.addQuotes(sWorkOrder);
							    sSQL += " AND status_id = 'I';";
							    cursor = db.rawQuery(sSQL, null);
						        
							    if(!cursor.moveToFirst())
							    {
							    	asField9 = "P";
							    }
							    else if(cursor.getCount() > 0 && (cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P") || cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H")))
							    {
							    	asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
							    }
				    		}
					    	cursor.close();
					    	db.close();
	    				}
    					
			    		// Records the crew time only when the punch is not coming from a pause.
			    		Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9, Globals.gOwner);
	    			}
    				
    			}
    			else if(asField3.equals("O")) //Punch Out
    			{
    				// A punch-out removes the crew member's CrewTime rows, unless it comes from a
    				// pause.
    				if(!bFromPause)
    				{
	    				db = dbHelper.getWritableDatabase();
					    db.beginTransaction();
					    
					    //Delete Crew time entries associated with WO and Service
					    if(asField1.equals("0"))
					    {
					    	// For admin time (asField1 "0"), only the row for this admin service
					    	// is deleted; for a real work order, every row for this work order and
					    	// crew member is deleted.
					    	sSQL = "DELETE FROM CrewTime";
					    	sSQL += " WHERE wo_id = " + Globals.addQuotes(sWorkOrder);
					    	sSQL += " AND crew_id = " + Globals.addQuotes(asField2);
					    	sSQL += " AND admin_type = " + Globals.addQuotes(sServiceID) + ";";
					    	db.execSQL(sSQL);
					    }
					    else
					    {
					    	sSQL = "wo_id = " + Globals.addQuotes(sWorkOrder);
					    	sSQL += " AND crew_id = " + Globals.addQuotes(asField2);
					    	
					    	db.delete("crewtime", sSQL, null);
					    }
				    	
					    db.setTransactionSuccessful();
					    db.endTransaction();
					    db.close();
    				}
    			}
    			
    			// Both punch directions also add a times row; asField7 and asField5 are passed
    			// through sFormatYYYY before being stored.
    			if(asField3.equals("I") || asField3.equals("O")) //either Punch in or out for employee
    			{
    				db = dbHelper.getWritableDatabase();
				    db.beginTransaction();
				    
				    sSQL = "INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(";
			        sSQL += Globals.addQuotes(asField1) + ", ";
			        sSQL += Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField7, true, true)) + ", ";
			        sSQL += Globals.addQuotes(asField2) + ", ";
			        sSQL += Globals.addQuotes(asField3) + ", ";
			        sSQL += Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField5, true, true)) + ", ";
			        sSQL += Globals.addQuotes(asField6) + ", ";
			        sSQL += Globals.addQuotes(asField9) + ", ";
			        // previous_history is always 'N', and lat and lon are stored as 0.
			        sSQL += "'N', 0, 0);";
			        
			        db.execSQL(sSQL);
				    
			        db.setTransactionSuccessful();
				    db.endTransaction();
				    db.close();
    			}
    		}
    		else if(asType.equals("R")) //update remarks in workorders
    		{
    			// "R" takes the remarks from asField6 and applies them to the current work order
    			// from the preferences, not to asField1.
    			db = dbHelper.getWritableDatabase();
    			db.beginTransaction();

    			sSQL = "UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6);
	    		sSQL += " WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";";
	    		db.execSQL(sSQL);
	    		
	    		db.setTransactionSuccessful();
	    		db.endTransaction();
	    		db.close();
    		}
    		else if(asType.equals("O")) //update po in workorders
    		{
    			// "O" takes the PO number from asField4.
    			db = dbHelper.getWritableDatabase();
    			db.beginTransaction();

    			sSQL = "UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4);
	    		sSQL += " WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";";
	    		db.execSQL(sSQL);
	    		
	    		db.setTransactionSuccessful();
	    		db.endTransaction();
	    		db.close();
    		}
    		else if(asType.equals("B")) //change Service in workorders
    		{
    			// The description is read before the update, so the WorkOrders row and the
    			// preferences receive the same service_desc for the new asField4 service.
    			String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));

    			db = dbHelper.getWritableDatabase();
    			db.beginTransaction();

	    		sSQL = "UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4);
	    		sSQL += " , service_description = " + Globals.addQuotes(sDesc);
	    		sSQL += " WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";";
	    		db.execSQL(sSQL);
	    		
	    		db.setTransactionSuccessful();
	    		db.endTransaction();
	    		db.close();
	    		
	    		Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
	    		Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
    		}
    		else if(asType.equals("T")) //delete matching T records from trans table
    		{
    			// Deletes earlier "T" rows whose first three fields match this call's fields.
    			db = dbHelper.getWritableDatabase();
    			db.beginTransaction();

	    		sSQL = "DELETE FROM trans WHERE transtype = 'T' ";
	    		sSQL += " AND field1 = " + Globals.addQuotes(asField1);
	    		sSQL += " AND field2 = " + Globals.addQuotes(asField2);
	    		sSQL += " AND field3 = " + Globals.addQuotes(asField3) + ";";
				db.execSQL(sSQL);
				
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
    		}
    		else if(asType.equals("@")) //add survey answer to materials survey table
    		{
    			// "@" writes the answer only here; the type check further down keeps it out of the
    			// trans table.
    			db = dbHelper.getWritableDatabase();
    			db.beginTransaction();

    			sSQL = "INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, ";
	    		sSQL += " datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(";
	    		sSQL += Globals.addQuotes(asField1) + ", ";
	    		sSQL += Globals.addQuotes(asField2) + ", ";
	    		sSQL += Globals.addQuotes(asField3) + ", ";
	    		sSQL += Globals.addQuotes(asField4) + ", ";
	    		sSQL += Globals.addQuotes(asField5) + ", ";
	    		sSQL += Globals.addQuotes(asField6) + ", ";
	    		sSQL += Globals.addQuotes(asField7) + ", ";
	    		sSQL += Globals.addQuotes(asField8) + ", ";
	    		sSQL += Globals.addQuotes(asField9) + ", ";
	    		sSQL += Globals.addQuotes(asField10) + ");";
	    		db.execSQL(sSQL);
	    		
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
    		}
    		
    		// Cleaning runs after the type-specific SQL above, so those statements use the raw
    		// values, while the backup lines and the trans row use the cleaned ones.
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
			
					  
			sSQL = "";
			
			// The record number is the trans row count plus one, taken before this call inserts
			// its row. With 7 rows, the line starts "8", then a tab, then the type.
			sSQL += Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1 + "\t"; 
			sSQL += asType + "\t"; 
			sSQL += asField1 + "\t";
			sSQL += asField2 + "\t";
			sSQL += asField3 + "\t"; 
			sSQL += asField4 + "\t";	
			sSQL += asField5 + "\t";
			sSQL += asField6 + "\t";
			sSQL += asField7 + "\t";
			sSQL += asField8 + "\t";
			sSQL += asField9 + "\t";
			sSQL += asField10 + "\t";
			sSQL += asField11 + "\r\n";
			// The same line is appended to both backup files, and fields are joined by tabs.
			// Because of that, a field holding a tab would shift the columns of the line.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL, true);
			Log.v("saveDataToFile","transbackup.txt");
			
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL, true);
			Log.v("saveDataToFile","Completebackup.txt");
			
			//Z and @ records are not stored in the trans table
			if(!asType.equals("Z") && !asType.equals("@"))
			{
				// The row is inserted inside its own transaction and committed before the
				// connection is closed.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL = "INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11) VALUES(";
		    	sSQL += Globals.addQuotes(asType) + ", ";
		    	sSQL += Globals.addQuotes(asField1) + ", ";
		    	sSQL += Globals.addQuotes(asField2) + ", ";
		    	sSQL += Globals.addQuotes(asField3) + ", ";
		    	sSQL += Globals.addQuotes(asField4) + ", ";
		    	sSQL += Globals.addQuotes(asField5) + ", ";
		    	sSQL += Globals.addQuotes(asField6) + ", ";
		    	sSQL += Globals.addQuotes(asField7) + ", ";
		    	sSQL += Globals.addQuotes(asField8) + ", ";
		    	sSQL += Globals.addQuotes(asField9) + ", ";
		    	sSQL += Globals.addQuotes(asField10) + ", ";
		    	sSQL += Globals.addQuotes(asField11) + "); ";
		    	
		    	db.execSQL(sSQL);
				
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
		// Reached only when no exception occurred and no punch-in was refused above.
		return true;
    }
}
