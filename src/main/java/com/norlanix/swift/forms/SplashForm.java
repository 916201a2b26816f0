/*
 * Shows the splash layout for two seconds, then switches to StartForm. onCreate posts an empty
 * message with a 2000 ms delay to a handler whose handleMessage calls switchForm. onDestroy
 * removes that pending message.
 */
package com.norlanix.swift.forms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norlanix.s3.R;

public class SplashForm extends BaseForm 
{	

	/**
	 * A Handler built with no Looper argument uses the looper of the thread creating this form, so
	 * handleMessage runs on that thread.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switchForm(StartForm.class);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mHandler.sendEmptyMessageDelayed(0, 2000);
	}
	
	protected void onPinNeeded() {}	
	
	@Override
	public void onStop() {		
		super.onStop();		
		// Both onStop and onPause clear the inherited mLastStopped after the base call.
		mLastStopped = null;		
	}
	
	@Override
	public void onPause() {		
		super.onPause();		
		mLastStopped = null;		
	}
	
	@Override
	public void onDestroy() {
		// Leaving the splash early drops the pending switch, so StartForm does not open after it.
		mHandler.removeMessages(0);
		super.onDestroy();
	}
	
	@Override
	public int getLayoutXML() 
	{		
		return R.layout.splash_form;
	}	

}
