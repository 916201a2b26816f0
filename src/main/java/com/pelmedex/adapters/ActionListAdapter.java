/*
 * Binds a fixed array of ActionListItem to rows of the list_item layout, showing each item's
 * string resource as the main text and its drawable resource as the icon.
 */
package com.pelmedex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanix.s3.R;

public class ActionListAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected ActionListItem[] mItems;

	public ActionListAdapter(Context context, ActionListItem[] items)
	{
		mItems = items;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mItems.length;
	}

	public ActionListItem getItem(int position) {
		return mItems[position];
	}

	public long getItemId(int position) {
		// Position doubles as the id, so ids are stable only while the array is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if(convertView==null) {
			row = mInflater.inflate(R.layout.list_item, parent, false);
		} else {
			row=convertView;
			((ImageView)row.findViewById(R.id.icon)).setImageDrawable(null);
		}

		// An image id of -1, the ActionListItem default, means the row gets no icon.
		if (mItems[position].getImage()!=-1) {
			((ImageView)row.findViewById(R.id.icon)).setImageResource(mItems[position].getImage());
		} else {
			((ImageView)row.findViewById(R.id.icon)).setImageDrawable(null);
		}

		((TextView)row.findViewById(R.id.main_row)).setText(mItems[position].getName());
		
		// Action rows are always one line; the second text line is hidden every time, including on
		// recycled rows that may have shown it before.
		row.findViewById(R.id.secon_row).setVisibility(View.GONE);

		return row;
	}
}
