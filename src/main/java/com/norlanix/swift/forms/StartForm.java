/*
 * Home screen: a list of saved servers framed by fixed entries for adding a server, settings,
 * about and other apps. A short click on a fixed row opens its form, and a short click on a server
 * row builds the shared client and opens ServerForm, first asking for a secret key when none is
 * stored. A long click on a server row offers Remove and Edit through an action dialog.
 * mSelectedItem carries the chosen row from the click to onActionSelected. Add and edit return
 * with REQ_FORM_SPEC, and an OK result rebuilds the list.
 */
package com.norlanix.swift.forms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlanix.s3.R;
import com.norlanix.swift.S3ServerData;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.adapters.BaseListAdapter;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.tools.S3Utils;

import java.util.ArrayList;

public class StartForm extends BaseForm implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Last clicked or long-clicked row. onActionSelected casts its mObject to S3ServerData, so it
	 * must be a server row whenever the Remove/Edit dialog is shown.
	 */
	ListItem mSelectedItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInContainer(R.layout.start_from);
		// The notice is HTML, and LinkMovementMethod makes its link respond to taps. Any failure
		// here is swallowed so the server list still gets built.
		try {
			TextView tv = (TextView) findViewById(R.id.fldNotice);
			tv.setText(Html.fromHtml(getString(R.string.app_name) + " is free for personal use. Please <a href=\"mailto:sales@company.example\"><u>contact us</u><a/> for business use."));
			tv.setClickable(true);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}
		populateServers();		
		requestPermissions();
	}

	/**
	 * Layout for n servers: Add server at 0, Settings at 1, servers at 2..n+1, About and Other
	 * apps in the last two slots. With 3 servers the array has 7 entries: servers at 2, 3, 4,
	 * About at 5 and Other apps at 6. Any exception makes this return null.
	 */
	ListItem[] getItems() {
		try {
			ArrayList<S3ServerData> srvList = SwiftDBHelper.getServerList(this);
			ListItem[] items = new ListItem[srvList.size() + 4];
			items[0] = new ListItem(getString(R.string.AddServer), R.drawable.ic_list_new_server);
			items[1] = new ListItem(getString(R.string.Settings), R.drawable.ic_list_settings);
			for (int i = 0; i < srvList.size(); i++) {
				items[i + 2] = new ListItem(srvList.get(i).getName(),
						R.drawable.ic_list_folder_s3);
				items[i + 2].mObject = srvList.get(i);
			}
			// Page title: 1 server gives "1 " plus the server string, 2 or more use the plural
			// string, 0 uses no_servers.
			if (srvList.size() == 1)
				setPageTitle(srvList.size() + " " + getString(R.string.server));
			else if (srvList.size() > 1)
				setPageTitle(srvList.size() + " " + getString(R.string.servers));
			else
				setPageTitle(getString(R.string.no_servers));
			// The last two slots are indexed from the array length so they always follow the
			// server rows, however many there are.
			items[items.length - 2] = new ListItem(getString(R.string.about),
					R.drawable.ic_about);
			items[items.length - 1] = new ListItem(getString(R.string.OtherApps),
					R.drawable.ic_menu_more);
			return items;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		ListItem li = (ListItem) l.getItemAtPosition(position);
		v.setSelected(true);
		mSelectedItem = li;
		// Fixed rows are told apart by icon ID. Server rows use ic_list_folder_s3, which matches
		// none of these branches, so they reach the mObject check at the end.
		if (li.mIconID == R.drawable.ic_list_new_server) {
			// REQ_FORM_SPEC makes onActivityResultEx reload the list when the result is
			// RESULT_OK.
			showForm(NewServerForm.class, REQ_FORM_SPEC, null);
		} else if (li.mIconID == R.drawable.ic_list_settings) {
			showForm(SettingsForm.class);
		} else if (li.mIconID == R.drawable.ic_about) {
			showForm(AboutForm.class);
		} else if (li.mIconID == R.drawable.ic_menu_more) {
			try
			{
			// Opens the store page with ACTION_VIEW. If no app can handle it, the exception is
			// shown as an error.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			startActivity(intent);
			}
			catch(Exception e)
			{
				showErrorEx(e);
			}
		} else if (li.mObject instanceof com.norlanix.swift.S3ServerData) {
			try {
				S3ServerData server = (S3ServerData) li.mObject;
				// The inherited mCurClient is set before either path runs.
				mCurClient = S3Utils.getClient(server);
				// A server with no stored secret key prompts for one first. Both paths open
				// ServerForm with REQ_ANY_FORM.
				if (server.getSecretKey() == null
						|| server.getSecretKey().length() == 0)
					doCreateContainer(server);
				else
					showForm(ServerForm.class, REQ_ANY_FORM, server.toDataString());
			} catch (Exception ex) {
				showErrorEx(ex);
			}
		}
	}
	
	@Override
	protected void onActivityResultEx(int requestCode, int resultCode, Intent data) {
		// Only add and edit results (REQ_FORM_SPEC) refresh the list. REQ_ANY_FORM from ServerForm is ignored.
		if (requestCode == REQ_FORM_SPEC && resultCode == RESULT_OK)
		{
			populateServers();
		}
	}

	/**
	 * Builds a new adapter from getItems on every call and re-registers both listeners. Called
	 * from onCreate, after Remove, and after an OK add or edit result.
	 */
	void populateServers() {
		try {
			ListView lv = (ListView) findViewById(R.id.listView);
			lv.setAdapter(new BaseListAdapter(this, getItems()));
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position,
			long id) {
		// Server rows get the Remove/Edit dialog. Other rows act like a short click, except Other
		// apps, which does nothing here. Returning true consumes the long click, so onItemClick
		// does not also fire.
		ListItem li = (ListItem) l.getItemAtPosition(position);

		if (li.mObject instanceof com.norlanix.swift.S3ServerData) {
			try {
				mSelectedItem = li;
				v.setSelected(true);
				ActionListItem[] list = {
						new ActionListItem(R.string.Remove,
								R.drawable.ic_action_remove),
						new ActionListItem(R.string.Edit,
								R.drawable.ic_action_edit) };
				showActionDialog(v, list);
			} catch (Exception ex) {
				showErrorEx(ex);
			}
		} else {
			v.setSelected(true);
			mSelectedItem = li;
			if (li.mIconID == R.drawable.ic_list_new_server) {
				showForm(NewServerForm.class, REQ_FORM_SPEC, null);
			} else if (li.mIconID == R.drawable.ic_list_settings) {
				showForm(SettingsForm.class);
			} else if (li.mIconID == R.drawable.ic_about) {
				showForm(AboutForm.class);
			}
		}
		return true;
	}

	@Override
	protected void onActionSelected(ActionListItem item) {
		try {
			// getName yields the string resource ID given to the ActionListItem, which is matched
			// against the same R.string constants.
			switch (item.getName()) {
			case R.string.Remove:
				// The server is deleted at once, with no confirmation, and the list is rebuilt
				// from the database.
				SwiftDBHelper.deleteServer(this, (S3ServerData) mSelectedItem.mObject);
				populateServers();
				break;
			case R.string.Edit:
				// Editing reuses NewServerForm with REQ_FORM_SPEC so the list refreshes after
				// saving.
				showForm(NewServerForm.class, REQ_FORM_SPEC, ((S3ServerData) mSelectedItem.mObject).toDataString());
				break;
			}
		} catch (Exception e) {
			showErrorEx(e);
		}
	}

	@Override
	protected void showQuickAction(View anchor) {
		// Does nothing when no row has been chosen yet, and offers actions only for server rows.
		if (mSelectedItem == null)
			return;
		if (mSelectedItem.mObject instanceof com.norlanix.swift.S3ServerData) {
			ActionListItem[] list = {
					new ActionListItem(R.string.Remove,
							R.drawable.ic_action_remove),
					new ActionListItem(R.string.Edit, R.drawable.ic_action_edit) };
			showActionDialog(anchor, list);
		}
	}

	/**
	 * The dialog cannot be cancelled by back or by touching outside. OK stores the typed key on
	 * serverData itself and makes the shared client with it before opening ServerForm.
	 */
	void doCreateContainer(final S3ServerData serverData) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View cont = View.inflate(this, R.layout.request_password_view, null);
		final EditText passFld = (EditText) cont.findViewById(R.id.fld_pass);
		alert.setTitle(getString(R.string.PasswordFor) + serverData.getName());
		alert.setView(cont);
		alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						S3ServerData data = serverData;
						try {
							String pass = passFld.getText().toString();
							// The key is set on the same object the list row holds. While that row
							// keeps this object, a later click finds a non-empty key and goes
							// straight to ServerForm. An empty entry leaves the key empty, so the
							// prompt appears again.
							data.setSecretKey(pass);
							mCurClient = S3Utils.getClient(data);
							showForm(ServerForm.class, REQ_ANY_FORM,	data.toDataString());
						} catch (Exception ex) {
							showErrorEx(ex);
						}
						// The dialog closes after ServerForm is opened or the error is shown.
						dialog.dismiss();
					}

				});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		alert.setCancelable(false);
		alert.create().show();
	}
	
	/**
	 * The missing permissions are requested in one call with request code 1, since a second
	 * request made while one is pending is dropped.
	 */
	void requestPermissions()
	{
		// A permission is added only if it is not yet granted. When all three are granted, nothing
		// is requested.
		ArrayList<String> missing = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
			missing.add(Manifest.permission.ACCESS_NETWORK_STATE);
		if (missing.size() > 0)
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 1);
	}
}
