/*
 * Local file picker built on LocalFilesBrowser. Tapping any file puts its absolute path into
 * SELECTED_FILE_TAG on the launching intent and finishes with RESULT_OK. Long clicks and folder
 * creation do nothing.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.norlanix.s3.R;

import java.io.File;

public class SelecFileForm extends LocalFilesBrowser {

	protected void setPageTitle() {
		try {
			// The title has two lines: the SelectFile caption above the browser's current page
			// title. On failure the old title stays.
			String s = getString(R.string.SelectFile) + "\n" + getPageTitle();  
			setPageTitle(s);
		} catch (Exception ex) {
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setPageTitle();
	}
	
	void returnSelection() {
		try {
			Intent in = getIntent();
			in.putExtra("SELECTED_FILE_TAG", mSelected.getAbsolutePath());
			doFinish(RESULT_OK, in);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	@Override
	public void onFileClick(int pos) {
		try {
			returnSelection();
		} catch (Exception e) {
        	showError(R.string.ErrorStartingDefaultApp, e);        	
        }        
	}

	@Override
	public void onFolderLongClick(View view) {
	}

	@Override
	public void onFileLongClick(View view) {
	}

	@Override
	protected void onLocalFolderCreated(File newFolder) {
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling the base class, so the base class's menu preparation is
		// skipped.
		return true;
	}

}
