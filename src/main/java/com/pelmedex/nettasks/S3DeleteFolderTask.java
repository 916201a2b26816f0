/*
 * Deletes a folder-like prefix from an S3 bucket as a background task: excute lists the keys under
 * the given object name, deleteFolder walks that listing depth first and page by page, and the
 * folder key itself is removed last. Progress text goes to mMsg and any exception to mErr, so
 * excute returns 0 either way and the caller reads the outcome from those fields.
 */
package com.pelmedex.nettasks;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelmedex.tools.S3Utils;

import java.io.IOException;
import java.util.List;

public class S3DeleteFolderTask extends BaseNetTask 
{
	public S3DeleteFolderTask(String accountID, String contName, String objName) throws IOException
	{
		super(accountID, contName, objName);
	}

	@Override
	public int excute(Context context) 
	{
		try 
		{
			mMsg = "deleting " + mObjectName;
			
			ListObjectsRequest listObjectsRequest = S3Utils.getListRequest(mBucketName, mObjectName);
			
			ObjectListing objectListing = mS3Client.listObjects(listObjectsRequest);
			
			deleteFolder(objectListing);
			
			// Deleted after the recursive pass because deleteFolder removes only the keys its
			// listings return, not the folder key this task was given.
			mS3Client.deleteObject(mBucketName, mObjectName);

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
	public String getID() 
	{
		// Bucket and key are joined with no separator, e.g. bucket "docs" and key "old/" give
		// "docsold/".
		return mBucketName + mObjectName;
	}
	
	@Override
	public void setToInitent(Intent init) 
	{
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
		init.putExtra("TASK_TYPE_TAG", getTaskType());
	}

	@Override
	public String getFileName() 
	{
		return mObjectName;
	}
	
	@Override
	public int getTaskType() 
	{
		return NetTaskFactory.DELETE_FOLDER_TASK;
	}

	/**
	 * Recurses into each common prefix before deleting that prefix key, then deletes the objects
	 * listed directly at this level, then those of the listing's next pages.
	 */
	void deleteFolder(ObjectListing objectListing) 
	{
		 List<String> commonPrefixList =  objectListing.getCommonPrefixes();
		 String prefix = objectListing.getPrefix();
		 
		 if (prefix != null && prefix.length() > 0)
			 mMsg = "deleting " + prefix;
		 
		 for (int i = 0; i < commonPrefixList.size(); i++) 
		 {
			 
			 ListObjectsRequest listObjectsRequest = S3Utils.getListRequest(mBucketName, commonPrefixList.get(i));
			 
			 ObjectListing objectListing1 = mS3Client.listObjects(listObjectsRequest);
			 
			 deleteFolder(objectListing1);
			 
			 mS3Client.deleteObject(mBucketName, commonPrefixList.get(i));
		 }
		 
		 List<S3ObjectSummary> objSumList = objectListing.getObjectSummaries();
		 
		 for (int i = 0; i < objSumList.size(); i++) 
		 {
			 mS3Client.deleteObject(mBucketName, objSumList.get(i).getKey());
		 }
		 
		 // A truncated listing holds only one page; the next page is fetched from this listing and
		 // handled the same way, by recursion, until a page is not truncated.
		 if (objectListing.isTruncated())
			 deleteFolder(mS3Client.listNextBatchOfObjects(objectListing));
	}
}
