/*
 * Shows the service's current tasks in a list that refreshes every second, each row with a type
 * icon, file name, progress text and a cancel icon. The form binds to NetTaskService on create,
 * and once connected populateList starts the refresh chain through mHandler. Tapping a row's
 * cancel icon asks the service to cancel the task kept in that icon's tag. onDestroy removes the
 * pending tick and unbinds.
 */
package com.pelmedex.nettasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlanix.s3.R;
import com.norlanix.swift.forms.BaseForm;

import java.util.ArrayList;

public class NetTasksForm extends BaseForm {
	
	public class TasksListAdapter extends ArrayAdapter<NetTask> {

		public TasksListAdapter(Context context, NetTask[] aItems) {
			super(context, R.layout.list_item, aItems);
		}

		public TasksListAdapter(Context context, ArrayList<NetTask> aItems) {
			super(context, R.layout.list_item, aItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row;
			if (convertView == null) {
				row = getLayoutInflater().inflate(R.layout.nettask_item,
						parent, false);
			} else {

				row = convertView;

			}

			NetTask item = getItem(position);
			// Only downloads get the download icon; every other task type shows the upload icon.
			int icon = item.getTaskType() == NetTaskFactory.DOWNLOAD_TASK ? R.drawable.stat_sys_download_done
					: R.drawable.stat_sys_upload_done;
			((ImageView) row.findViewById(R.id.type_icon))
					.setImageResource(icon);

			((TextView) row.findViewById(R.id.download_name)).setText(item
					.getFileName());

			((TextView) row.findViewById(R.id.progress_procent)).setText(item
					.getProgressMessage());

			((ImageView) row.findViewById(R.id.cancle_image))
					.setImageResource(R.drawable.ic_delete);
			// The form itself is the click listener, and the tag tells onClick which task the icon
			// belongs to.
			row.findViewById(R.id.cancle_image).setOnClickListener(
					NetTasksForm.this);
			row.findViewById(R.id.cancle_image).setTag(item);
			return row;
		}
	}

	/**
	 * Set when the service connects and cleared when it disconnects.
	 */
	NetTaskService mTaskSerivce;

	/**
	 * Each tick rebuilds the list, and populateList schedules the next tick. Once the form is
	 * finishing or destroyed, the chain stops.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (!isFinishing()) {
					populateList();
				}
			} catch (Exception e) {
				showErrorEx(e);
			}
		}
	};

	private ServiceConnection mSrcConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName classname, IBinder service) {
			mTaskSerivce = ((NetTaskService.MyBinder) service).getService();
			populateList();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mTaskSerivce = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInContainer(R.layout.base_list_view);
		Intent callS3Service = new Intent(this, NetTaskService.class);
		bindService(callS3Service, mSrcConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending tick so the list is not rebuilt after destruction; 0x01 is the only
		// message code sent.
		mHandler.removeMessages(0x01);
		unbindService(mSrcConnection);
	}

	void populateList() {
		try {
			ListView view = (ListView) findViewById(R.id.listView);
			// Each tick sets a new adapter over a fresh copy of the task list, so new tasks and
			// updated progress text appear.
			view.setAdapter(new TasksListAdapter(this, mTaskSerivce.getTasks()));
			// refresh the list every second
			mHandler.sendEmptyMessageDelayed(0x01, 1000);
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// The tag is the one set in getView; views without a NetTask tag are ignored.
			if (v.getTag() instanceof NetTask) {
				mTaskSerivce.cancel(((NetTask) v.getTag()).getID());
			}
		} catch (Exception e) {
		}
	}
}
