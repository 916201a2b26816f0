/*
 * Describes an action by int resource ids and converts it to and from a "name;image;action"
 * string, e.g. name 12, image 7, action 12 gives "12;7;12".
 */
package com.pelmedex.adapters;

public class ActionListItem {

	private int mName = -1;
	private int mImage = -1;
	private int mAction = -1;

	public ActionListItem() {
	}

	public ActionListItem(int nameID, int imageID) {
		mName = nameID;
		// The action id starts out equal to the name id.
		mAction = mName;
		mImage = imageID;
	}

	public int getName() {
		return mName;
	}

	public void setName(int mName) {
		this.mName = mName;
	}

	public int getImage() {
		return mImage;
	}

	public void setImage(int mImage) {
		this.mImage = mImage;
	}

	public int getAction() {
		return mAction;
	}

	public void setAction(int mAction) {
		this.mAction = mAction;
	}
	
	public String toDataString() {
		return "" + mName + ";" + mImage +";" + mAction;
	}
	
	static public ActionListItem fromDataString(String in) {
		// Input needs two ';' separators and numeric fields; otherwise substring or parseInt
		// throws.
		int colPos = in.indexOf(';');
		int name = Integer.parseInt(in.substring(0, colPos));
		String leftStr = in.substring(colPos  + 1);
		colPos = leftStr.indexOf(';');
		int img = Integer.parseInt(leftStr.substring(0, colPos));
		int action = Integer.parseInt(leftStr.substring(colPos + 1));
		ActionListItem outItem = new ActionListItem();
		outItem.setAction(action);
		outItem.setImage(img);
		outItem.setName(name);
		return outItem;
	}

}
