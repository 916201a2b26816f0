/*
 * Shows the processed operations stored in the local SQLite database and deletes one after the
 * user confirms. setDBAdapter opens a readable database, queries a cursor and binds it through
 * ProcessedOperationsAdapter; both stay open in mDB and mCursor until onDestroy or a deletion. A
 * tap sends the row's id, held as the view tag, to ConfirmDlgActivity, which returns it in
 * GENERIC_DATA_TAG2; the result handler then closes cursor and database, deletes the row and
 * rebuilds the adapter.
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlanix.s3.R;
import com.norlanix.swift.db.SwiftDBHelper;

public class DBOperationsLog extends BaseForm implements AdapterView.OnItemClickListener 
{
	SQLiteDatabase mDB;
	Cursor mCursor;
  
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        addInContainer(this.getContentID());
        try
        {
        	setDBAdapter();
        	setPageTitle("Operations log");
        }
    	catch(Exception ex)
    	{
             this.showErrorEx(ex); 
    	}
        
       
    }
    
    /**
     * Close failures are ignored, which also covers a null cursor or database after a failed
     * setup.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	try
    	{
    		mCursor.close();
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	try
    	{
    		mDB.close();
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
    	try
    	{
    		// The label is read from the row view, and the tag set by the adapter supplies the row
    		// id.
    		String text=((TextView)view.findViewById(R.id.main_row)).getText().toString();
    		doDelete(((Long)view.getTag()).longValue(),text);
    	}
    	catch(Exception ex)
    	{
    		showErrorEx(ex);
    	}
	}

	
	
	
	void doDelete(long actionID,String text)
	{
		Intent intent=new Intent(this, ConfirmDlgActivity.class);
		intent.putExtra("GENERIC_DATA_TAG",getString(R.string.ConfirmDelete)+text);
		// The id travels as a string and comes back unchanged from the dialog.
		intent.putExtra("GENERIC_DATA_TAG2",Long.toString(actionID));
		startActivityForResult(intent, REQ_CONFRM_DEL_DLG);
	}
	
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode, Intent data)
	{
		if(resultCode!=RESULT_OK)
			return;
		switch(requestCode)
		{
		case REQ_CONFRM_DEL_DLG:
			try
			{
				// The current cursor and database are closed before the delete, and setDBAdapter
				// opens fresh ones afterwards so the list reflects the table without the removed
				// row.
				mCursor.close();
				mCursor=null;
				mDB.close();
				mDB=null;
				long actionID=Long.parseLong(data.getStringExtra("GENERIC_DATA_TAG2"));
				// A failed delete is only logged, and the list is still reloaded.
				try{SwiftDBHelper.deleteProcessedOperationByID(this,actionID);}
				catch(Exception ex){this.logErr(ex);}
			
				setDBAdapter();
			}
			catch(Exception ex)
			{
			  // If showing the error itself fails, the fixed delete-failure message is tried
			  // instead.
			  try
				 {
					 this.showErrorEx(ex);
				 }
				 catch(Exception e)
				 {
					 showError(R.string.FailedToDelete, e);
				 }
			}
		break;
		}
	}
	
	
	void setDBAdapter()
	{
    	try
    	{
     		mDB=new SwiftDBHelper(this).getReadableDatabase();
     		mCursor=SwiftDBHelper.getProcessedOperationsCursor(mDB);
     		ListView lView=(ListView)this.findViewById(R.id.listView);
    		lView.setAdapter(new ProcessedOperationsAdapter());
    		lView.setOnItemClickListener(this);
    	}
    	catch(Exception ex)
    	{
    		this.showErrorEx(ex); 
    	}
	}

    protected int getContentID() 
    {
	  return R.layout.base_list_view;
    }

    /**
     * Built on mCursor as it is at construction, with auto-requery on; column 7 supplies the shown
     * text and column 0 the id stored as the view tag. newView fills a fresh row exactly as
     * bindView fills a recycled one.
     */
    class ProcessedOperationsAdapter extends CursorAdapter
	{
		public ProcessedOperationsAdapter()
		{
			super(DBOperationsLog.this, DBOperationsLog.this.mCursor, true);
		}

		
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View retView = inflater.inflate(R.layout.list_item, parent, false);
		    		String line1=cursor.getString(7);

		    	   ImageView imgView=(ImageView)retView.findViewById(R.id.icon);
				   imgView.setImageResource(R.drawable.ic_delete);
				   
				   TextView txtView=(TextView)retView.findViewById(R.id.main_row);
				   txtView.setText(line1);
				   
				   TextView txtView2=(TextView)retView.findViewById(R.id.secon_row);
				   txtView2.setVisibility(View.GONE);
				   retView.setTag(new Long(cursor.getLong(0)));

		    return retView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
		    		String line1=cursor.getString(7);

		    	   ImageView imgView=(ImageView)view.findViewById(R.id.icon);
				   imgView.setImageResource(R.drawable.ic_delete);
				   
				   TextView txtView=(TextView)view.findViewById(R.id.main_row);
				   txtView.setText(line1);
				   
				   TextView txtView2=(TextView)view.findViewById(R.id.secon_row);
				   txtView2.setVisibility(View.GONE);
				   view.setTag(new Long(cursor.getLong(0)));
		} 
	}	
  
  
   
    
}
