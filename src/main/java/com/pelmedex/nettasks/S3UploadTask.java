/*
 * Uploads a local file, or a local directory tree, to an S3 bucket under a key prefix as a
 * background task. excute calls uploadFile for a plain file and uploadFolder otherwise;
 * uploadFolder writes an empty key ending in "/" for each directory and recurses through its
 * entries. Each file put registers this task as its progress listener, so progressChanged rewrites
 * mMsg during the transfer, and both upload methods store errors in mErr rather than throwing.
 */
package com.pelmedex.nettasks;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.pelmedex.tools.FilesListUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class S3UploadTask extends BaseNetTask implements ProgressListener
{
    File mLocal;

    public S3UploadTask(String accountID, String contName, String objectName, String path) throws IOException 
    {
    	super(accountID, contName, objectName);
        mLocal = new File(path);
        mMsg = mLocal.getName() + " starting";
    }
    
    @Override
    public int excute(Context context)
    {
		try 
		{
	    	mIsRuning = true;
   	    	mIsCanceled = false;
   	    	
			if (mLocal.isFile())
				uploadFile(mLocal, mObjectName);
			else
				uploadFolder(mLocal, mObjectName);
			
			mMsg = "complete";
		} 
		catch (Exception e) 
		{
			mErr = e;
		}
    	
        mIsRuning = false;
    	
		return 0;
	}
    
    @Override
    public String getProgressMessage()
    {
    	// Once an error is stored it hides mMsg and is shown as the exception's class name and
    	// message.
    	if (mErr != null)
    	{
        	return mErr.getClass().getName() + " " + mErr.getMessage();
    	}
    	else
    		return mMsg;
    }
	
	@Override
	public String getFileName() 
	{
		return mLocal.getAbsolutePath();
	}

	@Override
	public String getID() 
	{
		return mBucketName + mObjectName;
	}

	@Override
	public void setToInitent(Intent init) 
	{
		init.putExtra("LOCAL_FILE_TAG", mLocal.getAbsolutePath());
		init.putExtra("OBJECT_NAME", mObjectName);
		init.putExtra("LOCAL_FILE_TAG", mLocal.getAbsolutePath());
		init.putExtra("CONTAINER_NAME", mBucketName);
		init.putExtra("OBJECT_NAME", mObjectName);
		try 
		{
			init.putExtra("SRV_DATA_TAG", mSrvData.toDataString());
		} 
		catch (Exception e) 
		{
			// nothing todo...
		}
		init.putExtra("TASK_TYPE_TAG", NetTaskFactory.UPLOAD_TASK);
	}

	@Override
	public int getTaskType() 
	{
		return NetTaskFactory.UPLOAD_TASK;
	}
	
	public void uploadFile(File file, String iObjectName)
    {
    	try
		{
    		if (iObjectName == null)
    			iObjectName = "";
    		
			// The object name acts as a key prefix: "photos/" plus file "a.jpg" gives key
			// "photos/a.jpg"; a null prefix uploads the file at the bucket root under its bare
			// name.
			iObjectName += file.getName();
			
			PutObjectRequest request = new PutObjectRequest(mBucketName, iObjectName, file);
			
			request.setGeneralProgressListener(this);
			
			mS3Client.putObject(request);
		}
		catch (Exception e)
		{
			mErr = e;
		}
    }
	
	public void uploadFolder(File rootFile, String parentPath) 
	{
		try
		{
			// E.g. parentPath "backup/" and directory "docs" give "backup/docs/", which becomes
			// the prefix for every entry inside it.
			String fullPath = parentPath + rootFile.getName() + "/";
			
			// empty object whose key ends with "/" marks the folder
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(0);
			ByteArrayInputStream emptyContent = new ByteArrayInputStream(new byte[0]);
			
			PutObjectRequest putObjectRequest = new PutObjectRequest(mBucketName, fullPath, emptyContent, metadata);
			
			try
			{
				mS3Client.putObject(putObjectRequest);
			}
			catch (Exception e)
			{
				// A NullPointerException from this put is ignored and the entries still upload;
				// any other exception goes to the outer catch and stops this directory.
				if (!(e instanceof NullPointerException))
					throw e;
			}
			
			File[] items = rootFile.listFiles();
			
			// Cancellation is checked before each entry, so a cancelled task stops after the
			// current file or subtree.
			for (int i = 0; i < items.length && !mIsCanceled; i++)
			{
				if (items[i].isDirectory())
					uploadFolder(items[i], fullPath);
				else
					uploadFile(items[i], fullPath);
			}
		}
		catch (Exception e)
		{
			mErr = e;
		}
	}

	@Override
	public void progressChanged(ProgressEvent arg0) 
	{
		int s = arg0.getEventCode();
		
		switch(s)
		{
		case ProgressEvent.STARTED_EVENT_CODE: mMsg = "Started"; 
			break;
			
		case ProgressEvent.FAILED_EVENT_CODE: mMsg = "Failed";
			break;
			
		case ProgressEvent.COMPLETED_EVENT_CODE: mMsg = "Completed";
			break;
			
		case ProgressEvent.RESET_EVENT_CODE: mMsg = "Reset";
			break;

		default: mMsg = "Running";
		}
		
		// Every event code, including those the switch doesn't name, ends up as a label followed
		// by the event's transferred byte count.
		mMsg = mMsg + " " + FilesListUtils.humanReadableByteCount(arg0.getBytesTransferred());
	}
}
