/*
 * Runs work on an AsyncTask behind a modal "Please wait" dialog shown on the given form.
 * Subclasses override doInBackground to return a TaskResult and onTaskOK to use a successful one,
 * while a result holding an exception goes to the form's showErrorEx.
 */
package com.norlanix.swift.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.norlanix.swift.forms.BaseForm;

public class BaseS3Task<T> extends AsyncTask<String, Object, TaskResult<T>>
		implements DialogInterface.OnCancelListener {

	protected ProgressDialog mWaitDlg;
	protected BaseForm mForm;

	public BaseS3Task(BaseForm form) {
		mForm = form;
	}

	/**
	 * Registered as the dialog's cancel listener in onPreExecute, so cancelling the dialog cancels
	 * the task, which leads to onCancelled.
	 */
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}

	protected void onPreExecute() {
		try {
			mWaitDlg = ProgressDialog.show(mForm, null, "Please wait ...",
					true, true, this);
			mWaitDlg.setCanceledOnTouchOutside(false);
		} catch (Exception ex) {
		}
	}

	protected void onCancelled() {
		try {
			mWaitDlg.dismiss();
			// Subclass hook for stopping a request in progress after the dialog is dismissed.
			cancleRequest();
		} catch (Exception ex) {}
	}

	protected void cancleRequest() {
		
	}
	protected TaskResult<T> doInBackground(String... params) {
		return null;
	}

	protected void onPostExecute(TaskResult<T> result) {
		try {
			mWaitDlg.dismiss();
		} catch (Exception ex) {
		}
		Exception ex = result.getException();
		if (ex != null) {
			mForm.showErrorEx(ex);
		} else {
			onTaskOK(result);
		}
	}

	protected void onTaskOK(TaskResult<T> result) {	}
}
