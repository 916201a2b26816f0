package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the QuickAction library's menu entry: an action id, a title and an optional icon.
 * Written for this project from its callers (BaseForm.makeItem); see README.md.
 */
public class ActionItem {
	int mActionId;
	String mTitle;
	Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}
}
