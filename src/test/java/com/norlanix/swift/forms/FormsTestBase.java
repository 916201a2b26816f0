package com.norlanix.swift.forms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.norlanix.swift.S3ServerData;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.nettasks.NetTaskService;
import com.norlanix.s3.R;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.tools.FileStore;
import com.pelmedex.tools.S3Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's forms as a user does: from the launcher, through started activities, list
 * rows, the QuickAction popup and dialogs. The S3 server is the local one from stubs/s3proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FormsTestBase {
	protected Application app;
	/** The request code each opened form was started with, to hand its result back. */
	final Map<Activity, Integer> requestCodes = new HashMap<>();
	/** Each opened form's lifecycle, to pause and resume it as the platform does. */
	protected final Map<Activity, ActivityController<?>> lifecycles = new HashMap<>();

	@Before
	public void setUpForms() {
		app = RuntimeEnvironment.getApplication();
		// Background tasks run at once; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BaseForm.mLastStopped = null;
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	/** Empties the local S3 server, for tests that use it. */
	protected static void clearS3() throws Exception {
		AmazonS3Client s3 = s3();
		for (Bucket bucket : s3.listBuckets()) {
			List<String> keys = new ArrayList<>();
			do {
				keys.clear();
				for (S3ObjectSummary object : s3.listObjects(bucket.getName()).getObjectSummaries())
					keys.add(object.getKey());
				// Contents before their folder: the server's file store keeps folders as directories.
				keys.sort(Collections.reverseOrder());
				for (String key : keys)
					s3.deleteObject(bucket.getName(), key);
			} while (!keys.isEmpty());
			s3.deleteBucket(bucket.getName());
		}
	}

	static Properties s3Properties() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/s3proxy/s3proxy.properties")) {
			p.load(in);
		}
		return p;
	}

	/** A server entry for the local S3 server. */
	protected static S3ServerData localServer(String name, String defFolder) throws Exception {
		Properties p = s3Properties();
		S3ServerData data = new S3ServerData();
		data.setID(-1);
		data.setName(name);
		data.setUrl(p.getProperty("s3proxy.endpoint"));
		data.setBucketName("");
		data.setAccessKey(p.getProperty("s3proxy.identity"));
		data.setSecretKey(p.getProperty("s3proxy.credential"));
		data.setDefFolder(defFolder);
		return data;
	}

	/** A client of its own, to set up and check the server's side. */
	protected static AmazonS3Client s3() throws Exception {
		return S3Utils.getClient(localServer("check", ""));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Starts the app from its launcher intent and lets the splash pass. */
	protected StartForm launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(SplashForm.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return open(splash);
	}

	/** Stores the local server, then opens it from the server list and taps entry. */
	protected <T extends Activity> T openServer(String defFolder, String entry) throws Exception {
		SwiftDBHelper.addServer(app, localServer("local", defFolder));
		StartForm start = launch();
		tapRow(start, "local");
		ServerForm server = open(start);
		tapRow(server, entry);
		return open(server);
	}

	protected BucketsForm openBuckets(String defFolder) throws Exception {
		return openServer(defFolder, "Files on server");
	}

	/** Runs the service the form started, as the platform does for that intent, until it stops. */
	protected NetTaskService runService() throws InterruptedException {
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service was started", intent);
		ServiceController<NetTaskService> controller = Robolectric.buildService(NetTaskService.class, intent);
		NetTaskService service = controller.create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	/** Builds and shows the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Activity from) {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no form was started", started);
		Intent intent = started.intent;
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> lifecycle = Robolectric.buildActivity(cls, intent).setup();
			T form = lifecycle.get();
			lifecycles.put(form, lifecycle);
			requestCodes.put(form, started.requestCode);
			idle();
			return form;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity started, by a form or by the app; null when none. */
	protected static Intent nextIntent(Activity any) {
		ShadowActivity.IntentForResult started = shadowOf(any).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	/** Hands the result of a finished form back to the form that started it. */
	protected void returnTo(Activity parent, Activity child) {
		idle();
		assertTrue("form did not finish", child.isFinishing());
		shadowOf(parent).callOnActivityResult(requestCodes.get(child), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	protected static String text(Activity form, int id) {
		return text(form.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void type(Activity form, int id, String value) {
		((TextView) form.findViewById(id)).setText(value);
	}

	protected void click(Activity form, int id) {
		form.findViewById(id).performClick();
		idle();
	}

	protected static ListView list(Activity form) {
		return (ListView) form.findViewById(R.id.listView);
	}

	/** The main texts of the list's rows, in order. */
	/** The text a row shows: a list item's main text, an action's name, or its main_row. */
	static String rowText(Activity form, int pos) {
		Object item = list(form).getAdapter().getItem(pos);
		if (item instanceof ActionListItem)
			return form.getString(((ActionListItem) item).getName());
		if (item instanceof ListItem)
			return String.valueOf(((ListItem) item).mMainTxt);
		return text(list(form).getAdapter().getView(pos, null, list(form)), R.id.main_row);
	}

	protected static String rows(Activity form) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list(form).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(i == 0 ? "" : "|").append(rowText(form, i));
		return sb.toString();
	}

	/** The position of the row showing mainText, or of the list item holding that object; -1 if none. */
	protected static int position(Activity form, Object textOrObject) {
		ListAdapter adapter = list(form).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (textOrObject.equals(rowText(form, i))
					|| item instanceof ListItem && textOrObject.equals(((ListItem) item).mObject))
				return i;
		}
		return -1;
	}

	View rowView(Activity form, int pos) {
		assertTrue("no such row in " + rows(form), pos >= 0);
		ListView lv = list(form);
		lv.setSelection(pos);
		idle();
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		assertNotNull("row not shown", row);
		return row;
	}

	protected void tapRow(Activity form, Object mainText) {
		int pos = position(form, mainText);
		ListView lv = list(form);
		lv.performItemClick(rowView(form, pos), pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	protected void longPressRow(Activity form, Object mainText) {
		int pos = position(form, mainText);
		ListView lv = list(form);
		lv.getOnItemLongClickListener().onItemLongClick(lv, rowView(form, pos), pos,
				lv.getItemIdAtPosition(pos));
		idle();
	}

	/** Opens folders in the local folder picker that {@code from} started, down to target, and
	 * selects it; the choice travels back up the chain of opened folders. */
	protected void pickLocalFolder(Activity from, File target) {
		List<LocalFilesBrowser> chain = new ArrayList<>();
		chain.add(open(from));
		while (!target.equals(last(chain).mCurDir)) {
			File next = target;
			while (last(chain).mCurDir != null ? !last(chain).mCurDir.equals(next.getParentFile())
					: position(last(chain), next) < 0)
				next = next.getParentFile();
			tapRow(last(chain), next);
			tapRow(last(chain), next);
			chain.add(open(last(chain)));
		}
		click(last(chain), R.id.btn_save);
		for (int i = chain.size() - 1; i >= 0; i--)
			returnTo(i == 0 ? from : chain.get(i - 1), chain.get(i));
	}

	static LocalFilesBrowser last(List<LocalFilesBrowser> chain) {
		return chain.get(chain.size() - 1);
	}

	/** Answers the dialog or folder picker that form opened: name (when given), then OK or select. */
	protected void answer(Activity form, String name) {
		Activity dialog = open(form);
		if (name != null)
			type(dialog, R.id.fld_txt_name, name);
		click(dialog, dialog instanceof SelectFolderForm ? R.id.btn_save : R.id.btnOK);
		returnTo(form, dialog);
	}

	/** Picks a bucket, then a folder in it (its root when null), which it may first create. */
	protected void pickRemoteFolder(Activity from, String bucket, String folder, boolean create) {
		BucketsForm buckets = open(from);
		tapRow(buckets, bucket);
		SelectRemoteFolderForm picker = open(buckets);
		if (create) {
			click(picker, R.id.btn_create_folder);
			answer(picker, folder);
		}
		if (folder != null)
			tapRow(picker, folder);
		click(picker, R.id.btn_save);
		returnTo(buckets, picker);
		returnTo(from, buckets);
	}

	/** Sorts the form's list from its menu with the sort form's radio button. */
	protected void sortBy(Activity form, int sortButton) {
		click(form, R.id.menuIcon);
		chooseMenu("Sort by");
		SortOptionsForm sort = open(form);
		((RadioButton) sort.findViewById(sortButton)).setChecked(true);
		click(sort, R.id.btn_save);
		returnTo(form, sort);
	}

	protected static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The text a link or a content URI serves. */
	protected String fetch(String uri) throws Exception {
		try (InputStream in = uri.startsWith("content:") ? app.getContentResolver().openInputStream(Uri.parse(uri))
				: new URL(uri).openStream()) {
			return new String(FileStore.readStream(in), StandardCharsets.UTF_8);
		}
	}

	/** Taps the item titled {@code title} in the QuickAction popup shown last. */
	protected void chooseMenu(String title) {
		View content = shadowOf(app).getLatestPopupWindow().getContentView();
		View item = findText(content, title);
		assertNotNull("no menu item " + title, item);
		item.performClick();
		idle();
	}

	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
