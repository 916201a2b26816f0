/*
 * Lists pending operations from the local database and lets the user delete them one at a time.
 * setDBAdapter opens a readable database, takes the pending-operations cursor and binds it to the
 * list. It keeps both in mDB and mCursor until onDestroy or a delete. Tapping a row opens a
 * confirmation screen carrying the row's ID; on OK the cursor and database are closed, the
 * operation is deleted by ID, and setDBAdapter rebuilds the list. The Resume button only shows a
 * hint.
 */
package com.norlanix.swift.forms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlanix.s3.R;
import com.norlanix.swift.db.SwiftDBHelper;

public class PendingOperationsForm extends BaseForm implements AdapterView.OnItemClickListener {
	
	/**
	 * The database and cursor are shared by the adapter and the delete path, and both are replaced
	 * on each reload.
	 */
	SQLiteDatabase mDB;
	Cursor mCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		addInContainer(getContentID());
		
		// The Resume button is inflated into the bottom pane here and looked up by id, so
		// setDBAdapter, which toggles its visibility, must run after this.
		View w = getLayoutInflater().inflate( R.layout.center_button, null);
		
		LinearLayout p = (LinearLayout) findViewById(R.id.bottom_pane);
		p.addView(w);
		Button btn = (Button)findViewById(R.id.c_btn);
		btn.setOnClickListener(this);
		btn.setText(R.string.Resume);
		
		try {
			setDBAdapter();
			
			String s = "Pending operations";
			setPageTitle(s);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}

	@Override
	public void onClick(View v) {
		
		int vID = v.getId();
		switch (vID) {
		// The button resumes nothing itself; it only points the user elsewhere with a toast.
		case R.id.c_btn:
			// show toast 
			String msg = "Please go in server buckets from and select resume from the menu";
        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			
			break;

		default:
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Either field can be null here, for example when a reload after a delete failed, so
			// close errors are ignored.
			mCursor.close();
		} catch (Exception ex) {			
		}
		
		try {
			mDB.close();
		} catch (Exception ex) {			
		}
	}

	
	void setDBAdapter() {
		try {
			SwiftDBHelper helper = new SwiftDBHelper(this);
			mDB = helper.getReadableDatabase();
			mCursor = SwiftDBHelper.getPendingOperationsCursor(mDB);			
			ListView listView = (ListView)findViewById(R.id.listView);
			ProcessedOperationsAdapter adapter = new ProcessedOperationsAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
			// The Resume button is visible only while at least one pending operation exists.
			if(mCursor.getCount() > 0) {
				findViewById(R.id.c_btn).setVisibility(View.VISIBLE);				
			} else {
				findViewById(R.id.c_btn).setVisibility(View.GONE);
			}
			
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}
	protected int getContentID() {
		  return R.layout.base_list_view;
	}

	/**
	 * Each row shows the text of cursor column 7 beside a delete icon. It also carries the column
	 * 0 value as a Long tag, which onItemClick reads as the operation ID. bindView repeats the
	 * same filling for reused rows.
	 */
	class ProcessedOperationsAdapter extends CursorAdapter {

		public ProcessedOperationsAdapter() {
			// The adapter takes whatever cursor is in mCursor at construction, so each reload
			// builds a new adapter.
			super(PendingOperationsForm.this, PendingOperationsForm.this.mCursor, true);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = inflater.inflate(R.layout.list_item, parent, false);
	        String mainRow =  cursor.getString(7); 
	        // set image
	        ImageView image = (ImageView)v.findViewById(R.id.icon);
	        image.setImageResource(R.drawable.ic_delete);
	        // set main row
	        TextView mainRowTV = (TextView)v.findViewById(R.id.main_row);
	        mainRowTV.setText(mainRow);
	        // hide the second row
	        TextView txt = (TextView)v.findViewById(R.id.secon_row);
	        txt.setVisibility(View.GONE);
	        // Set id
	        v.setTag(new Long(cursor.getLong(0)));
	        
	        return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			String mainRow =  cursor.getString(7); 
	        // set image
	        ImageView image = (ImageView)view.findViewById(R.id.icon);
	        image.setImageResource(R.drawable.ic_delete);
	        // set main row
	        TextView mainRowTV = (TextView)view.findViewById(R.id.main_row);
	        mainRowTV.setText(mainRow);
	        // hide the second row
	        TextView txt = (TextView)view.findViewById(R.id.secon_row);
	        txt.setVisibility(View.GONE);
	        // Set id
	        view.setTag(new Long(cursor.getLong(0)));
		}
	}
	
	/**
	 * The ID travels as a string in GENERIC_DATA_TAG2, for example "12" for ID 12.
	 * onActivityResultEx parses it back from the returned intent.
	 */
	void doDelete(long id, String n) {
		Intent in = new Intent(this, ConfirmDlgActivity.class);
		// The row text is appended directly after the ConfirmDelete string.
		String msg = getString(R.string.ConfirmDelete) + n;
		in.putExtra("GENERIC_DATA_TAG", msg);
		in.putExtra("GENERIC_DATA_TAG2", Long.toString(id));
		startActivityForResult(in, REQ_CONFRM_DEL_DLG);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			TextView f = (TextView)view.findViewById(R.id.main_row);
			String n = f.getText().toString();
			// The ID comes from the tag set by the adapter; the id parameter is not used.
			Long oID = (Long)view.getTag(); 
			doDelete(oID, n);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
		
	}
	
	
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode,
			Intent data) {

		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQ_CONFRM_DEL_DLG:
			// The cursor and database are closed and nulled before the delete, and setDBAdapter
			// opens fresh ones afterwards so the list shows the removal.
			try {
				// close the cursor and delete the operation
				mCursor.close();
				mCursor = null;
				mDB.close();
				mDB = null;
				String idStr = data.getStringExtra("GENERIC_DATA_TAG2");
				long pendignOperID = Long.parseLong(idStr);
				// A failed delete is only logged, and the list is still reloaded.
				try {
					SwiftDBHelper.deleteOperationByID(this, pendignOperID);			
				} catch (Exception e) {
					logErr(e);
				}
				setDBAdapter();
				
			} catch (Exception ex) {
				// If showing the error itself throws, a fixed FailedToDelete message is shown
				// instead.
				try {
					showErrorEx(ex);
				} catch (Exception e) {
					showError(R.string.FailedToDelete, e);
				}

			}
			break;
		default:
			break;
		}
	}
}
