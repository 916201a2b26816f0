package com.pelmedex.nettasks;

import android.content.Context;
import android.content.Intent;

/**
 * Background work run by NetTaskService and rebuilt from an Intent through NetTaskFactory.
 */
public interface NetTask {
	public int excute(Context cnx);
	public void setToInitent(Intent intent);
	
	//info for progress view
	public String getFileName();
	/**
	 * NetTaskService counts only the DOWNLOAD_TASK and UPLOAD_TASK types returned here.
	 */
	public int getTaskType();
	
	//progress info
	public String getProgressMessage();
	public Exception getError();
	
	//cancle and  is runing or not
	public void cancel();
	public boolean isRunning();
	public boolean isCanceled();
	
	//unic ID for remove and cancle from service
	public String getID();
}
