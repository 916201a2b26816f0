/*
 * Shows the about page inside the shared form container and turns two taps into outgoing actions.
 * Tapping the contacts field opens a plain-text send chooser with a fixed recipient. Tapping the
 * page title sends the log files with a subject made from the app name and the current GMT time.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlanix.s3.R;
import com.pelmedex.tools.SMELogger;

import java.util.Date;

public class AboutForm extends BaseForm{
    boolean mIsEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the listeners are attached, because contacts_fld and
		// page_title exist only once the container is set.
		addInContainer(R.layout.about_form);
		
		setPageTitle(getString( R.string.about ));
		enableLogsSending();
		try{
			findViewById(  R.id.contacts_fld).setOnClickListener( this );
		}catch(Exception ex){}
	}

	@Override
     public void onClick(View v){
		switch(v.getId()){
		 case R.id.contacts_fld:{
		     	sendMail();
		 }break;
		 case R.id.page_title:{
				sendLogs();
		 }break;
		}
	}
	
	void sendMail(){
		try{
	        Intent email = new Intent(Intent.ACTION_SEND);
	        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@vendor.example"});
	        email.setType("text/plain");
	        startActivity(email);		
		}catch(Exception ex){
			showErrorEx(ex);
		}
	}
	
	
    protected void enableLogsSending(){
    	try{
    		findViewById( R.id.page_title ).setOnClickListener( this );
    	}catch(Exception ex){}    	
    }

	void sendLogs(){
		try{
			SMELogger.sendLogFiles(this, getString( R.string.app_name )+" - "+new Date().toGMTString(), "support@vendor.example", false, true );
		}catch(Exception ex){}
	}	
	
}
