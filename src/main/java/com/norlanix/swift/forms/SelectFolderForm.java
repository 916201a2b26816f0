/*
 * Local folder picker built on LocalFilesBrowser. A folder can be returned in two ways: the Select
 * current button returns the directory being shown, and the SelectFolder action returns the
 * selected list entry. Both go through returnSelection, which refuses folders that cannot be
 * written. Creating a folder moves the browser into it.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norlanix.s3.R;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.tools.FilesListUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Local folder picker. It returns the path in "SELECTED_FOLDER_TAG", which NewServerForm reads for
 * REQ_SELECT_FOLDER.
 */
public class SelectFolderForm extends LocalFilesBrowser {

	protected void setPageTitle() {
		try {
			String s = getString(R.string.SelectFolder) + "\n" + getPageTitle();  
			setPageTitle(s);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_create_folder).setOnClickListener(this);
		
		Button btn = (Button)findViewById(R.id.btn_save);
		btn.setText(R.string.SelectCur);
		
		setPageTitle();
	}
	

	void returnSelection(File f) {
		try {
			// A folder that is not writable shows CannotWrite, and the form stays open.
			if(!f.canWrite()){
				showError(getString(R.string.CannotWrite));
			} else {
				Intent in = getIntent();
				in.putExtra("SELECTED_FOLDER_TAG", f.getAbsolutePath());
				doFinish(RESULT_OK, in);
			}
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	@Override
	public void onClick(View v) {
		
		int btnID =v.getId();
		
		switch (btnID) {
		case R.id.btn_create_folder:
			doCreateFolder();
			break;
			
		case R.id.btn_save:
			this.returnSelection(mCurDir);
			break;

		default:
			break;
		}
		
	}

	
	@Override
	public void onFileLongClick(View view) {
	}

	@Override
	protected void onLocalFolderCreated(File newFolder) {
		// just change the folder
		getDir(newFolder);
	}
	
	/**
	 * SortBy is always offered. SelectFolder is added only when the selection is a directory other
	 * than the parent-folder entry.
	 */
	ArrayList<ActionListItem> getActions() {
		
		ArrayList<ActionListItem> list = new ArrayList<ActionListItem>();
		
		int id = R.string.SortBy;
		int iconID = R.drawable.ic_action_sort_by_size;

		ActionListItem item = new ActionListItem(id, iconID);
		list.add(item);
		// if is empty return
		if(mSelected == null || mSelected.getName().equals(FilesListUtils.UPPER_FOLDER_NAME) ) {
			return list;
		}
		// display only if it is folder
		if(mSelected.isDirectory() == false) {
			return list;
		}
		id = R.string.SelectFolder;
		iconID = R.drawable.ic_action_play;
		item = new ActionListItem(id, iconID);
		list.add(item);
		
		return list;		
	}

	/*
	 * return the selection
	 */
	protected void onActionSelected(ActionListItem action) {

		// getName gives the string resource ID the item was built with, and that ID is compared
		// with R.string.SelectFolder; other actions, such as SortBy, go to the browser.
		int id = action.getName();
		if (id == R.string.SelectFolder) {
			this.returnSelection(mSelected);
		} else {
			super.onActionSelected(action);
		}
	}
	
	int getListView() {
		return R.layout.select_folder_view;
	}
	
}
