/*
 * Settings screen for the PIN lock and the operations log. onResume reloads the stored PIN from
 * SettingsStore, which sets the checkbox and PIN field visibility, and shows the current
 * operations count. Save stores either the validated PIN or null when the lock is unchecked, then
 * closes. The other buttons clear all operations or open the log and pending-operations screens.
 */
package com.norlanix.swift.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norlanix.s3.R;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.tools.SettingsStore;

public class SettingsForm extends  BaseForm {

	/**
	 * Created in onResume, so doSave depends on onResume having run first.
	 */
	SettingsStore mStore;
	int mOperations;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addInContainer(R.layout.settings_form);
		setPageTitle(getString(R.string.Settings));

		
		CheckBox pinLock = (CheckBox) findViewById(R.id.checkBox1);
		pinLock
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The PIN field and its label follow the checkbox whenever its state
						// changes.
						if (isChecked) {
							findViewById(R.id.pin_value)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.pin_lbl).setVisibility(
									View.VISIBLE);
						} else {
							findViewById(R.id.pin_value).setVisibility(
									View.GONE);
							findViewById(R.id.pin_lbl).setVisibility(View.GONE);
						}

					}
				});
		
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.clearDBBtn).setOnClickListener(this);
		findViewById(R.id.logsBtn).setOnClickListener(this);
		findViewById(R.id.pendingBtn).setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		mStore = new SettingsStore(this);
		String pin = mStore.getPin();

		// A stored PIN checks the box, shows both views and fills the field. No PIN unchecks the
		// box and hides both.
		if (pin != null) {
			findViewById(R.id.pin_value).setVisibility(View.VISIBLE);
			findViewById(R.id.pin_lbl).setVisibility(View.VISIBLE);
			((CheckBox) findViewById(R.id.checkBox1)).setChecked(true);
			((EditText) findViewById(R.id.pin_value)).setText(pin);
		} else {
			findViewById(R.id.pin_lbl).setVisibility(View.GONE);
			findViewById(R.id.pin_value).setVisibility(View.GONE);
			((CheckBox) findViewById(R.id.checkBox1)).setChecked(false);
		}
		
		mOperations = SwiftDBHelper.getOperationsCount(this);
		((TextView) findViewById(R.id.opersCount)).setText(Integer.toString(mOperations));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_save:
			doSave();
			break;
		case R.id.clearDBBtn:
			// Deletes every operation row, then reads the count back from the database rather than
			// assuming zero.
			SwiftDBHelper.deleteAllOperations(this);
			mOperations = SwiftDBHelper.getOperationsCount(this);
			((TextView) findViewById(R.id.opersCount)).setText(Integer.toString(mOperations));
			Toast.makeText(this, "Database Logs Cleared",
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.logsBtn:
			showForm(DBOperationsLog.class);
			break;
		case R.id.pendingBtn:
			showForm(PendingOperationsForm.class);
			break;
		default:
			break;
		}
	}

	void doSave() {
		try {
			String p = null;
			CheckBox b = (CheckBox) findViewById(R.id.checkBox1);
			if (b.isChecked()) {
				// getFieldWithErr is passed 4 and 10 for the PIN. A null result returns without
				// saving and keeps the form open.
				p = getFieldWithErr(R.id.pin_value, 4,
						10, R.string.PinValue);
				if (p == null)
					return;
			}

			// With the box unchecked, p stays null, and null is what goes to setPin.
			mStore.setPin(p);
			doFinish(RESULT_OK, null);
		} catch (Exception ex) {
			showErrorEx(ex);
		}
	}
	

}
