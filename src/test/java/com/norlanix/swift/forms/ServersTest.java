/*
 * Covers the server list on the start screen: adding a server through the form, refusing empty
 * fields or a wrong key, editing, removing, checking field length bounds, and opening a server
 * whose secret key is missing. The helpers chain together: fillNewServer opens the form from the
 * "Add server" row and types the local server's URL and access key with a chosen secret. addServer
 * then picks a default folder with Browse, saves, and returns to the start screen. Servers that a
 * test needs but that are not created through the form are added straight to the database.
 */
package com.norlanix.swift.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norlanix.s3.R;
import com.norlanix.swift.S3ServerData;
import com.norlanix.swift.db.SwiftDBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Add, edit, remove and open a server, from the server list. */
public class ServersTest extends FormsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fills the form without saving, so a test can pass a wrong secret or an empty name and then
	 * choose what to press.
	 */
	NewServerForm fillNewServer(StartForm start, String name, String secret) throws Exception {
		tapRow(start, "Add server");
		NewServerForm form = open(start);
		S3ServerData local = localServer(name, "");
		type(form, R.id.fld_srv_name, name);
		type(form, R.id.fld_url, local.getFullURL());
		type(form, R.id.fld_usr_name, local.getAccessKey());
		type(form, R.id.fld_pass, secret);
		return form;
	}

	/** Adds the local server through the form; the default folder is picked with Browse. */
	StartForm addServer(String name) throws Exception {
		// The form gets the local server's real secret, so saving connects and stores it.
		StartForm start = launch();
		NewServerForm form = fillNewServer(start, name, localServer(name, "").getSecretKey());
		click(form, R.id.btn_browse);
		File folder = tmp.newFolder("downloads");
		pickLocalFolder(form, folder);
		// Browse writes the absolute path of the chosen folder into the default folder field.
		assertEquals(folder.getAbsolutePath(), text(form, R.id.def_folder));

		click(form, R.id.btn_save);
		returnTo(start, form);
		return start;
	}

	@Test
	public void addServerStoresAndListsIt() throws Exception {
		StartForm start = addServer("local");
		// Stored servers are listed between the Settings row and the About row.
		assertEquals("Add server|Settings|local|About|Other apps", rows(start));
		assertEquals("1 server", text(start, R.id.page_title));
	}

	@Test
	public void emptyFieldOrWrongKeyStoresNothing() throws Exception {
		StartForm start = launch();
		NewServerForm form = fillNewServer(start, "", "x");
		// The empty name stops the save before any connection: the field shows an error and the
		// form stays open.
		click(form, R.id.btn_save);
		assertNotNull(((EditText) form.findViewById(R.id.fld_srv_name)).getError());
		assertTrue(!form.isFinishing());

		type(form, R.id.fld_srv_name, "wrong");
		type(form, R.id.def_folder, "/tmp");
		// With the fields now filled, the save tries to connect with the wrong secret "x", opens
		// an error dialog and stores no server.
		click(form, R.id.btn_save);
		ErrorDialog error = open(form);
		assertEquals("Unable to connect server, please check settings again", text(error, R.id.text_pane));
		assertEquals(0, SwiftDBHelper.getServerList(app).size());
	}

	@Test
	public void editServerUpdatesTheRow() throws Exception {
		StartForm start = addServer("local");
		longPressRow(start, "local");
		chooseMenu("Edit");
		NewServerForm form = open(start);
		assertEquals("local", text(form, R.id.fld_srv_name));
		type(form, R.id.fld_srv_name, "renamed");
		// Saving an edited server updates its row instead of adding a second one.
		click(form, R.id.btn_save);
		returnTo(start, form);
		assertEquals("Add server|Settings|renamed|About|Other apps", rows(start));
	}

	@Test
	public void removeServerFromMenuOrEditForm() throws Exception {
		StartForm start = addServer("one");
		SwiftDBHelper.addServer(app, localServer("two", "/tmp"));
		// The second server goes straight into the database, so the list has to be reloaded before
		// its row appears.
		start.populateServers();
		longPressRow(start, "one");
		chooseMenu("Remove");
		assertEquals("Add server|Settings|two|About|Other apps", rows(start));

		longPressRow(start, "two");
		chooseMenu("Edit");
		NewServerForm form = open(start);
		// Deleting from the edit form goes through a confirmation; after both screens return, the
		// list is empty.
		click(form, R.id.btn_del);
		ConfirmDlgActivity confirm = open(form);
		click(confirm, R.id.btnOK);
		returnTo(form, confirm);
		returnTo(start, form);
		assertEquals("no servers", text(start, R.id.page_title));
	}

	@Test
	public void fieldBoundsRefuseTooShortAndTooLong() {
		// Built without any server, since only field checks are made here.
		NewServerForm form = Robolectric.buildActivity(NewServerForm.class).setup().get();
		type(form, R.id.fld_srv_name, "");
		// getFieldWithErr returns the text when its length is within the bounds, otherwise null,
		// and it sets an error naming the label. An empty name with a minimum of 1 fails with the
		// message below.
		assertNull(form.getFieldWithErr(R.id.fld_srv_name, 1, -1, R.string.NameOfTheServer));
		assertEquals("Please provide the name of the server",
				((EditText) form.findViewById(R.id.fld_srv_name)).getError().toString());
		// With a minimum of 0 the empty text passes and comes back as "".
		assertEquals("", form.getFieldWithErr(R.id.fld_srv_name, 0, -1, R.string.Password));
		type(form, R.id.fld_srv_name, "abc");
		// Bounds 4 to 10 are inclusive: "abc" (3) fails, "abcd" (4) and "abcdefghij" (10) pass,
		// and 11 characters fail.
		assertNull(form.getFieldWithErr(R.id.fld_srv_name, 4, 10, R.string.PinValue));
		type(form, R.id.fld_srv_name, "abcd");
		assertEquals("abcd", form.getFieldWithErr(R.id.fld_srv_name, 4, 10, R.string.PinValue));
		type(form, R.id.fld_srv_name, "abcdefghij");
		assertEquals("abcdefghij", form.getFieldWithErr(R.id.fld_srv_name, 4, 10, R.string.PinValue));
		type(form, R.id.fld_srv_name, "abcdefghijk");
		assertNull(form.getFieldWithErr(R.id.fld_srv_name, 4, 10, R.string.PinValue));
		// With 0 as the maximum, the 11-character text passes.
		assertEquals("abcdefghijk", form.getFieldWithErr(R.id.fld_srv_name, 4, 0, R.string.PinValue));
	}

	@Test
	public void openServerAsksForAMissingSecretKey() throws Exception {
		// The server is emptied so that the bucket list later shows only "opened".
		clearS3();
		S3ServerData server = localServer("nokey", "/tmp");
		String secret = server.getSecretKey();
		// Stored with an empty secret key, so opening the server asks for it.
		server.setSecretKey("");
		SwiftDBHelper.addServer(app, server);
		StartForm start = launch();
		tapRow(start, "nokey");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.fld_pass)).setText(secret);
		// Confirming with the typed secret opens the server screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerForm serverForm = open(start);
		assertEquals("Files on server|Files on device", rows(serverForm));
		assertEquals("nokey", text(serverForm, R.id.page_title));

		// Created after the server is open, the bucket still appears because the list is fetched
		// when the bucket screen opens.
		s3().createBucket("opened");
		tapRow(serverForm, "Files on server");
		BucketsForm buckets = open(serverForm);
		assertEquals("opened", rows(buckets));
	}
}
