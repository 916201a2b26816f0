/*
 * Binds ListItem objects to list_item rows: main text, an optional second line, an icon and a
 * trailing icon, with the item stored as the row tag. For items flagged for thumbnails, the icon
 * comes from the image file named by mObject: its EXIF thumbnail if the file has one, or else the
 * file decoded at a reduced size.
 */
package com.pelmedex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanix.s3.R;

import java.util.ArrayList;

public class BaseListAdapter extends ArrayAdapter<ListItem> {

	protected LayoutInflater mInflater;

	public BaseListAdapter(Context context, ListItem[] objects) {
		super(context,R.layout.list_item, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public BaseListAdapter(Context context, ArrayList<ListItem> objects)
	{
		super(context,R.layout.list_item, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if(convertView == null) {
			row = mInflater.inflate(R.layout.list_item, parent, false);
		} else {
			row=convertView;
			((ImageView)row.findViewById(R.id.icon)).setImageDrawable(null);
		}

		ListItem item = getItem(position);

		Drawable iconDrawable=null;
		iconDrawable=item.mIcon;
		// A found thumbnail sets mIconID to -1 on the item itself, so the drawable wins in this
		// and later binds. If no thumbnail is found, iconDrawable becomes null, so only a resource
		// icon can show.
		if (item.mHaveThumbnials && item.mObject!=null) {
			iconDrawable =getThumNail(item.mObject.toString());
			if (iconDrawable!=null)
				item.mIconID=-1;
		}

		// A resource id takes priority over a drawable; -1 means no resource.
		if (item.mIconID != -1) {
			((ImageView)row.findViewById(R.id.icon)).setImageResource(item.mIconID);
		} else if (iconDrawable!=null){
			((ImageView)row.findViewById(R.id.icon)).setImageDrawable(iconDrawable);
		} else {
			((ImageView)row.findViewById(R.id.icon)).setImageDrawable(null);
		}

		((TextView)row.findViewById(R.id.main_row)).setText(item.mMainTxt);
		// A null or empty second text hides the line, so the row shows only the main text.
		if (item.mSecondTxt == null || item.mSecondTxt.length()==0) {
			row.findViewById(R.id.secon_row).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.secon_row).setVisibility(View.VISIBLE);
			((TextView)row.findViewById(R.id.secon_row)).setText(item.mSecondTxt);
		}

		if (item.mMoreIconID != -1) {
			((ImageView)row.findViewById(R.id.icon_more)).setImageResource(item.mMoreIconID);
		} else {
			((ImageView)row.findViewById(R.id.icon_more)).setImageDrawable(null);
		}

		// The tag lets click handlers get the ListItem back from the row.
		row.setTag(item);

		return row;
	}

	/**
	 * Returns null on any exception, e.g. a file that cannot be read, so getView falls back to the
	 * resource icon or none.
	 */
	BitmapDrawable getThumNail(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			if (exif.hasThumbnail()) {
				byte[] imageBytes=exif.getThumbnail();
				Bitmap bitmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				return new BitmapDrawable(bitmp);
			} else {
				// sample the image down to roughly 48 px
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This first decode only fills outWidth and outHeight without loading pixels.
				opts.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(path, opts);
				// For 4000 by 3000 pixels, height is ceil(62.5) = 63 and width is ceil(83.3) = 84,
				// so inSampleSize takes the larger value, 84. If both are 1 or less, the image
				// already fits and is decoded at full size.
				int height=(int) Math.ceil(opts.outHeight/48f);
				int width=(int) Math.ceil(opts.outWidth/48f);
				if (height>1 || width>1) {
					if (height>width) {
						opts.inSampleSize=height;
					} else {
						opts.inSampleSize=width;
					}
				}
				opts.inJustDecodeBounds=false;
				Bitmap bitmap=BitmapFactory.decodeFile(path, opts);
				return bitmap==null ? null : new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
