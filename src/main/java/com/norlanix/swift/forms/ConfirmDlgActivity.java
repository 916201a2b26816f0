/*
 * Yes/no confirmation dialog that shows the prompt from GENERIC_DATA_TAG, falling back to a
 * generic string, and finishes with RESULT_OK or RESULT_CANCELED. On OK it echoes the caller's
 * GENERIC_DATA_TAG2 back, which DBOperationsLog uses to learn which operation id was confirmed.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlanix.s3.R;

public class ConfirmDlgActivity extends BaseForm 
{

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);	    
	    addInContainer(R.layout.confirm_dlg_view);
	    
	    String txt=getIntent().getStringExtra("GENERIC_DATA_TAG");
	    if(txt==null)
	    	txt=getString(R.string.SelectAction);
	    
	    // Restyles the shared header as a dialog header and hides the page title.
	    findViewById(R.id.title_header).setBackgroundColor(this.getResources().getColor(R.color.dlg_header_bg));
	    TextView txtTitle=(TextView)findViewById(R.id.sme_logo);
	    txtTitle.setTextColor(getResources().getColor(R.color.dlg_header_txt));	    
	    findViewById(R.id.page_title).setVisibility(View.GONE);
	    
	    
	    ((TextView)findViewById(R.id.sme_logo)).setText(R.string.Confirm);
	    ((TextView)findViewById(R.id.text_pane)).setText(txt);
	    findViewById(R.id.btnOK).setOnClickListener(this);
	    findViewById(R.id.btnCancel).setOnClickListener(this);
 	    
	}

	
	
	@Override
	public void onClick(View V) 
	{
		switch(V.getId())
		{
		case R.id.btnOK:
			// Hand the caller's extra back with the result
			Intent intent=new Intent();
			String path=getIntent().getStringExtra("GENERIC_DATA_TAG2");
			intent.putExtra("GENERIC_DATA_TAG2", path);
			doFinish(RESULT_OK, intent);
		break;	
		case R.id.btnCancel:
			doFinish(RESULT_CANCELED, null);
			break;
		}
	}


	
}
