/*
 * Backs the parts browser list: each row is a map with "id", "type" and an optional "desc".
 * getView inflates the row layout only for new views, caches its children in a ViewHolder attached
 * as the tag, and then shows a folder icon with the ID for "C" rows, or a part icon with the
 * description (and the ID when Globals.gbPartOpt is set) for "P" rows. getItem and getType let
 * click handlers read a row's id and type by position.
 */
package com.telvodor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PartsCategoryAdapter extends BaseAdapter {

	private final LayoutInflater			mInflater;
	/**
	 * Held by reference as passed in; the adapter never changes it.
	 */
	private final ArrayList<HashMap<String, String>>				mItemList;
	private Bitmap							mImage;
	private final Context 					context;

	static class ViewHolder {
		int		iPosition;
		ImageView image;
		TextView	tvID;
		TextView	tvDescription;
	}

	public PartsCategoryAdapter(final Context context, ArrayList<HashMap<String, String>> itemList, final boolean bIsPart) {
		this.context = context;
		mItemList = itemList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return mItemList.size();
	}

	public String getItem(int position) {
		// String.valueOf turns a missing id into the text "null" instead of returning null.
		return String.valueOf(mItemList.get(position).get("id"));
	}
	
	public long getItemId(int position) {
		// Every row reports id 0; callers identify rows by position instead.
		return 0;
	}
	public String getType(int position) {
		return String.valueOf(mItemList.get(position).get("type"));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows reuse the holder stored in their tag, which avoids repeating the view
		// lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.parts_category_listview, parent, false);
			holder = new ViewHolder();
			holder.image = ((ImageView) convertView.findViewById(R.id.PartsCategoryListView_Image));
			holder.tvID = (TextView) convertView.findViewById(R.id.PartsCategoryListView_ID);
			holder.tvDescription = ((TextView) convertView.findViewById(R.id.PartsCategoryListView_Description));
			holder.iPosition = -1;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final HashMap<String, String> itemMap = mItemList.get(position);

		// add the images to the ImageView
		if (itemMap.get("type").equals("C")) {
			// The bitmap is decoded each time a row is bound; the field holds only the latest one.
			mImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.product_folder);
		} else {
			mImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.product);
		}
		holder.image.setImageBitmap(mImage);

		// Set the Parts Category Text
		holder.tvID.setText(itemMap.get("id"));
		// A type other than "C" or "P" leaves visibility as the recycled view last had it.
		if (itemMap.get("type").equals("C")) {
			holder.tvID.setVisibility(View.VISIBLE);
			holder.tvDescription.setVisibility(View.GONE);
		} else if (itemMap.get("type").equals("P")) {
			// gbPartOpt decides whether part ids are shown; the ID text is set either way.
			if (Globals.gbPartOpt) {
				holder.tvID.setVisibility(View.VISIBLE);
			} else {
				holder.tvID.setVisibility(View.GONE);
			}
			holder.tvDescription.setVisibility(View.VISIBLE);
			holder.tvDescription.setText(itemMap.get("desc"));
		}

		return convertView;
	}

}
