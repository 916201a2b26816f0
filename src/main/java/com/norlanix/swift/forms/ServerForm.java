/*
 * Menu screen for one server, decoded from the GENERIC_DATA_TAG data string. It offers two
 * entries, files on the server and files on the device, and opens BucketsForm or LocalFilesBrowser
 * with the server's data. An entry is told apart by its icon ID rather than its position.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlanix.s3.R;
import com.norlanix.swift.S3ServerData;
import com.pelmedex.adapters.BaseListAdapter;
import com.pelmedex.adapters.ListItem;

public class ServerForm extends BaseForm implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	S3ServerData mSwiftSrvData;
	ListItem mSelectedItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addInContainer(R.layout.base_list_view);
		setList();
		
	}

	/**
	 * Returns null if building the items throws, for example when a string lookup fails.
	 */
	ListItem[]  getItems() {
		try {
			ListItem[] arr = {
					new ListItem(getString(R.string.FilesOnServer), R.drawable.ic_list_cloud_files),
					new ListItem(getString(R.string.FilesOnDevice), R.drawable.ic_list_local_files)
			};
			
			return arr;
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		
		ListItem li = (ListItem) parent.getItemAtPosition(pos);
		int iconID = li.mIconID;
		// Because the choice is keyed on the icon, reordering the entries in getItems does not
		// change which screen opens.
		switch (iconID) {
		case R.drawable.ic_list_cloud_files:
			showServerFiles();
			break;
		case R.drawable.ic_list_local_files:
			showLocalFiles();
			break;
		default:
			break;
		}
	}

	void setList() {
		try {
			
			String srvAsrg = getIntent().getStringExtra("GENERIC_DATA_TAG");
			
			// If the data string cannot be decoded, this throws: the error is shown, the list gets
			// no adapter, and the title is not set.
			mSwiftSrvData = S3ServerData.getFromDataString(srvAsrg);
			
			ListView listView = (ListView)findViewById(R.id.listView);

			BaseListAdapter adapter = new BaseListAdapter(this, getItems() );

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			setPageTitle(mSwiftSrvData.getName());
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}
	
	void showServerFiles()  {
		try {
			Intent in = new Intent(this, BucketsForm.class);
			in.putExtra("GENERIC_DATA_TAG", mSwiftSrvData.toDataString());
			// Both child screens use REQ_ANY_FORM, and onActivityResultEx ignores every
			// result.
			startActivityForResult(in, REQ_ANY_FORM);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
		
	}
	
	void showLocalFiles() {
		try {
			Intent in = new Intent(this, LocalFilesBrowser.class);
			// The local browser gets the server's data string, its full URL, and its default
			// download folder as the start directory.
			in.putExtra("GENERIC_DATA_TAG", mSwiftSrvData.toDataString());
			in.putExtra("GENERIC_DATA_TAG2", mSwiftSrvData.getFullURL());
			in.putExtra("START_DIR_TAG", mSwiftSrvData.getDefFolder());
			startActivityForResult(in, REQ_ANY_FORM);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}
	
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		ListItem li = (ListItem) parent.getItemAtPosition(position);
		// Marks the row selected and remembers it in mSelectedItem before opening the same screen
		// a tap would.
		view.setSelected(true);
		mSelectedItem = li;
		int iconID = li.mIconID;
		switch (iconID) {
		case R.drawable.ic_list_cloud_files:
			showServerFiles();
			break;
		case R.drawable.ic_list_local_files:
			showLocalFiles();
			break;
		default:
			break;
		}

		// Returning true consumes the long press, so no tap is delivered for it.
		return true;
	}
	
}
