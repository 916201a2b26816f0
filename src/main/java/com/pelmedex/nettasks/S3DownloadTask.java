/*
 * Copies an S3 object, or a whole folder prefix, to local storage as a background task. excute
 * picks the mode from a trailing "/" on the key: a folder is listed and mirrored by
 * downloadFolder, which recreates subfolders and calls downloadFile for each object, while a
 * single object is streamed by downloadFile into the parent directory of the local path.
 * downloadFile reads through a 16 KB buffer and rewrites mMsg with a running byte count, and
 * mIsCanceled is checked between chunks, objects and pages.
 */
package com.pelmedex.nettasks;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelmedex.tools.FilesListUtils;
import com.pelmedex.tools.S3Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class S3DownloadTask extends BaseNetTask
{
    File mLocal;
    /**
     * Expected byte size from the caller, used as the "of" figure in single-object progress text
     * and passed on through the intent.
     */
    long mTotoal;
    long mWritten;
    boolean mViewAfter;
    
    
    public S3DownloadTask(String accountID, String contName, String path, String localPath, long TotoalSize, boolean viewApp) throws IOException 
    {
    	super(accountID, contName, path);
        mLocal = new File(localPath);
        mTotoal = TotoalSize;
        mMsg = mLocal.getName() + " starting";
        mViewAfter = viewApp;
    }

    @Override
    public int excute(Context context)
    {
    	File f = null;
    	
		try 
		{
	    	mIsRuning = true;
   	    	mIsCanceled = false;
   	    	
			// Keys ending in "/" are treated as folders; this branch leaves f null, so only a
			// single-object download can be opened in a viewer afterwards.
			if (mObjectName.endsWith("/"))
			{
				ObjectListing objectListing = mS3Client.listObjects(S3Utils.getListRequest(mBucketName, mObjectName));
				downloadFolder(mLocal, objectListing, mObjectName);
			}
			else
			{
				S3Object file =  mS3Client.getObject(mBucketName, mObjectName);
				// The local name comes from the object key's short name, not from mLocal's own
				// name; only mLocal's parent directory is used.
				f = downloadFile(mLocal.getParentFile(), file, mTotoal);
			}
			
			if (f!= null && mViewAfter)
			{
				FilesListUtils.showInDefApp(context, f);
			}
	    	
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
		init.putExtra("CONTAINER_NAME", mBucketName);
		init.putExtra("OBJECT_NAME", mObjectName);
		init.putExtra("VIEW_AFTER", mViewAfter);
		
		try 
		{
			init.putExtra("SRV_DATA_TAG", mSrvData.toDataString());
		} 
		catch (Exception e) 
		{
			// nothing todo...
		}
		init.putExtra("TASK_TYPE_TAG", NetTaskFactory.DOWNLOAD_TASK);
		init.putExtra("TOTAL_SIZE_TAG", mTotoal);
	}
	
	@Override
	public int getTaskType() 
	{
		return NetTaskFactory.DOWNLOAD_TASK;
	}

	File downloadFile(File parent, S3Object file, long TotoalSize) throws Exception
	{
        int BUFFER_SIZE = 16 * 1024;
        byte[] b = new byte[BUFFER_SIZE];
       
        int read = 0;

        int written = 0;
        
    	if (mIsCanceled)
    		return null;
        
    	// Checked before the object stream is touched, so a cancelled call returns null with no
    	// local file created.
    	File localFile = new File(parent, S3Utils.getObjectShortName(file.getKey()));

    	String base = mMsg = "downloading " + localFile.getName();

    	InputStream in = null;
    	
    	FileOutputStream fOut = null;
    	
    	in = file.getObjectContent();
    	
        try
        {
        
	        if (!localFile.exists())
	        	localFile.createNewFile();
	         
	        // Opened with append set to false, so an existing local file of the same name is
	        // overwritten from the start.
	        fOut = new FileOutputStream (localFile, false);
	        
	        // read returns -1 at end of stream, which ends the loop; e.g. a 40000-byte object can
	        // arrive as 16384, 16384 and 7232 bytes. On cancel the loop stops and the partial file
	        // is still closed and returned.
	        while ((read = in.read(b)) > 0 && !mIsCanceled)
	        {
	        	fOut.write(b, 0, read);
	        	written += read;
	        	mMsg = base + "\n" + FilesListUtils.humanReadableByteCount(written) + " of " + FilesListUtils.humanReadableByteCount(TotoalSize);
	        }
	        
	        fOut.close();
	        file.close();
	        
	        return localFile;
        }
        catch (Exception ex)
        {
        	// Both streams are closed quietly so that the original exception is the one rethrown.
        	try
        	{
        		file.close();
        	}
        	catch(Exception e) { }
        	
        	if (fOut != null)
        		try
        		{fOut.close();}
        		catch(Exception e) { }
        	
        	throw ex;
        }
	}

	/**
	 * Mirrors the listing under parent: subfolders are created and recursed into first, then files
	 * are fetched, then the listing's next pages. Errors go to mErr instead of reaching excute.
	 */
	public void downloadFolder(File parent, ObjectListing objectListing, String dir)
	{
		try
		{
			List<String> objOnly = objectListing.getCommonPrefixes();

	        for (int i = 0; i < objOnly.size(); i++) 
	        {
	        	String on = S3Utils.getObjectShortName(objOnly.get(i));
	        	
	        	File dirFile = new File(parent, on);
	        	
	        	if (!dirFile.exists())
	        		dirFile.mkdirs();
	        	
	            ObjectListing objectListing1 = mS3Client.listObjects(S3Utils.getListRequest(mBucketName, objOnly.get(i)));
	            
	            downloadFolder(dirFile, objectListing1, objOnly.get(i));
	        }
	        
	 		List<S3ObjectSummary> objFull = objectListing.getObjectSummaries();
	 		
	        for (int i = 0; i < objFull.size(); i++) 
	        {
	        	// The object named exactly as the folder prefix, such as a zero-length marker key,
	        	// is skipped rather than saved as a file.
	        	if (!dir.equals(objFull.get(i).getKey()))
	        	{
		        	S3Object file =  mS3Client.getObject(mBucketName, objFull.get(i).getKey());
	
		        	if (mIsCanceled)
		        	{
		        		file.close();
		        		break;
		        	}
		        	
		        	// Each object's own listed size serves as its progress total here, not the
		        	// task's mTotoal.
		        	downloadFile(parent, file, objFull.get(i).getSize());
	        	}
	        }
	        
	        if (objectListing.isTruncated() && !mIsCanceled)
	        	downloadFolder(parent, mS3Client.listNextBatchOfObjects(objectListing), dir);
		}
		catch (Exception e)
		{
			mErr = e;
		}
	}
}
