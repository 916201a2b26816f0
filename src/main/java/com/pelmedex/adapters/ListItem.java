/*
 * Plain data for one BaseListAdapter row: two texts, an icon as resource id or drawable, a
 * trailing icon and an attached object.
 */
package com.pelmedex.adapters;

import android.graphics.drawable.Drawable;

public class ListItem {
	
	public Drawable mIcon=null;	
	public CharSequence mMainTxt=null;
	public CharSequence mSecondTxt=null;
	public int mIconID=-1;
	public int mMoreIconID=-1;
	public Object mObject=null;
	/**
	 * When set, the string form of mObject is used as an image path for a thumbnail.
	 */
	public boolean mHaveThumbnials;
	
	public ListItem(String txt, int imageID) {
		mIconID = imageID;
		mMainTxt = txt;
	}
	
	public ListItem(String txt, Drawable iconDraw) {
		mIconID = -1;
		mMainTxt = txt;
		mIcon = iconDraw;
	}
	
	public ListItem(String txt, Drawable iconDraw, int imageID) {
		mIconID = imageID;
		mMainTxt = txt;
		mIcon = iconDraw;
	}
	
	public void setMoreIconID(int moreImageID) {
		mMoreIconID = moreImageID;
	}

}
