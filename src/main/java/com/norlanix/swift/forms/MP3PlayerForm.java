package com.norlanix.swift.forms;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlanix.s3.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MP3PlayerForm extends BaseForm implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener  {

    private ImageButton btnPlay;
    private ImageButton btnForward;
    private ImageButton btnBackward;
    private SeekBar songProgressBar;
    private TextView songTitleLabel;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    // Handler to update UI timer, progress bar etc,.
    private Handler mHandler = new Handler();
    private MediaPlayer mPlayer;
    private boolean mStoped = false;
    private ProgressDialog mWaitDlg;
    String mPathURL;
    String mTtile;

    private int seekForwardTime = 5000; // 5000 milliseconds
    private int seekBackwardTime = 5000; // 5000 milliseconds


    /**
     * Runs on the UI thread because mHandler was created there, even when first posted from the
     * loader thread. It reposts itself every 100 ms until mStoped is set; an exception ends the
     * loop because no repost happens.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mStoped)
                return;
            try {
                long totalDuration = mPlayer.getDuration();
                long currentDuration = mPlayer.getCurrentPosition();

                // Displaying Total Duration time
                songTotalDurationLabel.setText("" + milliSecondsToTimer(totalDuration));
                // Displaying time completed playing
                songCurrentDurationLabel.setText("" + milliSecondsToTimer(currentDuration));

                // Updating progress bar
                int progress = getProgressPercentage(currentDuration, totalDuration);
                // Percent value, matching the 0..100 maximum set in onPrepared.
                songProgressBar.setProgress(progress);

                // Running this thread after 100 milliseconds
                mHandler.postDelayed(this, 100);
            } catch (Exception e) {
                mStoped = false;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addInContainer(R.layout.player);
        // All player buttons
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnForward = (ImageButton) findViewById(R.id.btnForward);
        btnBackward = (ImageButton) findViewById(R.id.btnBackward);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songTitleLabel = (TextView) findViewById(R.id.songTitle);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        hidePageTitle();
        // Mediaplayer
        mPlayer = new MediaPlayer();

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this); // Important
        mPlayer.setOnErrorListener(this); // Important
        mPlayer.setOnPreparedListener(this); // Important


        /**
         * Play button click event plays a song and changes button to pause
         * image pauses a song and changes button to play image
         */
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check for already playing
                if(mPlayer.isPlaying()){
                    if(mPlayer!=null){
                        mPlayer.pause();
                        // Changing button image to play button
                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                }else{
                    // Resume song
                    if(mPlayer!=null){
                        mPlayer.start();
                        // Changing button image to pause button
                        btnPlay.setImageResource(R.drawable.btn_pause);
                    }
                }

            }
        });

        /**
         * Forward button click event Forwards song specified seconds
         */
        btnForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // get current song position
                int currentPosition = mPlayer.getCurrentPosition();
                // check if seekForward time is lesser than song duration
                if(currentPosition + seekForwardTime <= mPlayer.getDuration()){
                    // forward song
                    mPlayer.seekTo(currentPosition + seekForwardTime);
                }else{
                    // forward to end position
                    mPlayer.seekTo(mPlayer.getDuration());
                }
            }
        });

        /**
         * Backward button click event Backward song to specified seconds
         */
        btnBackward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // get current song position
                int currentPosition = mPlayer.getCurrentPosition();
                // check if seekBackward time is greater than 0 sec
                if(currentPosition - seekBackwardTime >= 0){
                    // backward song
                    mPlayer.seekTo(currentPosition - seekBackwardTime);
                }else{
                    // backward to starting position
                    mPlayer.seekTo(0);
                }
            }
        });

        try {
            mWaitDlg = ProgressDialog.show(this, null,
                    "Please wait ...", true, true);
            // Back can still cancel the dialog, but a touch outside cannot.
            mWaitDlg.setCanceledOnTouchOutside(false);
        } catch (Exception ex2) {
            // do nothing
        }
        // prepare() blocks on the network, so loading happens off the UI thread while the wait
        // dialog is shown.
        new Thread(new Runnable() {
            public void run() {
               getServerData();
            }
        }).start();
    }

    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * When user starts moving the progress handler
     * */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     * */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mPlayer.getDuration();
        int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mPlayer.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticker before release, so a pending tick returns instead of querying a
        // released player.
        mStoped = true;
        mPlayer.release();

    }

    public void playSong(String URS, Map<String, String> requestHeaders)
    {
        try {
            // reset returns the player to the idle state so setDataSource is valid whatever state
            // a previous load left it in.
            mPlayer.reset();
            mPlayer.setDataSource(this, Uri.parse(URS), requestHeaders);
            mPlayer.prepare();
            updateProgressBar();

        } catch (IllegalArgumentException e) {
            showErrorEx(e);
        } catch (IllegalStateException e) {
            showErrorEx(e);
        } catch (IOException e) {
            showErrorEx(e);
        }
    }

    void getServerData(){
        try {
            mPathURL = getIntent().getStringExtra("GENERIC_DATA_TAG");
            mTtile =   getIntent().getStringExtra("GENERIC_DATA_TAG2");
            HashMap<String, String> reqHeaders = new HashMap<String, String>();
            playSong(mPathURL, reqHeaders);
        } catch (Exception ex) {
            showErrorEx(ex);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showError(getText(R.string.error).toString());
        return true;
    }


        /**
         * Resets the bar to a 0..100 scale to match getProgressPercentage. Any exception here is
         * swallowed.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            try{
                mWaitDlg.dismiss();
                songTitleLabel.setText(mTtile);
                //Set play button
                btnPlay.setImageResource(R.drawable.btn_pause);
                songProgressBar.setProgress(0);
                songProgressBar.setMax(100);
                mStoped = false;
                mPlayer.start();

            }catch (Exception ex){

            }
        }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there, and then minutes take two digits
        if(hours > 0){
            finalTimerString = hours + ":" + (minutes < 10 ? "0" : "");
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }
}
