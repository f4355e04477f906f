/*
 * Binds each employee row of a cursor to a crew list row, showing the employee's ID, description,
 * a status letter and an "into" label worked out from CrewTime queries, and sets whether the row
 * view is focusable. The constructor stores the cursor, the work order, the service ID and a
 * category description, and getView reads all of them. For each row, getView moves the shared
 * cursor to that position and runs several count or select queries through Globals.
 * notifyDataSetChanged requeries the cursor first, so getCount and getView see the new data when
 * the list redraws.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class CrewAdapter extends BaseAdapter
{
	private final Context mContext;
	private final Cursor mCursor;
	/**
	 * A work order of "0" means the crew is not on a work order (see the branch at 81). sServiceID
	 * is matched against CrewTime admin_type and category. workCatDesc selects the timing-out
	 * focus rule.
	 */
	private final String sServiceID, sWorkOrder, workCatDesc;
	private final LayoutInflater mInflater;
	/**
	 * Label compared with workCatDesc to decide whether the list is being used to time employees
	 * out.
	 */
	private final String TIME_OUT = "Time Out"; 
	
	/**
	 * The cursor must have "employee_id" and "employee_description" columns, because getView reads
	 * both by name. The context is used for the inflater, the resources and every Globals query.
	 */
	public CrewAdapter(Context aContext, Cursor c, String aWorkOrder, String aServiceID, String workCatDesc)
	{
		mContext = aContext;
		mCursor = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sWorkOrder = aWorkOrder;
		sServiceID = aServiceID;
		this.workCatDesc = workCatDesc;
	}
	
	@Override
	public int getCount() 
	{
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
		
		// Inflates the row only once and caches its child views in the tag. Recycled views reuse
		// the holder instead of calling findViewById again.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.crew_listview_items, parent, false);
			holder = new ViewHolder();
			holder.id = (TextView)convertView.findViewById(R.id.Crew_ID);
			holder.description = (TextView)convertView.findViewById(R.id.Crew_Description);
			holder.status = (TextView)convertView.findViewById(R.id.Crew_Status);
			holder.into = (TextView)convertView.findViewById(R.id.Crew_Into);
			holder.checkbox = (UncheckableCheckBox)convertView.findViewById(R.id.Crew_CheckBox);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();

		// The cursor is shared by every row, so it must be moved before any read. Both employee_id
		// here and employee_description at 181 depend on this position.
		mCursor.moveToPosition(position);
		
		final String sEmpID = mCursor.getString(mCursor.getColumnIndex("employee_id"));
		StringBuilder sSQL = new StringBuilder("SELECT COUNT(*) FROM Employees WHERE ");
		sSQL.append("employee_id").append(" = ").append(Globals.addQuotes(sEmpID));
		
		String sTemp = "";
		String sCat = "";
				
		// If no Employees row matches, status and "into" stay as empty strings.
		if (Globals.getSingleValueLong(mContext, sSQL.toString()) > 0) // this should pretty much always be true!
		{
			final Resources res = mContext.getResources();
			
			// The first branch runs only when the work order is "0" and the service ID is not the
			// shop-time string. A real work order, or shop time, goes to the category lookup at
			// 144.
			if ((sWorkOrder.equals("0")) && (!sServiceID.equals(res.getString(R.string.shopTime))))
			{	// not on a Work Order, so get the time in info for this employee
				sSQL = new StringBuilder("SELECT COUNT(*) FROM ");
				sSQL.append("CrewTime").append(" WHERE ").append("crew_id").append(" = ");
				sSQL.append(Globals.addQuotes(sEmpID));
				sSQL.append(" AND ").append("wo_id").append(" = ").append(Globals.addQuotes(sWorkOrder));
				sSQL.append(" AND ").append("admin_type").append(" = ").append(Globals.addQuotes(sServiceID)).append(";");
				
				final long lTemp = Globals.getSingleValueLong(mContext, sSQL.toString());
				if (lTemp > 0) // this employee is already timed in to this crew
				{
					sTemp = "I";
					sSQL = new StringBuilder("SELECT ").append("category").append(" FROM ");
					sSQL.append("CrewTime").append(" WHERE ").append("crew_id").append(" = ");
					sSQL.append(Globals.addQuotes(sEmpID));
					sSQL.append(" AND ").append("wo_id").append(" = ");
					sSQL.append(Globals.addQuotes(sWorkOrder));
					sSQL.append(" AND ").append("admin_type").append(" = ").append(Globals.addQuotes(sServiceID));

					final String crewTimeCategory = Globals.getSingleValueString(sSQL.toString());
					if (!Globals.isNullOrEmpty(crewTimeCategory))
					{
						sTemp = "I";
						// A category that equals the service ID after trimming shows as "Timed
						// In". For example, with service "X", a category of "X " becomes "Timed
						// In", while any other category is shown as it is stored.
						if (crewTimeCategory.trim().equals(sServiceID))
							sCat = "Timed In";
						else
							sCat = crewTimeCategory;
					}
					else // employee is timed in, but category is empty
					{
						// Counts unpaused CrewTime rows for this employee on any work order.
						// COLLATE NOCASE makes the crew_id match ignore case.
						sSQL = new StringBuilder("SELECT COUNT(*) FROM ");
						sSQL.append("CrewTime").append(" WHERE ").append("pause_flag").append(" = 'N' AND ");
						sSQL.append("crew_id").append(" = ").append(Globals.addQuotes(sEmpID));
						sSQL.append(" COLLATE NOCASE;");
						
						if (Globals.getSingleValueLong(mContext, sSQL.toString()) > 0)
							sCat = "Another WO";
					}
				}
				else // employee could be timed out or timed in to another Work Order
				{
					// Nothing is recorded for this service, so the code looks for any unpaused
					// row. If one exists, the status is "I" and the label is that row's
					// admin_type. Otherwise both stay empty, which means timed out.
					sSQL = new StringBuilder("SELECT COUNT(*) FROM ");
					sSQL.append("CrewTime").append(" WHERE ");
					sSQL.append("pause_flag").append(" = 'N' AND ");
					sSQL.append("crew_id").append(" = ");
					sSQL.append(Globals.addQuotes(sEmpID));
					sSQL.append(" COLLATE NOCASE;");
					
					if (Globals.getSingleValueLong(mContext, sSQL.toString()) > 0) // another WO is timed in
					{
						sSQL = new StringBuilder("SELECT ").append("admin_type").append(" FROM ");
						sSQL.append("CrewTime").append(" WHERE ").append("pause_flag").append(" = 'N' AND ");
						sSQL.append("crew_id").append(" = ");
						sSQL.append(Globals.addQuotes(sEmpID));
					
						final String sAdminType = Globals.getSingleValueString(sSQL.toString());
						sTemp = "I";
						sCat = sAdminType;
					}
				}
			}
			else // working on a Work Order, so look up the category this employee is timed in to
			{
				sSQL = new StringBuilder("SELECT ").append("category").append(" FROM ");
				sSQL.append("CrewTime").append(" WHERE ").append("crew_id").append(" = ");
				sSQL.append(Globals.addQuotes(sEmpID));
				sSQL.append(" AND ").append("wo_id").append(" = ").append(Globals.addQuotes(sWorkOrder));
				
				final String crewTimeCategory = Globals.getSingleValueString(sSQL.toString());
				
				if (!Globals.isNullOrEmpty(crewTimeCategory))
				{
					sTemp = "I";
					// Codes map to labels: "997x" becomes Driving and "998x" becomes Timed In. A
					// numeric code such as "12" is looked up as the workcat description for
					// category_id 12. Anything else is shown unchanged.
					if (crewTimeCategory.trim().equals("997x")) // Driving category
						sCat = "Driving";
					else if (crewTimeCategory.trim().equals("998x"))
						sCat = "Timed In";
					else if (Globals.isNumeric(crewTimeCategory))
					{
						sSQL = new StringBuilder("SELECT ").append("category_description").append(" FROM ");
						sSQL.append("workcat").append(" WHERE ").append("category_id").append(" = ").append(crewTimeCategory).append(';');
						sCat = Globals.getSingleValueString(sSQL.toString());
					}
					else
						sCat = crewTimeCategory;
				}
				else // no category for this Work Order, check whether timed in elsewhere
				{
					// The status stays empty here. The label becomes "Another WO" only when an
					// unpaused row exists.
					sSQL = new StringBuilder("SELECT COUNT(*) FROM ");
					sSQL.append("CrewTime").append(" WHERE ").append("pause_flag").append(" = 'N' AND ");
					sSQL.append("crew_id").append(" = ").append(Globals.addQuotes(sEmpID));
					sSQL.append(" COLLATE NOCASE;");
					
					if (Globals.getSingleValueLong(mContext, sSQL.toString()) > 0)
						sCat = "Another WO";
				}
			}
		}

		holder.id.setText(sEmpID);
		holder.description.setText(mCursor.getString(mCursor.getColumnIndex("employee_description")));
		// The leading tab indents the line. The status is either "I" or empty after the label.
		holder.status.setText("\t" + mContext.getString(R.string.status) + ": " + sTemp);
		holder.into.setText("\t" + mContext.getString(R.string.into) + ": " + sCat);
		
		// This employee's admin type on the current work order, used by the focus rules below.
		sSQL = new StringBuilder("SELECT ").append("admin_type").append(" FROM ");
		sSQL.append("CrewTime").append(" WHERE ").append("wo_id").append(" = ");
		sSQL.append(Globals.addQuotes(sWorkOrder));
		sSQL.append(" AND ").append("crew_id").append(" = ").append(Globals.addQuotes(sEmpID));
		
		final String sAdminType = Globals.getSingleValueString(sSQL.toString());
		
		// When gsOneTimeIn is "N", every row is non-focusable, whatever its time state.
		if (Globals.gsOneTimeIn.equals("N"))
			convertView.setFocusable(false);
		else if (workCatDesc.equals(TIME_OUT)) // this is for timing out
		{
			// While timing out, a row is focusable when the employee has no admin type on this
			// work order, or one that differs from the service ID.
			if (Globals.isNullOrEmpty(sAdminType) || (!sAdminType.equals(sServiceID)))
				convertView.setFocusable(true);
			else
				convertView.setFocusable(false);
		}
		else // check whether the employee is timed in to another WO
		{
			sSQL = new StringBuilder("SELECT COUNT(*) FROM ");
			sSQL.append("CrewTime").append(" WHERE ").append("pause_flag").append(" = 'N' AND ");
			sSQL.append("crew_id").append(" = ").append(Globals.addQuotes(sEmpID));
			sSQL.append(" AND ").append("wo_id").append(" <> ").append(Globals.addQuotes(sWorkOrder));
			sSQL.append(" COLLATE NOCASE;");
			
			// A row is focusable if any of these hold: an unpaused row exists on another work
			// order; the crew is on work order "0" with a non-empty admin type that differs from
			// the service ID; or the label is "Timed In". For example, work order "0" with admin
			// type "A" and service "B" makes the row focusable.
			if ((Globals.getSingleValueLong(mContext, sSQL.toString()) <= 0) && 
				(!((sWorkOrder.equals("0")) && (!(Globals.isNullOrEmpty(sAdminType)) && (!sAdminType.equals(sServiceID))))) &&
				(!sCat.equals("Timed In")))
				convertView.setFocusable(false);
			else
				convertView.setFocusable(true);
		}
				        		
		return convertView;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The requery must come before super, so that the redraw reads the refreshed row count and
		// values.
		mCursor.requery();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Caches the child views of an inflated row so recycled views skip the lookups.
	 */
	static class ViewHolder
	{
		TextView id;
		TextView description;
		TextView status;
		TextView into;
		UncheckableCheckBox checkbox;
	}
}
