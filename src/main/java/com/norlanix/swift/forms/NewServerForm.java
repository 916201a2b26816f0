/*
 * Edits or creates an S3 server entry. With a data string in GENERIC_DATA_TAG, onCreate fills the
 * fields and mID from it; without one, mID is -1 and the URL defaults to s3.amazonaws.com. Save
 * turns the fields into an S3ServerData, and GetBucketsTask then lists buckets with those
 * credentials in the background. The entry is written to the database only if that call succeeds:
 * it is added when the ID is -1 and updated otherwise. Delete first opens a confirmation screen
 * and removes the entry only when that screen returns OK.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.services.s3.model.Bucket;
import com.norlanix.s3.R;
import com.norlanix.swift.S3ServerData;
import com.norlanix.swift.db.SwiftDBHelper;
import com.norlanix.swift.tasks.BaseS3Task;
import com.norlanix.swift.tasks.TaskResult;
import com.pelmedex.tools.S3Utils;

import java.util.List;

public class NewServerForm extends BaseForm {

	/**
	 * Database ID of the entry being edited, or -1 for a new one. validateFields copies it into
	 * the saved data, so it decides between add and update.
	 */
	long mID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addInContainer(R.layout.new_server_form);
		setPageTitle(getString(R.string.AddServer));
		try {
			
			String dataStr = getIntent().getStringExtra("GENERIC_DATA_TAG");
			if(dataStr != null) {
				populateServer(dataStr);
				findViewById(R.id.btn_del).setOnClickListener(this);
			} else{
				mID = -1;
				// A new entry has nothing to delete, so the delete button is hidden and never gets
				// a listener.
				findViewById(R.id.btn_del).setVisibility(View.GONE);
				
				String urlStr = "s3.amazonaws.com";
				setText(R.id.fld_url, urlStr);
			}
			
			findViewById(R.id.btn_save).setOnClickListener(this);
			findViewById(R.id.btn_browse).setOnClickListener(this);
			
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			S3ServerData data = validateFields();
			if(data != null) {
				doSave(data);
			}
			break;
		case R.id.btn_browse:
			this.selectLocalFolder();
			break;
		case R.id.btn_del:
			doDelete();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when any of the five reads comes back null or an exception is shown, and doSave
	 * is then skipped; otherwise returns the filled data. The password is the one field read with
	 * 0 where the others use 1.
	 */
	S3ServerData validateFields() {
		S3ServerData res = null;
		try {
			String n = getFieldWithErr(R.id.fld_srv_name, 1, -1, R.string.NameOfTheServer);  
			String s_u = getFieldWithErr(R.id.fld_url, 1, -1, R.string.URL);
			String s_un = getFieldWithErr(R.id.fld_usr_name, 1, -1, R.string.Username);			
			String s_p = getFieldWithErr(R.id.fld_pass, 0, -1, R.string.Password);
			String f_d = getFieldWithErr(R.id.def_folder, 1, -1, R.string.DefaultDownloadFolder);
			
			if(n == null) return res;
			if(s_u == null) return res;
			if(s_un == null) return res;
			if(s_p == null) return res;
			if(f_d == null) return res;
	
			res = new S3ServerData();
			res.setName(n);
			res.setSecretKey(s_p);
			res.setUrl(s_u);
			res.setAccessKey(s_un);
			res.setDefFolder(f_d);
			res.setID(mID);
		} catch (Exception ex) {
			showErrorEx(ex);
			res = null;
		}
		return res;
	}
	
	/**
	 * Rebuilds the entry from the launch intent rather than from the fields, so unsaved edits are
	 * not passed to deleteServer. With no data string it does nothing.
	 */
	void doRemove() {
		try {
			String dataStr = getIntent().getStringExtra("GENERIC_DATA_TAG");
			if(dataStr == null)
				return;
			S3ServerData del = S3ServerData.getFromDataString(dataStr);
			SwiftDBHelper.deleteServer(this, del);
			doFinish(RESULT_OK, null);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	/**
	 * Nothing is saved here; the write and the closing of the form happen in onTaskOK after the
	 * background bucket listing.
	 */
	void doSave(S3ServerData data) {
		GetBucketsTask task  = new GetBucketsTask(data);
		task.execute(new String[] {});
	}
	
	/**
	 * The URL field gets getFullURL, not the bare stored URL. mID is set last, after every field
	 * has been filled.
	 */
	void populateServer(String dataStr) {
		try {
			S3ServerData srv = S3ServerData.getFromDataString(dataStr);
			setText(R.id.fld_srv_name, srv.getName());
			
			String u = srv.getFullURL();			
			setText(R.id.fld_url, u);
			
			String un = srv.getAccessKey();
			setText(R.id.fld_usr_name, un);
			
			String p = srv.getSecretKey();
			setText(R.id.fld_pass, p);

			setText(R.id.def_folder, srv.getDefFolder());
			
			mID = srv.getID();
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	void selectLocalFolder() {
		Intent in = new Intent(this, SelectFolderForm.class);
		startActivityForResult(in, REQ_SELECT_FOLDER);
	}

	
	/**
	 * REQ_SELECT_FOLDER is the folder picker and REQ_CONFRM_DEL_DLG the delete confirmation. A
	 * result other than OK, such as a cancel, changes nothing.
	 */
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode,
			Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		case REQ_SELECT_FOLDER:
			String path = data.getStringExtra("SELECTED_FOLDER_TAG");
			EditText folder = (EditText) findViewById(R.id.def_folder);
			folder.setText(path);
			break;
			
		case REQ_CONFRM_DEL_DLG:
			try {
				doRemove();				
			}  catch (Exception ex) {
				showErrorEx(ex);
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Deletion runs only when ConfirmDlgActivity returns RESULT_OK for REQ_CONFRM_DEL_DLG.
	 */
	void doDelete() {
		Intent in = new Intent(this, ConfirmDlgActivity.class);
		in.putExtra("GENERIC_DATA_TAG", getString(R.string.ConfirmDelete));
		startActivityForResult(in, REQ_CONFRM_DEL_DLG);
	}

	
	/**
	 * Checks the credentials by listing buckets before anything is saved, so a failed listing
	 * leaves the database untouched.
	 */
	class GetBucketsTask extends BaseS3Task<List<Bucket>> {

		S3ServerData mSrvData;
		
		public GetBucketsTask(S3ServerData srvdata) {
			super(NewServerForm.this);
			
			mSrvData = srvdata;
		}

		
		@Override
		protected void onPostExecute(TaskResult<List<Bucket>> res) {
			
			// dismiss wait dlg
			try {
				// Errors from dismissing the wait dialog are ignored so the result is still
				// handled.
				mWaitDlg.dismiss();
			} catch (Exception ex) {
			}
			
			// Any exception from the listing, whatever its cause, produces the same fixed
			// connection message.
			if (res.getException() !=  null){
				
				// display not connected msg
				String msg = "Unable to connect server, please check settings again";
				mForm.showError(msg, null);
				
			} else {
				onTaskOK(res);
			}
		}


		@Override
		protected TaskResult<List<Bucket>> doInBackground(String... params) {
			try {
				// Also stores the new client in the static BaseForm.mCurClient, where other forms
				// share it; this happens even if listBuckets then fails.
				BaseForm.mCurClient = S3Utils.getClient(mSrvData);
				List<Bucket> bucktes = BaseForm.mCurClient.listBuckets();
				return new TaskResult<List<Bucket>>(bucktes);
			} catch (Exception e) {
				TaskResult<List<Bucket>> res = new TaskResult<List<Bucket>>(e);
				return res;
			}
		}

		@Override
		protected void onTaskOK(TaskResult<List<Bucket>> res) {
			// An ID of -1 means the entry came from a blank form and is inserted; any other ID
			// updates the stored entry. The form closes with RESULT_OK only after the write
			// succeeds.
			try {
				// save into db
				if(mSrvData.getID() == -1) {
					SwiftDBHelper.addServer(NewServerForm.this, mSrvData );	
				} else {
					SwiftDBHelper.updateServer(NewServerForm.this, mSrvData );
				}
				NewServerForm.this.doFinish(RESULT_OK, null);			
			} catch (Exception ex) {
				NewServerForm.this.showErrorEx(ex);
			}
		}
	}
									
}
