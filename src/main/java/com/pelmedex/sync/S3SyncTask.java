package com.pelmedex.sync;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelmedex.nettasks.BaseNetTask;
import com.pelmedex.tools.S3Utils;
import com.pelmedex.tools.SMEFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Syncs a local folder both ways with the remote folder an upload of it would make: the picked
 * remote folder plus the local folder's name. The records of the last sync (SyncFileDB, one per
 * folder) tell what changed since.
 */
public class S3SyncTask extends BaseNetTask
{
    File mLocal;
    int mType;

    public S3SyncTask(String accountID, String contName, String objectName, String path, int type) throws IOException
    {
        super(accountID, contName, objectName);
        mLocal = new File(path);
        mType = type;
        mMsg = mLocal.getName() + " starting";
    }

    @Override
    public int excute(Context context)
    {
        try
        {
            mIsRuning = true;
            mIsCanceled = false;

            syncFolder(mLocal, mObjectName + mLocal.getName() + "/");

            mMsg = "complete";
        }
        catch (Exception e)
        {
            mErr = e;
        }

        mIsRuning = false;

        return 0;
    }

    /**
     * A local file with no record, or changed since its recorded local time, is uploaded. A remote
     * object with no record, or changed since its recorded remote time, is downloaded. A file
     * deleted locally since the last sync is deleted remotely. Subfolders on either side are
     * synced the same way, and the records are saved after.
     */
    void syncFolder(File dir, String prefix) throws Exception
    {
        mMsg = "syncing " + dir.getName();
        SyncFileDB db = new SyncFileDB(dir);
        File[] children = dir.listFiles(new SMEFileFilter());

        for (String name : db.getDeletedFIles(children))
        {
            mS3Client.deleteObject(mBucketName, prefix + name);
            db.removeRec(name);
        }

        HashSet<String> uploaded = new HashSet<String>();
        HashSet<String> folders = new HashSet<String>();
        for (int i = 0; i < children.length && !mIsCanceled; i++)
        {
            File child = children[i];
            if (child.isDirectory())
            {
                folders.add(child.getName());
                continue;
            }
            if (!db.hasRecord(child.getName()) || db.getSyncRecord(child).getLocalDTS() != child.lastModified())
            {
                mMsg = "uploading " + child.getName();
                mS3Client.putObject(mBucketName, prefix + child.getName(), child);
                uploaded.add(child.getName());
            }
        }

        ArrayList<S3ObjectSummary> objects = new ArrayList<S3ObjectSummary>();
        ObjectListing listing = mS3Client.listObjects(S3Utils.getListRequest(mBucketName, prefix));
        while (true)
        {
            objects.addAll(listing.getObjectSummaries());
            for (String sub : listing.getCommonPrefixes())
                folders.add(S3Utils.getObjectShortName(sub));
            if (!listing.isTruncated())
                break;
            listing = mS3Client.listNextBatchOfObjects(listing);
        }

        for (int i = 0; i < objects.size() && !mIsCanceled; i++)
        {
            S3ObjectSummary object = objects.get(i);
            // The folder's own marker object is not a file of it.
            if (object.getKey().equals(prefix))
                continue;
            File local = new File(dir, S3Utils.getObjectShortName(object.getKey()));
            long remoteTime = object.getLastModified().getTime();
            // A file uploaded just now only gets its remote time recorded.
            if (!uploaded.contains(local.getName()))
            {
                if (db.hasRecord(local.getName()) && db.getSyncRecord(local).getRemoteDTS() == remoteTime)
                    continue;
                mMsg = "downloading " + local.getName();
                mS3Client.getObject(new GetObjectRequest(mBucketName, object.getKey()), local);
            }
            db.addRecord(local, local.lastModified(), remoteTime);
        }
        db.save();

        for (String name : folders)
        {
            if (mIsCanceled)
                break;
            File sub = new File(dir, name);
            sub.mkdirs();
            syncFolder(sub, prefix + name + "/");
        }
    }

    @Override
    public String getFileName()
    {
        return mLocal.getAbsolutePath();
    }

    @Override
    public String getID()
    {
        return mLocal.getAbsolutePath();
    }

    @Override
    public void setToInitent(Intent init)
    {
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
        init.putExtra("TASK_TYPE_TAG", mType);
    }

    @Override
    public int getTaskType()
    {
        return mType;
    }
}
