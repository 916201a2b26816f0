/*
 * Rebuilds a NetTask from the extras of an Intent, keyed by the tag constants, so a task described
 * in an Intent can be created inside the service. TASK_TYPE_TAG picks the task class, and the
 * other extras are passed to its constructor. setToInitent hands the reverse direction, writing a
 * task into an Intent, to the task itself.
 */
package com.pelmedex.nettasks;

import android.content.Intent;

import com.pelmedex.sync.S3SyncTask;

public class NetTaskFactory {
	public final static String TASK_TYPE_TAG = "TASK_TYPE_TAG";
	public final static String SRV_DATA_TAG = "SRV_DATA_TAG";
	public final static String TOTAL_SIZE_TAG  = "TOTAL_SIZE_TAG";
	public final static String LOCAL_FILE_TAG = "LOCAL_FILE_TAG";
	public final static String REMOTE_URL_TAG = "REMOTE_URL_TAG";

	public final static String VIEW_AFTER = "VIEW_AFTER";
	public final static String CONTAINER_NAME = "CONTAINER_NAME";
	public final static String OBJECT_NAME = "OBJECT_NAME";
	public final static String TENANT_NAME = "TENANT_NAME";

	public final static int DOWNLOAD_TASK = 1;
	public final static int UPLOAD_TASK= 2;
	public final static int ADDLOCALC2SYNC_TASK = 3;
	public final static int SYNC_TASK = 4;
	public final static int ADDREMOTE2SYNC_TASK = 5;
	public final static int DELETE_FOLDER_TASK = 6;
	public final static int DB_OPER_TASK = 7;

	static public NetTask makeFromIntent(Intent intent) {
		// A missing type extra reads as 0, which matches no task code, so null is returned at
		// once.
		int type = intent.getIntExtra(TASK_TYPE_TAG, 0);
		if (type == 0)
			return null;
		// Any exception thrown while building a task is swallowed and yields null, so callers must
		// treat null as "no task".
		try {
			// ADDREMOTE2SYNC_TASK and any unknown code have no case and return null.
			switch (type) {
			case UPLOAD_TASK:
				return new S3UploadTask(
						intent.getStringExtra(SRV_DATA_TAG),
						intent.getStringExtra(CONTAINER_NAME),
						intent.getStringExtra(OBJECT_NAME),
						intent.getStringExtra(LOCAL_FILE_TAG));

			case DOWNLOAD_TASK:
			{
				// When absent, the total size defaults to 1 and VIEW_AFTER defaults to false.
				return new S3DownloadTask(
						intent.getStringExtra(SRV_DATA_TAG),
						intent.getStringExtra(CONTAINER_NAME),
						intent.getStringExtra(OBJECT_NAME),
						intent.getStringExtra(LOCAL_FILE_TAG),
						intent.getLongExtra(TOTAL_SIZE_TAG, 1),
						intent.getBooleanExtra(VIEW_AFTER, false));
			}

			case DELETE_FOLDER_TASK:
				return new S3DeleteFolderTask(
						intent.getStringExtra(SRV_DATA_TAG),
						intent.getStringExtra(CONTAINER_NAME),
						intent.getStringExtra(OBJECT_NAME));
			case ADDLOCALC2SYNC_TASK:
			case SYNC_TASK:
				// Both sync codes build an S3SyncTask, with the code passed on unchanged.
				return new S3SyncTask(
						intent.getStringExtra(SRV_DATA_TAG),
						intent.getStringExtra(CONTAINER_NAME),
						intent.getStringExtra(OBJECT_NAME),
						intent.getStringExtra(LOCAL_FILE_TAG),
						type);
			case DB_OPER_TASK:
				return new S3DBBaseTask(
						intent.getStringExtra(SRV_DATA_TAG));
			}

		} catch (Exception e) {
			// nothing to do
		}

		return null;
	}

	public static void setToInitent(NetTask nettask, Intent intent) {
		nettask.setToInitent(intent);
	}
}
