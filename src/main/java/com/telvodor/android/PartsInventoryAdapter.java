/*
 * Binds invList rows to list items with an image, a part number, a description and an editable
 * quantity. Each row's EditText writes every change back into that row's map under "quantity", so
 * getItemQuantity returns what the user typed. Recycled views are reused through a ViewHolder
 * stored in the view tag, and the old watcher is detached before the new text is set.
 */
package com.telvodor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PartsInventoryAdapter extends BaseAdapter {
    /**
     * Held by reference, so writes from the watchers are visible to the caller's list.
     */
    private final ArrayList<HashMap<String,String>> mItemList;
    private final Context context;
    private final LayoutInflater mInflater;
    private Bitmap mImage;

    public PartsInventoryAdapter(Context aContext, ArrayList<HashMap<String,String>> aItemList, boolean bIsPart) {
        this.context = aContext;
        mItemList = aItemList;
        mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mItemList.size();
    }

    public String getItem(int i) {
        return String.valueOf(mItemList.get(i).get("id"));
    }

    public String getItemQuantity(int i)
    {
        // String.valueOf turns a missing key into the text "null" rather than returning null.
        return String.valueOf(mItemList.get(i).get("quantity"));
    }

    public String getItemPartNumber(int i)
    {
        return String.valueOf(mItemList.get(i).get("partNumber"));
    }

    public String getItemPartDescription(int i)
    {
        return String.valueOf(mItemList.get(i).get("desc"));
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View aView, ViewGroup parent) {

    	ViewHolder VH = null;

        // A view is inflated only when no recycled view is offered; otherwise its holder is read
        // back from the tag.
        if (aView == null) {
            aView = mInflater.inflate(R.layout.parts_inventory_listview, parent, false);

            VH = new ViewHolder();
            VH.image = (ImageView) aView.findViewById(R.id.PartsInventoryListView_Image);
            VH.tvID = (TextView) aView.findViewById(R.id.PartsInventoryListView_ID);
            VH.tvDescription = (TextView) aView.findViewById(R.id.PartsInventoryListView_Description);
            VH.etQuantity = (EditText) aView.findViewById(R.id.PartsInventoryListView_Quantity);
            VH.iPosition = -1;

            // Memorize the holder
            aView.setTag(VH);
        } else {
            // Use the memory saved in the holder
            VH = (ViewHolder) aView.getTag();
        }

        HashMap<String,String> itemMap;
        itemMap = mItemList.get(i);

        // Default image
        mImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.product);
        // Set the bitmap into the ImageView
        VH.image.setImageBitmap(mImage);
        
       	// SET CONTENT
        VH.tvID.setText(itemMap.get("partNumber"));

        // A global switch decides whether the part number shows; GONE also removes the space it
        // takes.
        if (Globals.gbPartOpt) {
            VH.tvID.setVisibility(View.VISIBLE);
        } else {
            VH.tvID.setVisibility(View.GONE);
        }
        VH.tvDescription.setVisibility(View.VISIBLE);
        VH.tvDescription.setText(itemMap.get("desc"));

        // a recycled view still carries the watcher of its previous item
        if (VH.quantityWatcher != null) {
            VH.etQuantity.removeTextChangedListener(VH.quantityWatcher);
        }
        VH.etQuantity.setText(itemMap.get("quantity"));

        // Apply changes on the fly
        VH.quantityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writes into the map captured for this position, keeping the list in step with
                // every keystroke.
                itemMap.put("quantity", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        VH.etQuantity.addTextChangedListener(VH.quantityWatcher);

        return aView;
    }

    // Static view holder (without ButterKnife)
    static class ViewHolder {
        ImageView image;
        TextView tvID;
        TextView tvDescription;
        EditText etQuantity;
        /**
         * Kept so the next bind of this recycled view can detach it.
         */
        TextWatcher quantityWatcher;
        int iPosition;
    }
}
