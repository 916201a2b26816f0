/*
 * Menu for one server, holding a server-files row and a device-files row. setList decodes the
 * server from the intent's GENERIC_DATA_TAG string into mSrvData. A click or long click then opens
 * RemoteFilesBorwser or LocalFilesBrowser, passing the server re-encoded with toDataString.
 * Results from both browsers are ignored.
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

public class SwiftServerForm extends BaseForm implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	S3ServerData mSrvData;
	ListItem mSelectedItem;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInContainer(R.layout.base_list_view);
		setList();
	}

	/**
	 * Rows are told apart only by icon ID, which onItemClick and onItemLongClick switch on.
	 */
	ListItem[] getItems() {
		try {
			ListItem[] items = {	
					new ListItem(getString(R.string.FilesOnServer), R.drawable.ic_list_cloud_files),
					new ListItem(getString(R.string.FilesOnDevice), R.drawable.ic_list_local_files)
			};
			return items;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		ListItem li = (ListItem) l.getItemAtPosition(position);
		v.setSelected(true);
		mSelectedItem = li;
		switch (li.mIconID) {
		case R.drawable.ic_list_cloud_files:
			showServerFiles();
			break;
		case R.drawable.ic_list_local_files:
			showLocalFiles();
			break;
		}
	}

	
	void setList() {
		try {
			// If decoding fails, the error is shown and mSrvData stays null. Both open methods
			// then fail inside their own try and show an error too.
			mSrvData = S3ServerData.getFromDataString(getIntent()
					.getStringExtra("GENERIC_DATA_TAG"));
			ListView lv = (ListView) findViewById(R.id.listView);
			lv.setAdapter(new BaseListAdapter(this, getItems()));
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			setPageTitle(mSrvData.getName());
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	void showServerFiles() {
		try {
			Intent intent = new Intent(this, RemoteFilesBorwser.class);
			intent.putExtra("GENERIC_DATA_TAG", mSrvData.toDataString());
			// The remote browser always starts at the root path "/".
			intent.putExtra("GENERIC_DATA_TAG2", "/");
			startActivityForResult(intent, REQ_ANY_FORM);
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	void showLocalFiles() {
		try {
			Intent intent = new Intent(this, LocalFilesBrowser.class);
			intent.putExtra("GENERIC_DATA_TAG", mSrvData.toDataString());
			// The local browser gets the server's full URL as the second extra and its default
			// folder as the start directory.
			intent.putExtra("GENERIC_DATA_TAG2", mSrvData.getFullURL());
			intent.putExtra("START_DIR_TAG", mSrvData.getDefFolder());
			startActivityForResult(intent, REQ_ANY_FORM);
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		ListItem li = (ListItem) l.getItemAtPosition(position);
		v.setSelected(true);
		mSelectedItem = li;
		switch (li.mIconID) {
		case R.drawable.ic_list_cloud_files:
			showServerFiles();
			break;
		case R.drawable.ic_list_local_files:
			showLocalFiles();
			break;
		}
		return true;
	}

	/**
	 * Left empty, so results from either browser cause no change here.
	 */
	protected void onActivityResultEx(int req, int res, Intent data) {

	}

}
