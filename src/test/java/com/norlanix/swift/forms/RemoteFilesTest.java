/*
 * Drives the bucket file browser, RemoteFilesBorwser, against a local S3 server, checking each
 * result on screen and in the bucket itself. setUp seeds bucket "files" with two keys under docs/
 * and one at the root, so the browser starts with one folder and one file. Each test opens the
 * browser through openBucket, acts through row taps, menu choices and dialog answers, then checks
 * the screen with rows and text and the bucket with keys, count and content. Folder transfers are
 * queued for NetTaskService, so their asserts come only after runService. The sort order is a
 * static field that every browser shares, which is why resetSort restores it after each test.
 */
package com.norlanix.swift.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.norlanix.s3.R;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.nettasks.NetTaskService;
import com.pelmedex.nettasks.S3DeleteFolderTask;
import com.pelmedex.tools.SortCriteriaEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The remote file browser of a bucket. */
public class RemoteFilesTest extends FormsTestBase {
	/**
	 * A fresh directory for each test, which openBucket passes on as the device folder the browser
	 * downloads into and picks uploads from.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Client to the local server, used to seed and inspect buckets directly without going through
	 * the screens.
	 */
	AmazonS3Client s3;
	File local;

	@Before
	public void setUp() throws Exception {
		// The server is emptied first so that keys from another test never appear in the expected
		// row strings or in the zero-key checks.
		clearS3();
		s3 = s3();
		s3.createBucket("files");
		// docs/a.txt and docs/sub/c.txt make docs a folder that holds both a file and a subfolder,
		// which the folder download and copy tests rely on.
		s3.putObject("files", "docs/a.txt", "a");
		s3.putObject("files", "docs/sub/c.txt", "c");
		// The two-byte content "zz" is smaller than any other file, which the size sort test
		// depends on.
		s3.putObject("files", "z.txt", "zz");
		local = tmp.newFolder("local");
	}

	@After
	public void resetSort() {
		// mSortType is static, so one test that sorts by size would otherwise change the row order
		// that later tests in the same run expect.
		RemoteFilesBorwser.mSortType = SortCriteriaEnum.SORT_BY_NAME;
	}

	/**
	 * Opens the bucket list with the temporary folder as the device folder, taps the bucket row
	 * and returns the activity that the tap started.
	 */
	RemoteFilesBorwser openBucket(String bucket) throws Exception {
		BucketsForm buckets = openBuckets(local.getPath());
		tapRow(buckets, bucket);
		return open(buckets);
	}

	List<String> keys(String bucket) {
		List<String> keys = new ArrayList<>();
		// Reads only the first listing page, which is enough for the few keys these checks look
		// for; count handles longer listings.
		for (S3ObjectSummary object : s3.listObjects(bucket).getObjectSummaries())
			keys.add(object.getKey());
		return keys;
	}

	/** The number of keys under prefix, over all listing pages. */
	int count(String bucket, String prefix) {
		// Sums the page sizes while isTruncated holds, fetching each next page with
		// listNextBatchOfObjects; since an S3 listing returns at most 1000 keys a page, 1001 keys
		// take two pages.
		ObjectListing page = s3.listObjects(bucket, prefix);
		int count = page.getObjectSummaries().size();
		while (page.isTruncated()) {
			page = s3.listNextBatchOfObjects(page);
			count += page.getObjectSummaries().size();
		}
		return count;
	}

	String content(String bucket, String key) {
		return s3.getObjectAsString(bucket, key);
	}

	@Test
	public void browseFoldersThenFilesAndPages() throws Exception {
		// 301 keys is one more than the 300 rows the browser shows per page, so f300 sits alone on
		// the second page.
		for (int i = 0; i < 301; i++)
			s3.putObject("files", String.format("many/f%03d", i), "");
		RemoteFilesBorwser browser = openBucket("files");
		// Folders come before files, and the title shows the bucket in braces followed by the
		// current path.
		assertEquals("docs|many|z.txt", rows(browser));
		assertEquals("{files} /", text(browser, R.id.page_title));
		tapRow(browser, "docs");
		assertEquals("sub|a.txt", rows(browser));
		assertEquals("{files} /docs/", text(browser, R.id.page_title));
		// Back from inside docs returns to the bucket root rather than closing the browser.
		browser.onBackPressed();
		idle();
		tapRow(browser, "many");
		assertEquals(300, list(browser).getCount());
		click(browser, R.id.next);
		assertEquals("f300", rows(browser));
		assertEquals(View.VISIBLE, browser.findViewById(R.id.prev).getVisibility());
		click(browser, R.id.prev);
		assertEquals(300, list(browser).getCount());
		click(browser, R.id.menuIcon);
		chooseMenu("Create folder");
		answer(browser, "new");
		// Creating a folder while on the first page of many/ reloads the same 300-row page.
		assertEquals(300, list(browser).getCount());
		// The first back leaves many/ for the root; the second, at the root, finishes the
		// activity.
		browser.onBackPressed();
		browser.onBackPressed();
		idle();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void createFolderKeepsItsNameAsTyped() throws Exception {
		RemoteFilesBorwser browser = openBucket("files");
		click(browser, R.id.menuIcon);
		chooseMenu("Create folder");
		answer(browser, "My Docs");
		// The key is the typed name plus a trailing slash, with the space and case kept. "My Docs"
		// lists before "docs" because 'M' (77) sorts before 'd' (100), so the name order is
		// case-sensitive.
		assertTrue(keys("files").contains("My Docs/"));
		assertEquals("My Docs|docs|z.txt", rows(browser));
	}

	@Test
	public void uploadFileIntoAFolderAndAFolderAtTheRoot() throws Exception {
		write(new File(local, "up.txt"), "up");
		// The nested file gives the folder upload a subfolder to recreate under its key prefix.
		write(new File(local, "tree/sub/t.txt"), "t");
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "docs");
		click(browser, R.id.menuIcon);
		chooseMenu("Upload file");
		SelecFileForm picker = open(browser);
		tapRow(picker, "up.txt");
		tapRow(picker, "up.txt");
		returnTo(browser, picker);
		// The upload is queued, so the object exists only once the service has run.
		runService();
		// The file lands under the folder the browser had open, docs/.
		assertEquals("up", content("files", "docs/up.txt"));

		// Back to the root so that the folder upload creates tree/ at the top of the bucket.
		browser.onBackPressed();
		idle();
		click(browser, R.id.menuIcon);
		chooseMenu("Upload folder");
		pickLocalFolder(browser, new File(local, "tree"));
		runService();
		assertEquals("t", content("files", "tree/sub/t.txt"));
		// Besides the file keys, the folder upload also stores a "tree/" folder key.
		assertTrue(keys("files").contains("tree/"));
	}

	@Test
	public void downloadFileAndFolderAskingBeforeOverwrite() throws Exception {
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "z.txt");
		chooseMenu("Download");
		// answer with null confirms the download dialog without typing anything.
		answer(browser, null);
		runService();
		assertEquals("zz", read(new File(local, "z.txt")));

		// The local copy now exists with other content, so the next download must ask before
		// replacing it; the expected message keeps its double space exactly as shown.
		write(new File(local, "z.txt"), "old");
		tapRow(browser, "z.txt");
		chooseMenu("Download");
		answer(browser, null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("z.txt  exists. Are you sure you want to overwrite?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService();
		assertEquals("zz", read(new File(local, "z.txt")));

		// A long press opens the menu for a folder; the download recreates the whole tree, so
		// c.txt stays under docs/sub and is not flattened into docs.
		longPressRow(browser, "docs");
		chooseMenu("Download");
		answer(browser, null);
		runService();
		assertEquals("a", read(new File(local, "docs/a.txt")));
		assertEquals("c", read(new File(local, "docs/sub/c.txt")));
		assertFalse(new File(local, "docs/c.txt").exists());

		// docs/sub/c.txt is still there, so docs exists locally and confirmation is asked again;
		// a.txt comes back once it is given.
		new File(local, "docs/a.txt").delete();
		longPressRow(browser, "docs");
		chooseMenu("Download");
		answer(browser, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService();
		assertEquals("a", read(new File(local, "docs/a.txt")));
	}

	@Test
	public void renameKeepsTheFolderOfTheFile() throws Exception {
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "z.txt");
		chooseMenu("Rename");
		answer(browser, "y.txt");
		// The rename is shown at once without running the service, and the old key no longer
		// lists.
		assertEquals("docs|y.txt", rows(browser));
		assertEquals("zz", content("files", "y.txt"));
		tapRow(browser, "docs");
		tapRow(browser, "a.txt");
		chooseMenu("Rename");
		// The new key keeps the folder of the file: renaming docs/a.txt to b.txt gives docs/b.txt,
		// and docs/a.txt is removed.
		answer(browser, "b.txt");
		assertEquals("a", content("files", "docs/b.txt"));
		assertFalse(keys("files").contains("docs/a.txt"));
	}

	@Test
	public void renameAndMoveKeepTheFileWhenTheCopyFails() throws Exception {
		// The local server keeps folders as directories, so it refuses a file named like one.
		s3.createBucket("other");
		// Because z.txt is a folder in "other", moving z.txt to the root of "other" can't be
		// stored there.
		s3.putObject("other", "z.txt/in.txt", "in");
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "z.txt");
		chooseMenu("Rename");
		// Renaming to "docs" targets the existing docs folder, so the copy fails; the error dialog
		// opens and z.txt keeps its content.
		answer(browser, "docs");
		assertTrue(open(browser) instanceof ErrorDialog);
		assertEquals("zz", content("files", "z.txt"));

		tapRow(browser, "z.txt");
		chooseMenu("Move");
		// The third argument names a folder to create, and the fourth says whether to create it;
		// null and false mean the bucket root.
		pickRemoteFolder(browser, "other", null, false);
		assertTrue(open(browser) instanceof ErrorDialog);
		assertEquals("zz", content("files", "z.txt"));
	}

	@Test
	public void deleteFileAndQueuedFolderDelete() throws Exception {
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "z.txt");
		chooseMenu("Delete");
		// A file delete happens immediately: the row is gone without running the service.
		answer(browser, null);
		assertEquals("docs", rows(browser));
		longPressRow(browser, "docs");
		chooseMenu("Delete");
		answer(browser, null);
		// The folder delete is queued; only after the service runs is every key removed, including
		// docs/sub/c.txt.
		runService();
		assertEquals(0, keys("files").size());
	}

	@Test
	public void copyAndMoveFilesAndFoldersToAnotherBucket() throws Exception {
		s3.createBucket("other");
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "z.txt");
		chooseMenu("Copy");
		pickRemoteFolder(browser, "other", null, false);
		// A single file copy completes without the service.
		assertEquals("zz", content("other", "z.txt"));

		tapRow(browser, "z.txt");
		chooseMenu("Move");
		// With "new" and true the file lands under new/ in "other", and the move removes it from
		// the source, leaving only docs.
		pickRemoteFolder(browser, "other", "new", true);
		assertEquals("zz", content("other", "new/z.txt"));
		assertEquals("docs", rows(browser));

		longPressRow(browser, "docs");
		chooseMenu("Copy");
		pickRemoteFolder(browser, "other", "new", true);
		runService();
		// The folder copy is queued and keeps its subfolder layout below the chosen folder.
		assertEquals("c", content("other", "new/docs/sub/c.txt"));

		longPressRow(browser, "docs");
		chooseMenu("Move");
		pickRemoteFolder(browser, "other", null, false);
		runService();
		assertEquals("a", content("other", "docs/a.txt"));
		assertEquals("c", content("other", "docs/sub/c.txt"));
		// The bucket is empty because z.txt was moved earlier and the docs move removed both of
		// its keys.
		assertEquals(0, keys("files").size());
	}

	@Test
	public void aQueuedCopyThatFailsStaysQueuedAndTheSourceStays() throws Exception {
		s3.createBucket("other");
		// This key turns docs/a.txt into a folder in "other", so copying docs/a.txt there fails.
		s3.putObject("other", "docs/a.txt/in.txt", "in");
		RemoteFilesBorwser browser = openBucket("files");
		longPressRow(browser, "docs");
		chooseMenu("Move");
		pickRemoteFolder(browser, "other", null, false);
		idle();
		// The service is started by hand from the intent the browser sent, instead of through
		// runService, so that it can be watched while its task fails.
		NetTaskService service = Robolectric.buildService(NetTaskService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// Waits for whichever comes first, the service stopping itself or its first task reporting
		// an error; the next assert tells the two apart.
		waitFor(() -> shadowOf(service).isStoppedBySelf()
				|| !service.getTasks().isEmpty() && service.getTasks().get(0).getError() != null);
		assertFalse("the failed copy was dropped", shadowOf(service).isStoppedBySelf());
		// The operation stays in the database queue, and the source file is still there, so the
		// failed copy deleted nothing.
		assertTrue(SwiftDBHelper.getOperationsCount(app) > 0);
		assertEquals("a", content("files", "docs/a.txt"));
	}

	@Test
	public void foldersLargerThanOneListingPage() throws Exception {
		// 1001 keys is one more than a single S3 listing page, so each folder operation below has
		// to read a second page.
		for (int i = 0; i < 1001; i++)
			s3.putObject("files", String.format("big/f%04d", i), "");
		s3.createBucket("other");
		RemoteFilesBorwser browser = openBucket("files");
		longPressRow(browser, "big");
		chooseMenu("Download");
		answer(browser, null);
		runService();
		// Every one of the 1001 files arrives in the local big folder.
		assertEquals(1001, new File(local, "big").list().length);

		longPressRow(browser, "big");
		chooseMenu("Move");
		pickRemoteFolder(browser, "other", null, false);
		runService();
		// count reads every page, so both totals cover all 1001 keys and not just the first 1000.
		assertEquals(0, count("files", "big/"));
		assertEquals(1001, count("other", "big/f"));

		// The delete task runs directly through excute rather than through the service, on a
		// folder of the same size.
		S3DeleteFolderTask delete = new S3DeleteFolderTask(localServer("local", "").toDataString(), "other", "big/");
		delete.excute(app);
		assertEquals(0, count("other", "big/"));
	}

	@Test
	public void shareSendsALinkThatFetchesTheFile() throws Exception {
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "z.txt");
		chooseMenu("Share");
		// Share first asks how many hours the link stays valid; the test enters 2 and confirms.
		AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) expiry.findViewById(R.id.share_exp_hours_fld)).setText("2");
		expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = nextIntent(browser);
		// The started intent is a chooser wrapping an ACTION_SEND whose text is the link; fetching
		// that link returns the file's content.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("zz", fetch(send.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void playMediaOnALinkAndViewOtherFilesInTheirApp() throws Exception {
		s3.putObject("files", "song.mp3", "mp3");
		s3.putObject("files", "clip.mp4", "mp4");
		List<String> fetched = new ArrayList<>();
		// Robolectric calls this provider when the player prepares its source; it fetches the URL
		// the player was given, records the body, and reports a 1000 ms track with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String url = ReflectionHelpers.getField(source, "dataSource");
			try {
				fetched.add(fetch(url));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		RemoteFilesBorwser browser = openBucket("files");
		tapRow(browser, "song.mp3");
		chooseMenu("Play");
		MP3PlayerForm player = open(browser);
		// The player prepares its source on its own, so the test waits until the provider has run.
		waitFor(() -> !fetched.isEmpty());
		assertEquals("mp3", fetched.get(0));
		assertEquals("song.mp3", player.mTtile);

		tapRow(browser, "clip.mp4");
		chooseMenu("Play");
		VideoPlayerForm video = open(browser);
		// The video player holds the link in mPathURL, and fetching it returns the clip.
		assertEquals("mp4", fetch(video.mPathURL));

		tapRow(browser, "z.txt");
		chooseMenu("View");
		// No app handles text yet, so View shows a dialog and sends no intent; confirming it
		// downloads the file to the device folder.
		AlertDialog noApp = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There is no app to open z.txt", shadowOf(noApp).getMessage().toString());
		assertNull(nextIntent(browser));
		noApp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService();
		assertEquals("zz", read(new File(local, "z.txt")));

		// Registers a made-up activity for ACTION_VIEW on text/plain so that the next View finds
		// an app.
		ComponentName viewer = new ComponentName(app, "viewer.Text");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		tapRow(browser, "z.txt");
		chooseMenu("View");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService();
		// After the download, the view intent carries a content URI that serves the downloaded
		// file.
		Intent view = nextIntent(browser);
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("zz", fetch(uri.toString()));
	}

	@Test
	public void sortBySize() throws Exception {
		// "bigger" is 6 bytes and z.txt is 2, so the smallest file comes first and the folder
		// comes last.
		s3.putObject("files", "big.txt", "bigger");
		RemoteFilesBorwser browser = openBucket("files");
		sortBy(browser, R.id.sortBySize);
		assertEquals("z.txt|big.txt|docs", rows(browser));
	}
}
