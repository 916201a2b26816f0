/*
 * Holds state shared by network tasks: the constructor parses the server data string and tries to
 * build an S3 client from it. cancel only sets a flag, so stopping is up to code that reads
 * isCanceled.
 */
package com.pelmedex.nettasks;

import com.amazonaws.services.s3.AmazonS3Client;
import com.norlanix.swift.S3ServerData;
import com.pelmedex.tools.S3Utils;

import java.io.IOException;

public abstract class BaseNetTask implements NetTask {
	protected Exception mErr;
	protected AmazonS3Client mS3Client;
	protected S3ServerData mSrvData;
	protected String mObjectName;
	protected String mBucketName;
	protected String mMsg;

	protected boolean mIsRuning;
	protected boolean mIsCanceled;

	public BaseNetTask(String sddataStr, String containerName,
			String objectName) throws IOException {
		mBucketName = containerName;
		mObjectName = objectName;
		mSrvData = S3ServerData.getFromDataString(sddataStr);
		// If client creation throws, mS3Client stays null.
		try {
			mS3Client = S3Utils.getClient(mSrvData);
		} catch (Exception e) {
			// nothing to do
		}
	}

	public String getProgressMessage() {
		// With an error, the message gains a second line holding the exception's class name.
		if (mErr == null)
			return mMsg;
		else
			return mMsg + "\n" + mErr.getClass().getName();
	}

	public Exception getError() {
		return mErr;
	}

	public void cancel() {
		mIsCanceled = true;
	}

	public boolean isRunning() {
		return mIsRuning;
	}

	public boolean isCanceled() {
		return mIsCanceled;
	}

}
