/*
 * Covers the transfer notification and transfers screen, the settings screen with its PIN lock and
 * operation lists, the About screen with its mail and log sending, and how a server error is
 * shown. Most tests start from launch or openBuckets and move through screens with open and
 * returnTo. The transfer test instead builds NetTaskService directly from a task intent and binds
 * the transfers screen to that same instance, so both see one task list.
 */
package com.norlanix.swift.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norlanix.s3.R;
import com.norlanix.swift.CompoundOperationData;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.nettasks.NetTask;
import com.pelmedex.nettasks.NetTaskService;
import com.pelmedex.nettasks.NetTasksForm;
import com.pelmedex.nettasks.S3UploadTask;
import com.pelmedex.tools.SMELogger;
import com.pelmedex.tools.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The transfers list, settings and PIN lock, operation lists, about, errors. */
public class SettingsAndTransfersTest extends FormsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void notificationOpensTheTransfersWhereCancelStopsAnUpload() throws Exception {
		clearS3();
		s3().createBucket("transfers");
		File dir = tmp.newFolder("many");
		// 1000 files keep the upload running long enough to open the transfers screen and cancel
		// it; the last check, fewer than 1000 objects, shows that it stopped early.
		for (int i = 0; i < 1000; i++)
			Files.write(new File(dir, "f" + i).toPath(), "x".getBytes());
		Intent intent = new Intent(app, NetTaskService.class);
		// setToInitent stores the task in the intent that starts the service.
		new S3UploadTask(localServer("local", "").toDataString(), "transfers", "", dir.getPath()).setToInitent(intent);
		NetTaskService service = Robolectric.buildService(NetTaskService.class, intent).create().startCommand(0, 1).get();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(notifications).size() == 1);
		NetTask upload = service.getTasks().get(0);
		waitFor(upload::isRunning);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// The notification counts the running uploads.
		assertEquals("1 uploads", shadowOf(shown).getContentText().toString().trim());

		// The notification's intent opens the transfers screen; binding is pointed at the running
		// service so the screen lists its task.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetTaskService.class),
				service.onBind(tap));
		ActivityController<NetTasksForm> form = Robolectric.buildActivity(NetTasksForm.class, tap).setup();
		NetTasksForm transfers = form.get();
		idle();
		assertEquals(dir.getPath(), text(transfers, R.id.download_name));
		assertFalse(text(transfers, R.id.progress_procent).isEmpty());
		// Cancel stops the upload; the service then stops itself and removes its notification.
		transfers.findViewById(R.id.cancle_image).performClick();
		waitFor(() -> shadowOf(service).isStoppedBySelf() && !upload.isRunning());
		assertTrue(upload.isCanceled());
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(s3().listObjects("transfers").getObjectSummaries().size() < 1000);

		// After the screen is recreated, its refresh handler must hold no pending message 1, so
		// the refresh loop ends with the screen.
		Handler refresh = ReflectionHelpers.getField(transfers, "mHandler");
		form.recreate();
		assertFalse(refresh.hasMessages(1));
	}

	@Test
	public void pinLockIsAskedAtStartAndOnReturnUntilSwitchedOff() throws Exception {
		// One queued operation, so the settings screen shows 1 before it is cleared.
		SwiftDBHelper.addOperation(app, SwiftDBHelper.DEL_OPERATION, 1, "b", "x/", null, null, "Delete x/");
		StartForm start = launch();
		tapRow(start, "Settings");
		SettingsForm settings = open(start);
		assertEquals("1", text(settings, R.id.opersCount));
		click(settings, R.id.clearDBBtn);
		assertEquals("0", text(settings, R.id.opersCount));
		((CheckBox) settings.findViewById(R.id.checkBox1)).setChecked(true);
		// A 3-digit PIN is refused with a field error and nothing is stored; "1234" is accepted.
		type(settings, R.id.pin_value, "123");
		click(settings, R.id.btn_save);
		assertNotNull(((EditText) settings.findViewById(R.id.pin_value)).getError());
		assertNull(new SettingsStore(app).getPin());
		type(settings, R.id.pin_value, "1234");
		click(settings, R.id.btn_save);
		returnTo(start, settings);

		// On the next launch, the PIN is asked before anything else.
		start = launch();
		PinDialogForm pin = open(start);
		type(pin, R.id.pin_fld, "9999");
		click(pin, R.id.btn_ok);
		// A wrong PIN keeps the dialog open; back closes it, but the start screen asks again.
		assertFalse(pin.isFinishing());
		pin.onBackPressed();
		returnTo(start, pin);
		pin = open(start);
		type(pin, R.id.pin_fld, "1234");
		click(pin, R.id.btn_ok);
		returnTo(start, pin);
		// After the right PIN nothing further is started.
		assertNull(nextIntent(start));

		// Pausing and resuming the start screen asks for the PIN again.
		lifecycles.get(start).pause().resume();
		pin = open(start);
		// verifyPin accepts only the stored value; a longer value and null both fail.
		assertTrue(pin.verifyPin("1234"));
		assertFalse(pin.verifyPin("12345"));
		assertFalse(pin.verifyPin(null));
		type(pin, R.id.pin_fld, "1234");
		click(pin, R.id.btn_ok);
		returnTo(start, pin);

		tapRow(start, "Settings");
		settings = open(start);
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBox1)).isChecked());
		((CheckBox) settings.findViewById(R.id.checkBox1)).setChecked(false);
		// Unchecking and saving removes the PIN, so even an empty entry no longer verifies and the
		// next launch asks nothing.
		click(settings, R.id.btn_save);
		assertNull(new SettingsStore(app).getPin());
		assertFalse(settings.verifyPin(""));
		start = launch();
		assertNull(nextIntent(start));
	}

	@Test
	public void operationListsDeleteTheTappedRow() throws Exception {
		SwiftDBHelper.addOperation(app, SwiftDBHelper.COPY_OPERATION, 1, "b", "x/a", "c", "x/a", "Copying x/");
		SwiftDBHelper.addOperation(app, SwiftDBHelper.COPY_OPERATION, 1, "b", "x/b", "c", "x/b", "Copying x/");
		SwiftDBHelper.addOperation(app, SwiftDBHelper.DEL_OPERATION, 1, "b", "y/", null, null, "Deleting y/");
		// One of the three operations is taken and deleted as done, leaving one copy and the
		// delete.
		CompoundOperationData done = SwiftDBHelper.getNextOperation(app, 1);
		SwiftDBHelper.deleteOperationByID(app, done);
		StartForm start = launch();
		tapRow(start, "Settings");
		SettingsForm settings = open(start);

		click(settings, R.id.pendingBtn);
		PendingOperationsForm pending = open(settings);
		assertEquals("Copying x/|Deleting y/", rows(pending));
		// Tapping a row and confirming deletes that operation, leaving one in the database.
		tapRow(pending, "Deleting y/");
		ConfirmDlgActivity confirm = open(pending);
		click(confirm, R.id.btnOK);
		returnTo(pending, confirm);
		assertEquals("Copying x/", rows(pending));
		assertEquals(1, SwiftDBHelper.getOperationsCount(app));

		click(settings, R.id.logsBtn);
		// The log lists the remaining copy, and confirming on its row empties the list.
		DBOperationsLog log = open(settings);
		assertEquals("Copying x/", rows(log));
		tapRow(log, "Copying x/");
		confirm = open(log);
		click(confirm, R.id.btnOK);
		returnTo(log, confirm);
		assertEquals("", rows(log));
	}

	@Test
	public void aboutContactLogsAndOtherApps() throws Exception {
		StartForm start = launch();
		tapRow(start, "Other apps");
		Intent store = nextIntent(start);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Other apps opens an https link in a view intent.
		assertTrue(store.getDataString().startsWith("https://"));

		SMELogger.logString(app, "something happened");
		tapRow(start, "About");
		AboutForm about = open(start);
		click(about, R.id.contacts_fld);
		Intent mail = nextIntent(about);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Tapping the contact field starts a mail with exactly one address.
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		// Tapping the title sends the logs as text, including the logged line; afterwards no log
		// files remain.
		click(about, R.id.page_title);
		Intent logs = nextIntent(about);
		assertEquals(Intent.ACTION_SEND, logs.getAction());
		assertTrue(logs.getStringExtra(Intent.EXTRA_TEXT).contains("something happened"));
		assertEquals(0, SMELogger.getLogFiles(app, false).length);

		SMELogger.logString(app, "zipped");
		// With these flags the logs are sent as an attachment whose content URI serves data
		// starting with "PK", the ZIP signature.
		SMELogger.sendLogFiles(about, "logs", "support@vendor.example", true, false);
		Uri zip = nextIntent(about).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", zip.getScheme());
		assertTrue(fetch(zip.toString()).startsWith("PK"));
	}

	@Test
	public void failureShowsItsMessageAndIsLogged() throws Exception {
		clearS3();
		BucketsForm buckets = openBuckets("/tmp");
		click(buckets, R.id.menuIcon);
		chooseMenu("Create bucket");
		GetNameDialogActivity name = open(buckets);
		// The server refuses a bucket name with uppercase letters and an underscore; its message
		// is shown in full and also written to the log.
		type(name, R.id.fld_txt_name, "Bad_Name");
		click(name, R.id.btnOK);
		returnTo(buckets, name);
		ErrorDialog error = open(buckets);
		String message = text(error, R.id.text_pane);
		assertTrue(message, message.contains("uppercase"));
		assertTrue(SMELogger.logsText(app).contains(message));
		click(error, R.id.btn_ok);
		returnTo(buckets, error);
	}
}
