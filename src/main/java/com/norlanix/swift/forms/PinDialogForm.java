/*
 * Asks for the PIN and closes with RESULT_OK only when verifyPin accepts the entered text; a wrong
 * PIN leaves the form open. onPinNeeded is overridden empty so this screen is not itself behind
 * the lock it checks.
 */
package com.norlanix.swift.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlanix.s3.R;

public class PinDialogForm extends BaseForm {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		addInContainer(R.layout.pin_dlg_form);
		
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.title_header).setVisibility(View.GONE);
		setPageTitle(getString(R.string.EnablePINLock));
	}

	@Override
	protected void onPinNeeded() {
		// empty, should not have pin protection here
	}
	
	@Override
	public void onClick(View v) {
		TextView view = (TextView)findViewById(R.id.pin_fld);  
        String pin = view.getText().toString();
        if (!verifyPin(pin)) 
            return;
        
        doFinish(RESULT_OK, null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
