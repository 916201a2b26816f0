/*
 * Asks the user for a name: the header shows GENERIC_DATA_TAG or a generic prompt, OK returns the
 * typed text and Cancel finishes with RESULT_CANCELED.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlanix.s3.R;

public class GetNameDialogActivity extends BaseForm 
{

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);	    
	    addInContainer(R.layout.get_name_dlg_view);
	    
	    String txt=getIntent().getStringExtra("GENERIC_DATA_TAG");
	    if(txt==null)
	    	txt=getString(R.string.SelectAction);
		    
	    findViewById(R.id.title_header).setBackgroundColor(this.getResources().getColor(R.color.dlg_header_bg));
	    TextView txtTitle=(TextView)findViewById(R.id.sme_logo);
	    txtTitle.setTextColor(getResources().getColor(R.color.dlg_header_txt));	    
	    findViewById(R.id.page_title).setVisibility(View.GONE);
	    
	    // The prompt is written into the header title view, the same view restyled above.
	    TextView textPane=(TextView)findViewById(R.id.sme_logo);
	    textPane.setText(txt);
	    
	    findViewById(R.id.btnOK).setOnClickListener(this);
	    findViewById(R.id.btnCancel).setOnClickListener(this);
	   
	}

	@Override
	public void onClick(View V) 
	{
		switch(V.getId())
		{
		case R.id.btnOK:
			String enteredText=((TextView)this.findViewById(R.id.fld_txt_name)).getText().toString();
			// An empty entry is refused only when the caller supplied GENERIC_DATA_TAG2, which
			// becomes the field's error message; without it an empty string is returned.
			if((enteredText.length() == 0)&&(getIntent().getStringExtra("GENERIC_DATA_TAG2")!=null))
			{
				((TextView)this.findViewById(R.id.fld_txt_name)).setError(getIntent().getStringExtra("GENERIC_DATA_TAG2"));
				return;
			}
			Intent intent=new Intent();
			// The entered name is returned in TAG, where BucketsForm reads it for REQ_CUST_NEW_DIR_DLG.
			intent.putExtra("GENERIC_DATA_TAG", enteredText);
			doFinish(RESULT_OK, intent);
		break;	
		case R.id.btnCancel:
			doFinish(RESULT_CANCELED, null);
			break;
		}
	}


	
}
