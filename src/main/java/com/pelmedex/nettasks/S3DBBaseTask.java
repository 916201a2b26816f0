package com.pelmedex.nettasks;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.norlanix.swift.CompoundOperationData;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.tools.S3Utils;

import java.io.IOException;
import java.util.List;

/**
 * Drains the queued compound operations for this account, one per loop pass, until the queue is
 * empty or the task is canceled.
 */
public class S3DBBaseTask extends BaseNetTask 
{
    
    
    
    public S3DBBaseTask(String ID) throws IOException 
    {
    	super(ID, null, null);
    }

    @Override
    public int excute(Context context)
    {
		try 
		{
			while (!mIsCanceled)
			{
				// A null result means no operation is left, which ends the run normally.
				CompoundOperationData data = SwiftDBHelper.getNextOperation(context, mSrvData.getID());
				
				if (data == null)
					break;
				
				processOper(data);
				
				// The row is deleted only after processOper returns; if it throws, the loop ends
				// with mErr set and that row stays queued.
				SwiftDBHelper.deleteOperationByID(context, data);
			}
		} 
		catch (Exception e1) 
		{
			mErr = e1;
		}
		
        mIsRuning = false;
    	
		return 0;
	}

	@Override
	public void setToInitent(Intent init) 
	{
		try 
		{
			init.putExtra("SRV_DATA_TAG", mSrvData.toDataString());
		} 
		catch (Exception e) 
		{
			// nothing todo...
		}
		init.putExtra("TASK_TYPE_TAG", getTaskType());
	}

	@Override
	public String getFileName() 
	{
		return mCurName;
	}

	@Override
	public String getID() 
	{
		// One run per account, so each account's run has its own entry.
		return "DB operation " + mSrvData.getID();
	}
	
	String mCurName;
	
	void processOper(CompoundOperationData oper)
	{
		mCurName = oper.mCommonName;
		
		// Codes handled: copy, remove, make folder. Any other code does nothing, and the
		// caller still deletes the row. A failed step throws, so its row stays queued.
		switch (oper.mOperType)
		{
			case SwiftDBHelper.COPY_OPERATION:
				
				mMsg = "coping " + oper.mContainerName  + "/" + oper.mObjectName + 
						" to " + oper.mDestContainerName + "/" + oper.mDestObjectName;
				
				mS3Client.copyObject(oper.mContainerName, oper.mObjectName, oper.mDestContainerName, oper.mDestObjectName);
				
				break;
				
			case SwiftDBHelper.DEL_OPERATION:
				
				ListObjectsRequest listObjectsRequest = S3Utils.getListRequest(oper.mContainerName, oper.mObjectName);
				
				ObjectListing objectListing = mS3Client.listObjects(listObjectsRequest);
				
				deleteFolder(objectListing);
				
				break;
				
			case SwiftDBHelper.MKDIR_OPERATION:
				
				mMsg = "making folder " + oper.mDestContainerName + "/" + oper.mDestObjectName;
				
				S3Utils.createFolder(mS3Client, oper.mDestContainerName, oper.mDestObjectName);
				
				break;
		}
	}
	
	@Override
	public int getTaskType() 
	{
		return NetTaskFactory.DB_OPER_TASK;
	}

	/**
	 * Depth first: each common prefix is emptied by recursion before its own key is deleted, then
	 * the direct objects go, then the listing's next pages, and last the listing's own prefix key.
	 */
	void deleteFolder(ObjectListing objectListing) 
	{
		 List<String> commonPrefixList =  objectListing.getCommonPrefixes();
		 String bucketName =  objectListing.getBucketName();
		 String prefix = objectListing.getPrefix();
		 
		 if (prefix != null && prefix.length() > 0)
			 mMsg = "deleting " + prefix;
		 
		 for (int i = 0; i < commonPrefixList.size(); i++) 
		 {
			 
			 ListObjectsRequest listObjectsRequest = S3Utils.getListRequest(bucketName, commonPrefixList.get(i));
			 
			 ObjectListing objectListing1 = mS3Client.listObjects(listObjectsRequest);
			 
			 deleteFolder(objectListing1);
			 
			 mS3Client.deleteObject(bucketName, commonPrefixList.get(i));
		 }
		 
		 List<S3ObjectSummary> objSumList = objectListing.getObjectSummaries();
		 
		 for (int i = 0; i < objSumList.size(); i++) 
		 {
			 mS3Client.deleteObject(bucketName, objSumList.get(i).getKey());
		 }
		 
		 if (objectListing.isTruncated())
			 deleteFolder(mS3Client.listNextBatchOfObjects(objectListing));
		
		mS3Client.deleteObject(bucketName, prefix);
	}
}
