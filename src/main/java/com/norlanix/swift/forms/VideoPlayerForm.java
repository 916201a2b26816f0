/*
 * Plays a video from a URL given in the intent's GENERIC_DATA_TAG extra, using GENERIC_DATA_TAG2
 * as the page title. onCreate shows a wait dialog and sets prepared and error listeners that
 * dismiss it. It then attaches a MediaController before getServerData sets the URI and starts
 * playback. The error listener also shows a generic error message.
 */
package com.norlanix.swift.forms;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

import com.norlanix.s3.R;
import com.pelmedex.tools.VideoView;

import java.util.HashMap;

public class VideoPlayerForm extends BaseForm 
{
	String mPathURL;
	String mTitle;
	VideoView mVideView;	
	ProgressDialog mWaitDlg;
	
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addInContainer(R.layout.video_player);   
        try
        {
            // The dialog is indeterminate and can be cancelled with back, but
            // setCanceledOnTouchOutside(false) keeps outside taps from closing it.
            mWaitDlg = ProgressDialog.show(this, null,
                    "Please wait ...",true,true);
            mWaitDlg.setCanceledOnTouchOutside(false);
        }
        catch(Exception e){}
        mVideView = (VideoView)findViewById(R.id.videoView);
        mVideView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
	      	{
	              public void onPrepared(MediaPlayer player) 
	              {
	              	try
	              	{
		              	if (mWaitDlg != null)
		      				mWaitDlg.dismiss();
	              	}catch (Exception e) {}
	              }
	          });
        mVideView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
	      	{
	              public boolean onError(MediaPlayer player, int a, int b) 
	              {
	              	try
	              	{
		              	if (mWaitDlg != null)
		      				mWaitDlg.dismiss();
	              	}catch (Exception e) {}
	              	// Showing the message is wrapped separately, so a failure here does not stop
	              	// the listener from returning.
	              	try
	              	{
	              		showError(getString(R.string.error));
	              	}catch (Exception e) {}
					return false;
	              }
	          });
        try
        {
            MediaController ctl = new MediaController(this);
            mVideView.setMediaController(ctl);
            ctl.setEnabled(true);
            ctl.show();
	        // Called only after the controller is attached, so playback starts with the controls
	        // already in place.
	        getServerData();
        }
        catch(Exception e)
        {
        	showErrorEx(e);
        }
    }
	void getServerData()
	{
		try
		{
			mPathURL = getIntent().getStringExtra("GENERIC_DATA_TAG");
			mTitle= getIntent().getStringExtra("GENERIC_DATA_TAG2");
			// The map is left empty, so no extra headers go with the video request.
			HashMap<String, String> extraHeaders = new HashMap<String, String>();
			setPageTitle(mTitle);			
			mVideView.setVideoURI(Uri.parse(mPathURL), extraHeaders);
			mVideView.start();
		}
		catch(Exception e)
		{
			showErrorEx(e);
		}
	}	
}
