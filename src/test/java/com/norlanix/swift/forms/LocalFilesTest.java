/*
 * Drives a server's device browser over a temporary home folder holding a.txt and sub/b.txt, with
 * a bucket named device on the local S3 server. The tests go through long-press action lists and
 * the folder pickers: browsing, the storage roots shown for a missing folder, file actions, copy
 * and move, upload, and two-way folder sync, each checked from the disk and from a separate S3
 * client.
 */
package com.norlanix.swift.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.amazonaws.services.s3.AmazonS3Client;
import com.norlanix.s3.R;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.sync.SyncFileDB;
import com.pelmedex.tools.SortCriteriaEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The device browser, upload from the device and folder sync. */
public class LocalFilesTest extends FormsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File home;
	AmazonS3Client s3;

	@Before
	public void setUp() throws Exception {
		clearS3();
		s3 = s3();
		s3.createBucket("device");
		home = tmp.newFolder("home");
		write(new File(home, "a.txt"), "a");
		write(new File(home, "sub/b.txt"), "bb");
	}

	@After
	public void resetSort() {
		// The sort order is static on LocalFilesBrowser, so it is set back after each test.
		LocalFilesBrowser.mSortType = SortCriteriaEnum.SORT_BY_NAME;
	}

	LocalFilesBrowser openDevice(String defFolder) throws Exception {
		return openServer(defFolder, "Files on device");
	}

	/** Long-presses a row and picks an action in the action list that opens. */
	void act(LocalFilesBrowser browser, String row, String action) {
		// The long press opens an ActionDialog; tapping the action finishes it, and its result
		// goes back to the browser.
		longPressRow(browser, row);
		ActionDialog actions = open(browser);
		tapRow(actions, action);
		returnTo(browser, actions);
	}

	@Test
	public void browseTheDefaultFolderTwoTapsOpen() throws Exception {
		LocalFilesBrowser browser = openDevice(home.getPath());
		// The parent entry comes first, then folders, then files.
		assertEquals("../|sub|a.txt", rows(browser));
		assertEquals("home", text(browser, R.id.page_title));
		// A folder opens as a new browser form on the second tap of its row.
		tapRow(browser, "sub");
		tapRow(browser, "sub");
		LocalFilesBrowser sub = open(browser);
		assertEquals("../|b.txt", rows(sub));
		act(sub, "b.txt", "Move");
		pickLocalFolder(sub, home);
		// Two taps on ../ finish the sub browser, and its result makes home list the moved b.txt.
		tapRow(sub, "../");
		tapRow(sub, "../");
		returnTo(browser, sub);
		assertEquals("../|sub|a.txt|b.txt", rows(browser));
		// From the form started on home, ../ opens a new browser on the temporary root.
		tapRow(browser, "../");
		tapRow(browser, "../");
		LocalFilesBrowser parent = open(browser);
		assertEquals(tmp.getRoot(), parent.mCurDir);
	}

	@Test
	public void storageRootsWhenTheDefaultFolderIsMissing() throws Exception {
		LocalFilesBrowser roots = openDevice(new File(home, "missing").getPath());
		// With the default folder missing, the browser has no current folder and lists the storage
		// roots under the generic title.
		assertEquals(null, roots.mCurDir);
		assertEquals("Files on device", text(roots, R.id.page_title));
		assertTrue(rows(roots), rows(roots).matches("(Internal|External) storage.*"));
		sortBy(roots, R.id.sortBySize);
		assertEquals(null, nextIntent(roots));
		assertTrue(rows(roots), rows(roots).matches("(Internal|External) storage.*"));

		click(roots, R.id.menuIcon);
		chooseMenu("Create folder");
		answer(roots, "made-on-roots");
		// A folder can't be made on the roots list: an error dialog opens and nothing is created
		// under the working directory.
		assertTrue(open(roots) instanceof ErrorDialog);
		assertFalse(new File("made-on-roots").getAbsoluteFile().exists());
	}

	@Test
	public void createRenameDeleteShareViewAndSort() throws Exception {
		LocalFilesBrowser browser = openDevice(home.getPath());
		click(browser, R.id.menuIcon);
		chooseMenu("Create folder");
		answer(browser, "made");
		assertEquals("../|made|sub|a.txt", rows(browser));

		act(browser, "a.txt", "Rename");
		answer(browser, "c.txt");
		assertEquals("a", read(new File(home, "c.txt")));
		act(browser, "made", "Delete");
		answer(browser, null);
		assertEquals("../|sub|c.txt", rows(browser));

		act(browser, "c.txt", "Share");
		// Share starts a chooser whose wrapped send intent streams the file's URI.
		Intent send = nextIntent(browser).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(home, "c.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		act(browser, "c.txt", "View");
		Intent view = nextIntent(browser);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// View opens the file with its text MIME type, and its data URI serves the file's content.
		assertEquals("a", fetch(view.getDataString()));

		write(new File(home, "big.txt"), "bigger");
		sortBy(browser, R.id.sortBySize);
		// Folders stay first; c.txt holds one byte and big.txt six, so the smaller file is listed
		// first.
		assertEquals("../|sub|c.txt|big.txt", rows(browser));
	}

	@Test
	public void copyAndMoveIntoAPickedFolder() throws Exception {
		File target = tmp.newFolder("target");
		LocalFilesBrowser browser = openDevice(home.getPath());
		act(browser, "a.txt", "Copy");
		pickLocalFolder(browser, target);
		assertEquals("a", read(new File(target, "a.txt")));
		act(browser, "sub", "Move");
		pickLocalFolder(browser, target);
		assertEquals("bb", read(new File(target, "sub/b.txt")));
		assertEquals("../|a.txt", rows(browser));
	}

	@Test
	public void uploadFileAndFolderToAPickedBucketFolder() throws Exception {
		// An empty object whose key ends in a slash lets dest show as a folder in the picker.
		s3.putObject("device", "dest/", "");
		LocalFilesBrowser browser = openDevice(home.getPath());
		act(browser, "a.txt", "Upload");
		// A null folder picks the bucket root; an uploaded folder keeps its name under the picked
		// folder, as dest/sub/b.txt and sub/b.txt show.
		pickRemoteFolder(browser, "device", null, false);
		runService();
		act(browser, "sub", "Upload");
		pickRemoteFolder(browser, "device", "dest", false);
		runService();
		assertTrue(s3.doesObjectExist("device", "a.txt"));
		assertTrue(s3.doesObjectExist("device", "dest/sub/b.txt"));
		act(browser, "sub", "Upload");
		pickRemoteFolder(browser, "device", null, false);
		runService();
		assertTrue(s3.doesObjectExist("device", "sub/b.txt"));
	}

	@Test
	public void syncBothWaysThenRemoveTheSyncData() throws Exception {
		File sync = new File(home, "sync");
		write(new File(sync, "x.txt"), "x");
		write(new File(sync, "z.txt"), "z");
		write(new File(sync, "deep/y.txt"), "y");
		LocalFilesBrowser browser = openDevice(home.getPath());
		act(browser, "sync", "Add folder to sync");
		// The remote folder is the picked one plus the local folder's name, so the files land
		// under sync/.
		pickRemoteFolder(browser, "device", null, false);
		runService();
		assertEquals("x", s3.getObjectAsString("device", "sync/x.txt"));
		assertEquals("y", s3.getObjectAsString("device", "sync/deep/y.txt"));
		browser.refresh();
		assertEquals(R.drawable.ic_synced_folder, ((ListItem) list(browser).getItemAtPosition(position(browser, "sync"))).mIconID);

		// Waits so the rewrite of x.txt gets a modification time different from the one recorded
		// at the first sync.
		Thread.sleep(1100);
		// One change of each kind: x.txt, changed locally, is uploaded; deep/y.txt, deleted
		// locally, is deleted remotely; z.txt, changed remotely, and the new deep/new.txt are
		// downloaded.
		write(new File(sync, "x.txt"), "x2");
		new File(sync, "deep/y.txt").delete();
		s3.putObject("device", "sync/z.txt", "z2");
		s3.putObject("device", "sync/deep/new.txt", "new");
		act(browser, "sync", "Sync now");
		pickRemoteFolder(browser, "device", null, false);
		runService();
		assertEquals("x2", s3.getObjectAsString("device", "sync/x.txt"));
		assertFalse(s3.doesObjectExist("device", "sync/deep/y.txt"));
		assertEquals("z2", read(new File(sync, "z.txt")));
		assertEquals("new", read(new File(sync, "deep/new.txt")));

		act(browser, "sync", "Remove sync data");
		// Confirming removes the sync records of the folder and of its subfolder.
		answer(browser, null);
		assertFalse(SyncFileDB.hasSync(sync));
		assertFalse(SyncFileDB.hasSync(new File(sync, "deep")));
	}
}
