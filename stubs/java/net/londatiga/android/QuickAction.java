package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the QuickAction popup-menu library, written for this project from its callers
 * (BaseForm.addMenuItems and showActionDialog); see README.md. It shows the added items, icon and
 * title, in a popup at the anchor view. A tap on one reports its position and action id to the
 * listener and closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	Context mContext;
	ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	OnActionItemClickListener mListener;
	PopupWindow mWindow;

	public QuickAction(Context context) {
		mContext = context;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		final float density = mContext.getResources().getDisplayMetrics().density;
		final int iconSize = (int) (32 * density);
		final int padding = (int) (8 * density);
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < mItems.size(); i++) {
			final ActionItem item = mItems.get(i);
			final int pos = i;
			TextView row = new TextView(mContext);
			row.setText(item.mTitle);
			row.setTextColor(Color.BLACK);
			row.setTextSize(16);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding * 3, padding);
			if (item.mIcon != null) {
				item.mIcon.setBounds(0, 0, iconSize, iconSize);
				row.setCompoundDrawables(item.mIcon, null, null, null);
				row.setCompoundDrawablePadding(padding);
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWindow.dismiss();
					if (mListener != null)
						mListener.onItemClick(QuickAction.this, pos, item.mActionId);
				}
			});
			list.addView(row);
		}
		ScrollView content = new ScrollView(mContext);
		content.addView(list);
		mWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
		mWindow.showAsDropDown(anchor);
	}
}
