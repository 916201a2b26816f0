/*
 * Runs NetTasks in the background. Each start intent is queued to a single HandlerThread, turned
 * into a task by NetTaskFactory, recorded in mTasks under its ID and then run on a new thread of
 * its own. Bound clients reach the service through MyBinder to list or cancel tasks. A
 * notification sums up the download and upload counts, and removeTask stops the service once the
 * map is empty.
 */
package com.pelmedex.nettasks;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.pelmedex.tools.NotificationHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class NetTaskService extends Service {

	public class MyBinder extends Binder {
		public NetTaskService getService() {
			return NetTaskService.this;
		}
	}

	IBinder mBinder = new MyBinder();
	/**
	 * Keyed by NetTask.getID; bound clients and the notification read it while worker threads
	 * remove entries, hence a concurrent map.
	 */
	ConcurrentHashMap<String, NetTask> mTasks = new ConcurrentHashMap<String, NetTask>();
	NotificationHelper mNotifHelper = new NotificationHelper(this);
	/**
	 * Chooses the onStartCommand return value: with redelivery the system resends the intent if
	 * the process is killed, and without it the service is not restarted.
	 */
	private boolean mRedelivery;


	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	/**
	 * Called from worker threads and from cancel. When the map becomes empty, the notification is
	 * completed and the service stops, unless an intent started after the last one handled is still
	 * queued. Synchronized with the handling of an intent, so no task is added in between.
	 */
	public synchronized void removeTask(String id) {
		mTasks.remove(id);
		if (mTasks.isEmpty()) {
			mNotifHelper.completed();
			stopSelf(mLastStartId);
		} else {
			mNotifHelper.showNotification(getNotifcationText());
		}
	}

	protected void onHandleIntent(Intent intent) {
		final NetTask task = NetTaskFactory.makeFromIntent(intent);
		if (task == null)
			return;
		if (mTasks.isEmpty())
			mNotifHelper.showNotification(getNotifcationText());
		mTasks.put(task.getID(), task);
		mNotifHelper.showNotification(getNotifcationText());
		Runnable runnable = new Runnable() {

			public void run() {
				try {
					task.excute(NetTaskService.this);
					// A task is removed when it ends with no error or after it was cancelled; one
					// that ended with an error and was not cancelled stays in the map.
					if (task.getError() == null
							|| task.isCanceled()) {
						removeTask(task.getID());
					}
				} catch (Exception e) {
					removeTask(task.getID());
				}
			}
		};
		// One thread per task, so tasks run in parallel and the handler thread is free for the
		// next intent.
		Thread th = new Thread(runnable);
		th.start();
	}

	public ArrayList<NetTask> getTasks() {
		ArrayList<NetTask> result = new ArrayList<NetTask>();
		// Returns a copy, so callers can iterate over it while workers remove tasks.
		Enumeration<NetTask> tasks = mTasks.elements();
		while (tasks.hasMoreElements())
			result.add(tasks.nextElement());
		return result;
	}

	String getNotifcationText() {
		StringBuilder result = new StringBuilder();
		int downCount = 0, upCount = 0;
		Enumeration<NetTask> tasks = mTasks.elements();
		while (tasks.hasMoreElements()) {
			NetTask task = tasks.nextElement();
			switch (task.getTaskType()) {
			case NetTaskFactory.DOWNLOAD_TASK:
				downCount++;
				break;
			case NetTaskFactory.UPLOAD_TASK:
				upCount++;
				break;
			}
		}
		// e.g. 2 downloads and 1 upload give "2 downloads\n1 uploads"; with no downloads the text
		// starts with the newline, and other task types are not counted.
		if (downCount > 0) {
			result.append(downCount);
			result.append(" downloads");
		}
		if (upCount > 0) {
			result.append("\n");
			result.append(upCount);
			result.append(" uploads");
		}
		return result.toString();
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Looper of the handler thread made in onCreate; onDestroy quits it, which ends that thread.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	private int mLastStartId;

	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Queues the intent with its startId, so intents are handled one at a time, in order, on
		// the handler thread.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (NetTaskService.this) {
				mLastStartId = msg.arg1;
				onHandleIntent((Intent) msg.obj);
			}
		}
	}

	public void cancel(String taskId) {
		NetTask task;
		try {
			task = mTasks.get(taskId);
			if (task == null)
				return;
			// A running task is only flagged, and its worker thread removes it when excute
			// returns; a task that is not running is removed at once.
			if (task.isRunning())
				task.cancel();
			else {
				removeTask(taskId);
			}
		} catch (Exception e) {
		}
	}
}
