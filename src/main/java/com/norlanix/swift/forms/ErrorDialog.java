/*
 * Displays the error text passed in GENERIC_DATA_TAG under an error title; pressing OK finishes
 * with RESULT_OK and returns the launching intent itself as the result data.
 */
package com.norlanix.swift.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlanix.s3.R;

public class ErrorDialog extends BaseForm 
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    addInContainer(R.layout.err_dialog);
	    
	    TextView txtPane=(TextView)findViewById(R.id.text_pane);
	    txtPane.setText(getIntent().getStringExtra("GENERIC_DATA_TAG"));
	    View v=findViewById(R.id.btn_ok);
	    v.setOnClickListener(this);
	    findViewById(R.id.title_header).setVisibility(View.GONE);
	    setPageTitle(getString(R.string.error));
	}

	
	@Override
	public void onClick(View view) 
	{
		doFinish(RESULT_OK, this.getIntent());
	}

}
