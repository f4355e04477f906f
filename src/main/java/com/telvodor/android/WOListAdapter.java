/*
 * Turns the selected day's work orders from the local SQLite WorkOrders table into rows for an
 * Android list, each row flattened into a list of twelve strings. buildWOArray runs the query and
 * feeds each cursor row to addData, which works out a display status from CrewTime counts and
 * reformats the scheduled time before appending the row to woItems. The string overload of addData
 * adds rows for shop time, lunch and travel, marked by work order "0". getView reads woItems by
 * position into a recycled ViewHolder in a fixed order: CleanUpScreen, the status text,
 * SetStatusBlock, setDisplay, then a drawbg background and the text colour. notifyDataSetChanged
 * rebuilds woItems before notifying, so calling it is how the list is refreshed.
 */
package com.telvodor.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WOListAdapter extends BaseAdapter {

	/**
	 * Position in this outer list is the list-view position, and each inner list is filled in the
	 * order of the column constants below. It stays null until the first build, and getCount
	 * reports 0 while it is null.
	 */
	private ArrayList<ArrayList<String>> woItems = null; //a list of rows ... WO, Status, Time, Tech, WOListTitle, ServiceColor, DatetimeSched, AMPM, Priority, Name, Street, CityStateZip
	private Date date;

	/**
	 * Shared query builder. It is cleared with setLength(0) before each query so that text from an
	 * earlier query never carries into the next.
	 */
	private StringBuilder sql = new StringBuilder();
	/**
	 * Scratch values shared across calls to the cursor addData. They are reset at the start of
	 * each row so that one row's AM/PM, priority or time does not carry into the next.
	 */
	private String sWorkOrder, sAMPM, sStatus, sPriority, sTime;
	/**
	 * Column indices into each inner row of woItems. Both addData overloads append in exactly this
	 * order, and getView and setDisplay read rows back through these indices.
	 */
	private final int iWOCol = 0;
	private final int iStatusCol = 1;
	private final int iTimeCol = 2;
	private final int iTechIDCol = 3;
	private final int iWOListTitleCol = 4;
	private final int iServiceColorCol = 5;
	private final int iDatetimeSchedCol = 6;
	private final int iAMPMCol = 7;
	private final int iPriorityCol = 8;
	private final int iNameCol = 9;
	private final int iStreetCol = 10;
	private final int iCityStateZipCol = 11;
	private final Activity activity;
	private final DateFormat df;
	private final LayoutInflater mInflater;
	/**
	 * Service colour of the row being drawn. getView resets it for each non-admin row.
	 */
	private int iServColorValue;
	/**
	 * A radius of 0 gives square corners. The two arrays below hold the eight values
	 * RoundRectShape takes (an x and y radius for each of four corners) and are built from these
	 * floats once, when the object is created.
	 */
	float radiusTopCorners = 0f;
	float radiusBaseCorners = 0f;
	float[] m_arrfBaseOuterRadii = new float[] { radiusBaseCorners, radiusBaseCorners, radiusBaseCorners, radiusBaseCorners, radiusBaseCorners, radiusBaseCorners, radiusBaseCorners, radiusBaseCorners };
	float[] m_arrfTopLayerOuterRadii = new float[] {radiusTopCorners, radiusTopCorners, radiusTopCorners, radiusTopCorners, radiusTopCorners, radiusTopCorners, radiusTopCorners, radiusTopCorners};
	/**
	 * Colour of the base layer in drawbg, read from resources in the constructor.
	 */
	int m_iBaseColor;



	/**
	 * The date may be null, and buildWOArray then falls back to today. The list is built here,
	 * before the adapter is attached to any list, and any exception is only printed, so a failed
	 * build leaves the adapter with no rows or only some of them.
	 */
	public WOListAdapter(Activity activity, Date date)  {

		this.activity = activity;
		this.date = date;
		m_iBaseColor = activity.getResources().getColor(R.color.grayDark);

		// Device-locale short date format. addData uses it to put today's date in front of a bare
		// time so that Globals.parseDate can read the combined string.
		df =  android.text.format.DateFormat.getDateFormat(this.activity);
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try {
			buildWOArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}//public WOListAdapter

	/**
	 * Reads the row the cursor currently points at, so the caller must have positioned it. Work
	 * order "0" marks an admin entry whose status comes from CrewTime by admin_type. Any other
	 * work order starts from its stored status, which CrewTime rows can override. The row is then
	 * appended to woItems.
	 */
	private void addData(Cursor woCursor, int index) {

		try {
			sWorkOrder = woCursor.getString(woCursor.getColumnIndex("work_order"));
			sAMPM = "";

			sStatus = "";
			sPriority = "";
			sTime = "";

			//if admin type
			if (woCursor.getString(woCursor.getColumnIndex("work_order")).equals("0")) {
				sStatus = "";
				sql.setLength(0);
				sql.append(" SELECT COUNT(*) FROM CrewTime ");
				sql.append(" WHERE wo_id = ");
				sql.append(Globals.addQuotes(sWorkOrder));
				sql.append(" AND admin_type = ");
				sql.append(Globals.addQuotes(woCursor.getString(woCursor.getColumnIndex("WO_list_title"))));
				// The count runs first so that pause_flag is only fetched when a matching CrewTime
				// row exists. A value of "P" means paused, and anything else gives "T" (timed in).
				if (Globals.getSingleValueLong(activity, sql.toString()) > 0) {
					sql.setLength(0);
					sql.append(" SELECT pause_flag FROM CrewTime ");
					sql.append(" WHERE wo_id = ");
					sql.append(Globals.addQuotes(sWorkOrder));
					sql.append(" AND admin_type = ");
					sql.append(Globals.addQuotes(woCursor.getString(woCursor.getColumnIndex("WO_list_title"))));
					if (Globals.getSingleValueString(sql.toString()).equals("P")) {
						sStatus = "P";
					}
					else {
						sStatus = "T";
					}
				}
				if (sStatus.equals("N")) {
					sStatus = "";
				}
			}
			else { //not an admin type
				//status
				sStatus = woCursor.getString(woCursor.getColumnIndex("status"));
				if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = "	+ Globals.addQuotes(sWorkOrder) + " AND pause_flag = 'P' ") > 0) {
					sStatus = "P";
				}
				else if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND category = '997x'") > 0) {
					sStatus = "D";
				}
				else if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) > 0) {
					sStatus = "T";
				}
				// A stored status of "N" is shown as empty, so SetStatusBlock hides the status
				// icon.
				if (sStatus.equals("N")) {
					sStatus = "";
				}

				//priority
				if ("1".equals(woCursor.getString(woCursor.getColumnIndex("notify_flag")))) {
					sPriority = "Y";
				}
				else {
					sPriority = "";
				}

				// During a snow event no time is shown, and buildWOArray orders rows by
				// snow_sort_order instead.
				if (!Globals.gbSnowEvent) {
					//time scheduled
					sTime = woCursor.getString(woCursor.getColumnIndex("time_scheduled"));
					// A non-numeric time gets today's date put in front, is parsed, and is
					// reformatted in the device's 12- or 24-hour style. In 12-hour mode "02:30 PM"
					// becomes " 2:30 PM" and is split into sTime " 2:30 " and sAMPM "PM". In
					// 24-hour mode "09:05" becomes " 9:05" and sAMPM stays empty.
					if (!Globals.isNumeric(sTime)) {
						sTime = df.format(Globals.parseDate(Globals.getCurrentDateTime(false, false))) + " " + sTime;
						SimpleDateFormat sdf = null;
						if (android.text.format.DateFormat.is24HourFormat(activity)) {
							sdf = new SimpleDateFormat("HH:mm", Locale.US);
							sAMPM = "";
						}
						else {
							sdf = new SimpleDateFormat("hh:mm a", Locale.US);
						}
						sTime = sdf.format(Globals.parseDate(sTime));
						if (sTime.startsWith("0")) {
							sTime = sTime.replaceFirst("0", " ");
						}
						if (sTime.endsWith("M")) {
							sAMPM = sTime.substring(sTime.length() - 2, sTime.length());
							sTime = sTime.substring(0, sTime.length() - 2);
						}
					}
				}
				else {
					sTime = "";
				}
			}

			//first get the index created
			index = woItems.size();
			woItems.add(new ArrayList<String>());

			woItems.get(index).add(sWorkOrder);
			woItems.get(index).add(sStatus);
			woItems.get(index).add(sTime);
			woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("tech_id")));
			woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("WO_list_title")));
			woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("service_color")));
			woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("datetime_scheduled")));
			woItems.get(index).add(sAMPM);
			woItems.get(index).add(sPriority);
			// The name column uses the company name when there is one, and otherwise the first and
			// last name joined by a space.
			if (Globals.isNullOrEmpty(woCursor.getString(woCursor.getColumnIndex("company_name")))) {
				woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("first_name")) + " " +woCursor.getString(woCursor.getColumnIndex("last_name")));
			}
			else {
				woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("company_name")));
			}	
			woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("service_address")));
			// Joins city, state and zip as "city, state zip" for the third address line.
			woItems.get(index).add(woCursor.getString(woCursor.getColumnIndex("service_city"))  + ", " + woCursor.getString(woCursor.getColumnIndex("service_state")) + " " + woCursor.getString(woCursor.getColumnIndex("service_zip_code")) );

		} catch (Exception e) {
			e.printStackTrace();
		}
	}//private void addData


	/**
	 * Builds a row that has no WorkOrders record behind it. buildWOArray passes "0" as the work
	 * order for shop time, lunch and travel. The service colour is stored as "0", and the name and
	 * address columns are empty strings.
	 */
	private void addData(String sWO, String sStatus, String sTime, String sDisplay, String sTech, int index, String sServiceID, String sDateTimeScheduled, String sPriority) {

		try {
			String sAMPM = "";

			//fix the status
			if (sWO.equals("0")) {
				sStatus = "";
				if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWO) + " AND admin_type = " + Globals.addQuotes(sDisplay)	) > 0) {
					if (Globals.getSingleValueString(	"SELECT pause_flag FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWO) + " AND admin_type = " + Globals.addQuotes(sDisplay)	).equals("P")) {
						sStatus = "P";
					}
					else {
						sStatus = "T";
					}
				}

				if (sStatus.equals("N")) {
					sStatus = "";
				}
			}
			else {
				// Applies the same override order as the cursor overload: pause first, then
				// category '997x', then any CrewTime row.
				if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = "	+ Globals.addQuotes(sWO) + " AND pause_flag = 'P' ") > 0) {
					sStatus = "P";
				}
				else if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWO) + " AND category = '997x'") > 0) {
					sStatus = "D";
				}
				else if (Globals.getSingleValueLong(activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWO)) > 0) {
					sStatus = "T";
				}

				// Time formatting matches the cursor overload, except that a leading zero becomes
				// two spaces. In 12-hour mode "02:30 PM" gives sTime "  2:30 " and sAMPM "PM".
				if (!Globals.isNumeric(sTime)) {
					sTime = df.format(Globals.parseDate(Globals.getCurrentDateTime(false, false))) + " " + sTime;
					SimpleDateFormat sdf = null;
					if (android.text.format.DateFormat.is24HourFormat(activity)) {
						sdf = new SimpleDateFormat("HH:mm", Locale.US);
						sAMPM = "";
					}
					else {
						sdf = new SimpleDateFormat("hh:mm a", Locale.US);
					}
					sTime = sdf.format(Globals.parseDate(sTime));
					if (sTime.startsWith("0")) {
						sTime = sTime.replaceFirst("0", "  ");
					}
					if (sTime.endsWith("M")) {
						sAMPM = sTime.substring(sTime.length() - 2, sTime.length());
						sTime = sTime.substring(0, sTime.length() - 2);
					}
				}

			}


			//first get the index created
			index = woItems.size();
			woItems.add(new ArrayList<String>());

			woItems.get(index).add(sWO);
			woItems.get(index).add(sStatus);
			woItems.get(index).add(sTime);
			woItems.get(index).add(sTech);
			woItems.get(index).add(sDisplay);
			// The placeholder values keep the row twelve entries wide, so index lookups in getView
			// and setDisplay stay in range. A colour of "0" is not used for these rows, because
			// getView sends work order "0" down the admin branch.
			woItems.get(index).add("0");
			woItems.get(index).add(sDateTimeScheduled);
			woItems.get(index).add(sAMPM);
			woItems.get(index).add(sPriority);
			woItems.get(index).add("");
			woItems.get(index).add("");
			woItems.get(index).add("");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}//private void addData

	/**
	 * Every row, admin rows included, can be selected.
	 */
	public boolean areAllItemsEnabled () {
		return true;
	}

	/**
	 * Clears and refills woItems in this order: Shop Time when enabled, then the work orders, then
	 * Lunch if no work order triggered it, then Travel Time when enabled. When lunch is enabled,
	 * the Lunch row goes in front of the first work order scheduled at noon or later. The cursor
	 * is closed in finally even when the query or a row fails.
	 */
	private void buildWOArray() {

		Cursor woCursor = null;
		int lCount = 0;
		boolean bLunch = false;

		try {

			Calendar tempCal = Calendar.getInstance();
			SimpleDateFormat sdfUS = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			StringBuilder sSQL = new StringBuilder();

			//default to today
			if (date == null) {
				date = Globals.parseDate(Globals.getCurrentDateTime(false, false).replace("-", "/"));
			}

			tempCal.setTime(date);


			// The same list instance is kept, and clearing it stops a rebuild from appending a
			// second copy of the rows.
			if (woItems == null) {
				woItems = new ArrayList<ArrayList<String>>();
			} else {
				woItems.clear();
			}

			if (Globals.gsShopTime.equals("Y")) {
				addData("0", "", "", "Shop Time", "", lCount++, "", "", "") ;
			}

			sSQL.setLength(0);
			sSQL.append(" SELECT _id, status, time_scheduled, WO_list_title, service_id, datetime_scheduled, tech_id, ");
			sSQL.append(" 	service_address, service_address_2, service_city, service_state, service_zip_code, peachtree_id, ");
			sSQL.append(" 	lat, lon, work_order,  ");
			sSQL.append(" 	first_name, last_name, company_name, service_color, wo_status, notify_flag  ");
			sSQL.append(" FROM WorkOrders  ");
			// On a normal day the filter timestamp is the first ten characters of
			// datetime_scheduled (SQLite SUBSTR starting at 0 with length 11) joined to
			// time_scheduled. Rows are kept from midnight of the chosen day up to, but not
			// including, midnight of the next day.
			if (!Globals.gbSnowEvent) {
				sSQL.append(" WHERE DATETIME(SUBSTR(datetime_scheduled, 0, 11) || time_scheduled) >= ");
				sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(activity, sdfUS.format(date), false, false) + " 00:00:00"));
				sSQL.append(" AND DATETIME(SUBSTR(datetime_scheduled, 0, 11) || time_scheduled) < ");
				sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(activity, sdfUS.format(Globals.dateAdd(tempCal, Calendar.DATE, 1).getTime()), false, false) + " 00:00:00"));
				// COLLATE NOCASE makes the tech match ignore case.
				sSQL.append(" AND tech_id = " + Globals.addQuotes(Globals.fCurrentTech) + " COLLATE NOCASE ");
				sSQL.append(" ORDER BY DATETIME(SUBSTR(datetime_scheduled, 0, 11) || time_scheduled), tech_id;");
			} else {
				// During a snow event only a manager device limits rows to the snow event tech.
				// Every other device gets all work orders, in snow sort order.
				if (Globals.gsMgrPDA.equals("Y")) {
					sSQL.append(" WHERE tech_id = " + Globals.addQuotes(Globals.gsSnowEventTech) + " COLLATE NOCASE ");
				}
				sSQL.append(" ORDER BY snow_sort_order; ");
			}

			// Reuses the shared database, and opens one through DBHelper when there is none or it
			// is closed.
			SQLiteDatabase db =  HindSite.getDatabase();
			if (db == null || !db.isOpen()) {
				db = (new DBHelper(activity)).getWritableDatabase();    //open database
			} 

			woCursor = db.rawQuery(sSQL.toString(), null);

			if (woCursor.moveToFirst()) {
				while(!woCursor.isAfterLast()) {

					// The hour is read in 24-hour form from datetime_scheduled, and a value above
					// 11 means noon or later. For example, 13:00 gives 13, so Lunch is added just
					// before that work order and carries its datetime. bLunch keeps this to a
					// single Lunch row.
					if (Globals.gsLunch.equals("Y") && !bLunch) {  //only one lunch entry is added, before the first afternoon WO
						Calendar tempCalendar = Calendar.getInstance();
						tempCalendar.setTime(Globals.parseDate(woCursor.getString(woCursor.getColumnIndex("datetime_scheduled"))));
						SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.US);

						if (Integer.parseInt(sdf.format(tempCalendar.getTime())) > 11) {
							String string = activity.getString(R.string.lunch);
							addData("0", "", "", string, "", lCount++, woCursor.getString(woCursor.getColumnIndex("service_id")), woCursor.getString(woCursor.getColumnIndex("datetime_scheduled")), "" );
							bLunch = true;
						}
					}

					if (woCursor.getString(woCursor.getColumnIndex("WO_list_title")).contains(" Route Created in Field")) {
						addData(woCursor, lCount++);
					}
					else {
						addData(woCursor, lCount++);
					}
					woCursor.moveToNext();
				}
			}

			// When lunch is enabled but no afternoon work order was found, including when there
			// are no rows at all, Lunch goes at the end.
			if (Globals.gsLunch.equals("Y") && !bLunch) {
				String string = activity.getString(R.string.lunch);					     
				addData("0", "", "", string, "", lCount++, "", "", "" );
			}

			if (Globals.gsTravel.equals("Y")) {
				addData("0", "", "", "Travel Time", "", lCount++, "", "", "") ;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (woCursor != null) {
				if (!woCursor.isClosed()) {
					woCursor.close();
				}
				woCursor = null;
			}
		}
	}//private void buildWOArray()



	/**
	 * Stacks two layers: a full-size base rectangle in m_iBaseColor, and above it a gradient inset
	 * one pixel on each side, so the base shows as a one-pixel border. The gradient runs from the
	 * darkened colour at the bottom to the full colour at the top. Returns null if building fails.
	 */
	public Drawable drawbg(int red, int green, int blue) {

		// draw background on WO List

		Drawable arrayDrawables[] = null;

		try {
			RoundRectShape   base_round_rect = new RoundRectShape(m_arrfBaseOuterRadii, null, null);   
			ShapeDrawable base_shape_drawable = new ShapeDrawable(base_round_rect);
			base_shape_drawable.getPaint().setColor(m_iBaseColor);

			RoundRectShape   top_round_rect = new RoundRectShape(m_arrfTopLayerOuterRadii, null, null);   
			ShapeDrawable top_shape_drawable  = new ShapeDrawable(top_round_rect);
			top_shape_drawable.getPaint().setColor(Color.BLUE);

			// For (200,100,50), scaleColorDown gives a bottom colour of (130,65,32) under a top
			// colour of (200,100,50).
			GradientDrawable gradientTop = getGradientColors(scaleColorDown(red, green, blue), Color.rgb(red, green, blue));
			arrayDrawables = new Drawable [] {base_shape_drawable, gradientTop};

			LayerDrawable layer_shape_drawable_anim = new LayerDrawable(arrayDrawables);
			layer_shape_drawable_anim.setLayerInset(0, 0, 0, 0, 0);
			layer_shape_drawable_anim.setLayerInset(1, 1, 1, 1, 1);

			return layer_shape_drawable_anim;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}



	@Override
	public int getCount() {
		// A null list counts as empty.
		return  woItems == null ? 0 :woItems.size();
	}
	
	/**
	 * Returns the raw datetime_scheduled string. It is empty for the Shop, Travel and trailing
	 * Lunch rows, while a Lunch row placed inside the loop carries the datetime of the work order
	 * it sits in front of.
	 */
	public String getDateTimeScheduled(int position) {
		return woItems.get(position).get(iDatetimeSchedCol);

	}

	/**
	 * Builds a square-cornered vertical gradient with bottomColor at the bottom edge, or returns
	 * null on failure.
	 */
	public GradientDrawable getGradientColors(int bottomColor, int topColor) {

		GradientDrawable gradient = null;

		try {

			gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {bottomColor, topColor});//RGB
			gradient.setShape(GradientDrawable.RECTANGLE);
			gradient.setCornerRadius(0.0f);
		}
		catch (Exception e) {
			e.printStackTrace();
			gradient = null;
		}

		return gradient;
	}

	@Override
	public Object getItem(int position) {
		return woItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever a rebuild adds or removes rows.
		return position;
	}

	/**
	 * A new view is inflated only when none is recycled, and its ViewHolder is stored as the
	 * view's tag. Returns null if anything throws.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {

		ViewHolder vh;

		try {

			if (convertView == null) {// if it's not recycled, initialize some attributes

				//inflate the mLayout
				convertView = mInflater.inflate(R.layout.wolist_listview_items, parent, false);

				//well set up the ViewHolder
				vh = new ViewHolder();

				vh.imgPriority = (ImageView) convertView.findViewById(R.id.WOList_imgPriority);
				vh.imgStatus = (ImageView) convertView.findViewById(R.id.WOList_imgStatus);
				vh.status = (TextView) convertView.findViewById(R.id.WOList_Status);
				vh.statusLower = (TextView) convertView.findViewById(R.id.WOList_tvStatusLower);
				vh.time = (TextView) convertView.findViewById(R.id.WOList_Time);
				vh.txtAmPm = (TextView) convertView.findViewById(R.id.WOList_txtAmPm);
				vh.imgShopLunchTravel = (ImageView) convertView.findViewById(R.id.WOList_imgShopLunchTravel);
				vh.display1 = (TextView) convertView.findViewById(R.id.WOList_Display1);
				vh.display2 = (TextView) convertView.findViewById(R.id.WOList_Display2);
				vh.display3 = (TextView) convertView.findViewById(R.id.WOList_Display3);
				vh.display4 = (TextView) convertView.findViewById(R.id.WOList_Display4);
				vh.display5 = (TextView) convertView.findViewById(R.id.WOList_Display5);
				vh.display6 = (TextView) convertView.findViewById(R.id.WOList_Display6);
				vh.layoutLeft = (RelativeLayout) convertView.findViewById(R.id.WOList_LayoutLeftSide);
				vh.divider = (View) convertView.findViewById(R.id.WOList_displayDivider);
				
				vh.iPosition = -1;

				//store the holder so recycled views can reuse it
				convertView.setTag(vh);


			} else {
				// recycled view, reuse its ViewHolder
				vh = (ViewHolder) convertView.getTag();
			}

			// Must run before filling the row, because setDisplay only switches on the views it
			// uses and would otherwise leave a recycled row's old views showing.
			CleanUpScreen(vh); //set all values to null, etc.!

			// The status text is set before SetStatusBlock because that method reads the letter
			// back from vh.status.
			vh.status.setText(woItems.get(position).get(iStatusCol));
			vh.time.setText(woItems.get(position).get(iTimeCol));

			SetStatusBlock(vh);//put images in, etc.

			// Admin rows get a black colour, which scaleColorDown turns into a (24,24,24) bottom
			// edge, and white text.
			if (woItems.get(position).get(iWOCol).equals("0")) {
				setDisplay(vh, true, false, position);//pass it built woItems array
				convertView.setBackgroundDrawable(drawbg(0,  0,  0));
				updateTextColor(vh, Color.WHITE);
			}
			else {

				// Reset for each row because the field is shared, so a non-numeric colour falls
				// back to 0 (black).
				iServColorValue = 0;
				if (Globals.isNumeric(woItems.get(position).get(iServiceColorCol))) {
					iServColorValue = Integer.parseInt(woItems.get(position).get(iServiceColorCol));
				}
				// The colour is masked to its low 24 bits and printed as six hex digits. The last
				// two digits become red and the first two blue, so 255 gives "0000FF" and red 255,
				// green 0, blue 0.
				vh.hexColor = String.format("%06X", (0xFFFFFF & iServColorValue));

				vh.red = Integer.parseInt(vh.hexColor.substring(4,6), 16);
				vh.green = Integer.parseInt(vh.hexColor.substring(2,4), 16);
				vh.blue = Integer.parseInt(vh.hexColor.substring(0,2), 16);

				vh.layoutLeft.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.zoom_plate));
				setDisplay(vh, false, !Globals.gbDoNotShowAddressOnWOList, position);  //pass it built woItems array

				convertView.setBackgroundDrawable(drawbg(vh.red,  vh.green,  vh.blue));

				//set text color
				if (vh.green > 130){
					updateTextColor(vh, Color.BLACK);
				}
				else
				{
					updateTextColor(vh, Color.WHITE);
				}//if (green)
			}//if

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return convertView;
	}//public View getView

	private void SetStatusBlock(ViewHolder vh) {

		try {
			if (vh.status.getText().equals("T")) {//TC clock man
				vh.statusLower.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_clock_man));
				vh.statusLower.setText(activity.getResources().getString(R.string.timedIn));
			}
			else if (vh.status.getText().equals("D")) {//driving truck clock
				vh.statusLower.setVisibility(View.VISIBLE);
				vh.imgStatus.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_truck_with_clock));
				vh.statusLower.setText(activity.getResources().getString(R.string.driving));
			}
			else if (vh.status.getText().equals("P")) {//PAUSED
				vh.statusLower.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_media_pause));
				vh.statusLower.setText(activity.getResources().getString(R.string.paused));
			}
			else if (vh.status.getText().equals("I")) {//doc puzzle
				vh.statusLower.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setVisibility(View.VISIBLE);
				vh.imgStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_document_puzzle));
				vh.statusLower.setText(activity.getResources().getString(R.string.incomplete));
			}
			else if (vh.status.getText().equals("C")) {//checkmark
				vh.statusLower.setVisibility(View.VISIBLE);//show it
				vh.imgStatus.setVisibility(View.VISIBLE);
				vh.imgStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_checkmark));
				vh.statusLower.setText(activity.getResources().getString(R.string.complete));
			}
			else {

				vh.imgStatus.setVisibility(View.INVISIBLE);
				vh.statusLower.setVisibility(View.INVISIBLE);
				vh.imgStatus.setImageDrawable(null);
				vh.statusLower.setText(null);
			}//if (TC, D, etc.)
		} catch (Exception e) {
			e.printStackTrace();
		}

	}//private void SetStatusBlock

	/**
	 * For admin rows, display6 shows the title in large text. The icon is chosen by exact text
	 * match against the lunch resource string, "Shop Time" or "Travel Time", which must match the
	 * text buildWOArray passes. For other rows the display lines are filled from woItems according
	 * to Globals.gbDoNotShowAddressOnWOList.
	 */
	private void setDisplay(ViewHolder vh, boolean bisAdminTimes, boolean bShowAddressBlock, int position) {

		try {
			if (bisAdminTimes) {
				vh.display6.setVisibility(View.VISIBLE);
				vh.display6.setText(woItems.get(position).get(iWOListTitleCol));
				vh.display6.setGravity(Gravity.CENTER_VERTICAL);
				vh.display6.setSingleLine(false);
				vh.display6.setTextAppearance(activity, android.R.style.TextAppearance_Large);

				if (vh.display6.getText().toString().equals(activity.getString(R.string.lunch))) {
					vh.imgShopLunchTravel.setVisibility(View.VISIBLE);
					vh.imgShopLunchTravel.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fork_spoon));
				}
				else if (vh.display6.getText().toString().equals("Shop Time")) {
					vh.imgShopLunchTravel.setVisibility(View.VISIBLE);
					vh.imgShopLunchTravel.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_building));
				}
				else if (vh.display6.getText().toString().equals("Travel Time")) {
					vh.imgShopLunchTravel.setVisibility(View.VISIBLE);
					vh.imgShopLunchTravel.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_truck));
				}
				else {
					vh.imgShopLunchTravel.setVisibility(View.GONE);
				}//if
			}
			else {//not an admin type being loaded
				if (!Globals.gbDoNotShowAddressOnWOList) {
					vh.display1.setText(woItems.get(position).get(iNameCol));
					vh.display2.setText(woItems.get(position).get(iStreetCol));
					vh.display3.setText(woItems.get(position).get(iCityStateZipCol));

					vh.display1.setVisibility(View.VISIBLE);
					vh.display2.setVisibility(View.VISIBLE);
					vh.display3.setVisibility(View.VISIBLE);
					vh.divider.setVisibility(View.VISIBLE);


					//a comma delimited title with more than two parts is split over three lines
					if (woItems.get(position).get(iWOListTitleCol).contains(",")) {

						String[] splitDisplay = woItems.get(position).get(iWOListTitleCol).split(",");

						if (splitDisplay.length > 2) {
							vh.display4.setVisibility(View.VISIBLE);
							vh.display5.setVisibility(View.VISIBLE);
							vh.display6.setVisibility(View.VISIBLE);

							vh.display4.setText(splitDisplay[0]);
							vh.display5.setText(splitDisplay[1]);
							vh.display6.setSingleLine(true);
							vh.display6.setText(splitDisplay[2]);
							vh.display4.setTextAppearance(activity, android.R.style.TextAppearance_Small);
							vh.display5.setTextAppearance(activity, android.R.style.TextAppearance_Small);
							vh.display6.setTextAppearance(activity, android.R.style.TextAppearance_Small);
						}
						else {//if (splitDisplay.length > 2

							vh.display6.setVisibility(View.VISIBLE);
							vh.display6.setText(woItems.get(position).get(iWOListTitleCol));
							vh.display6.setTextAppearance(activity, android.R.style.TextAppearance_Small);
							vh.display6.setGravity(Gravity.CENTER_VERTICAL);
							vh.display6.setSingleLine(false);
						}//if (splitDisplay.length > 2
					}
					else {//if display title.contains(",")


						vh.display6.setVisibility(View.VISIBLE);
						vh.display6.setText(woItems.get(position).get(iWOListTitleCol));
						vh.display6.setGravity(Gravity.CENTER_VERTICAL);
						vh.display6.setSingleLine(false);
						vh.display6.setTextAppearance(activity, android.R.style.TextAppearance_Small);
					}//if display title.contains(",")
				}
				else {//if (!Globals.gbDoNotShowAddressOnWOList)


					vh.display6.setVisibility(View.VISIBLE);
					vh.display6.setText(woItems.get(position).get(iWOListTitleCol));
					vh.display6.setGravity(Gravity.CENTER_VERTICAL);
					vh.display6.setSingleLine(false);
					vh.display6.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
				}//if (!Globals.gbDoNotShowAddressOnWOList)

				// The AM/PM label and the priority image are only turned on when their columns are
				// non-empty.
				if (!Globals.isNullOrEmpty(woItems.get(position).get(iAMPMCol))) {
					vh.txtAmPm.setVisibility(View.VISIBLE);
					vh.txtAmPm.setText(woItems.get(position).get(iAMPMCol));
				}

				if (!Globals.isNullOrEmpty(woItems.get(position).get(iPriorityCol))) {
					vh.imgPriority.setVisibility(View.VISIBLE);
				}
			}// if (bisAdminTimes)
		} catch (Exception e) {
			e.printStackTrace();
		}
	}//private void setDisplay

	/**
	 * Hides the display lines, divider, priority image and admin icon, and clears the text. Status
	 * images are left to SetStatusBlock, while text colour and row background are set again by
	 * getView.
	 */
	private void CleanUpScreen(ViewHolder vh) {
		//get rid of old text and background drawables
		try {
			vh.layoutLeft.setBackgroundDrawable(null);
			vh.imgShopLunchTravel.setBackgroundDrawable(null);
			vh.imgShopLunchTravel.setVisibility(View.GONE);
			vh.display1.setVisibility(View.GONE);
			vh.display2.setVisibility(View.GONE);
			vh.display3.setVisibility(View.GONE);
			vh.display4.setVisibility(View.GONE);
			vh.display5.setVisibility(View.GONE);
			vh.display6.setVisibility(View.GONE);
			vh.divider.setVisibility(View.GONE);
			vh.imgPriority.setVisibility(View.GONE);

			vh.display1.setText(null);
			vh.display2.setText(null);
			vh.display3.setText(null);
			vh.display4.setText(null);
			vh.display5.setText(null);
			vh.display6.setText(null);
			vh.time.setText(null);
			vh.txtAmPm.setText(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}//private void CleanUpScreen

	/**
	 * Only the six display lines change colour; status, time and AM/PM keep the colours from the
	 * layout.
	 */
	private void updateTextColor(ViewHolder vh, int TextColor) {

		try {
			vh.display1.setTextColor(TextColor);
			vh.display2.setTextColor(TextColor);
			vh.display3.setTextColor(TextColor);
			vh.display4.setTextColor(TextColor);
			vh.display5.setTextColor(TextColor);
			vh.display6.setTextColor(TextColor);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}//updateTextColor

	public String getWorkOrder(int position) {
		return woItems.get(position).get(iWOCol);
	}//getWorkOrder


	/**
	 * The query runs again on the calling thread before observers are told, using the date kept
	 * from the constructor or from the last build's default.
	 */
	@Override
	public void notifyDataSetChanged() {
		buildWOArray(); //get new WO list data from sql and package it in a list
		super.notifyDataSetChanged();
	}//notifyDataSetChanged


	/**
	 * Scales each channel to 65% and truncates, so (100,200,40) becomes (65,130,26). Pure black
	 * becomes (24,24,24) instead, so admin rows still show a gradient. On an exception it returns
	 * -1, which as an ARGB int is opaque white.
	 */
	public int scaleColorDown(int red, int green, int blue) {

		double rDown = 0d;
		double gDown = 0d;
		double bDown = 0d;
		try {

			//scale down color
			rDown = red * .65d;
			gDown = green * .65d;
			bDown = blue * .65d;

			if (red == 0 && green == 0 && blue == 0) {//black, as used for admin rows
				rDown = 24;
				gDown = 24;
				bDown = 24;
			}
			else {
				if (rDown < 0) {rDown = 0;}
				if (gDown < 0) {gDown = 0;}
				if (bDown < 0) {bDown = 0;}
			}

			return Color.rgb((int) rDown, (int) gDown, (int) bDown);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return -1;
	}//public scaleColorDown

	/**
	 * Sets a gradient with 5-pixel corners whose size is half the view's current width and height.
	 */
	public void setGradientColors(View view, int bottomColor, int topColor) {

		try {

			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {bottomColor, topColor});//RGB
			gradient.setShape(GradientDrawable.RECTANGLE);
			gradient.setCornerRadius(5.0f);
			gradient.setSize(view.getWidth()/2, view.getHeight()/2);

			view.setBackgroundDrawable(gradient);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}//setGradientColors



	//ViewHolder for recycling lists
	private class ViewHolder {

		/**
		 * Holds view references looked up once per inflated view and reused through the tag.
		 * hexColor and red, green and blue are overwritten for each non-admin row in getView.
		 */
		int iPosition;
		String  hexColor;
		int red, green, blue;
				
		ImageView imgPriority, imgStatus, imgShopLunchTravel;
		TextView  status, statusLower;
		TextView time, txtAmPm;
		TextView display1, display2, display3, display4, display5, display6;
		RelativeLayout layoutLeft;
		View divider;

	}//class ViewHolder

}//class
