package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norlanix.s3.R;

/**
 * Remote folder picker. It returns the current folder in "SELECTED_FOLDER_TAG" and the bucket in
 * "GENERIC_DATA_TAG3".
 */
public class SelectRemoteFolderForm extends RemoteFilesBorwser {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		try {
			// optional caption for the save button
			String title = getIntent().getStringExtra("GENERIC_DATA_TAG4");
			findViewById(R.id.btn_save).setOnClickListener(this);
			findViewById(R.id.btn_create_folder).setOnClickListener(this);
			if(title != null) {
				Button b = (Button) findViewById(R.id.btn_save);
				b.setText(title);
			}
				
		} catch (Exception ex) {
			showErrorEx(ex);
		}
		
	}
	
	void returnSelection() {
		try {
			Intent in = getIntent();
			in.putExtra("SELECTED_FOLDER_TAG", getCurFolderName());
			in.putExtra("GENERIC_DATA_TAG3", mBucketName);
			doFinish(RESULT_OK, in);
			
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
			returnSelection();
			break;

		default:
			break;
		}
		
	}


	/**
	 * A REQ_SELECT_REMOTE_FOLDER result is passed on unchanged as this form's own result, whatever its result code.
	 * Other results, such as the new folder's name, are handled by the browser.
	 */
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_SELECT_REMOTE_FOLDER:
				this.doFinish(resultCode, data);
				break;
		
		default:
			super.onActivityResultEx(requestCode, resultCode, data);
			break;
		}

	}

	protected int getContentID() {
		  return R.layout.select_folder_view;
	}
}
