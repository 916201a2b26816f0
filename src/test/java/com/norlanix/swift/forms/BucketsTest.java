/*
 * Opens a server's bucket list through the app's forms and checks it against a separate client of
 * the local S3 server. The tests cover listing, creating, deleting and sorting buckets, and
 * resuming queued operations through the network service.
 */
package com.norlanix.swift.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.amazonaws.services.s3.AmazonS3Client;
import com.norlanix.s3.R;
import com.norlanix.swift.db.SwiftDBHelper;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.tools.SortCriteriaEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bucket list of a server. */
public class BucketsTest extends FormsTestBase {
	AmazonS3Client s3;

	@Before
	public void setUp() throws Exception {
		// Every bucket is removed first, so each list holds only what the test creates.
		clearS3();
		s3 = s3();
	}

	@After
	public void resetSort() {
		// The sort order is static on BucketsForm and would otherwise carry over into later tests.
		BucketsForm.mSortType = SortCriteriaEnum.SORT_BY_NAME;
	}

	@Test
	public void listsBucketsWithDateAndOwner() throws Exception {
		s3.createBucket("beta");
		s3.createBucket("alpha");
		BucketsForm buckets = openBuckets("/tmp");
		// The buckets are created as beta and then alpha, yet the list shows them by name by
		// default.
		assertEquals("alpha|beta", rows(buckets));
		assertEquals("Buckets", text(buckets, R.id.page_title));
		String second = String.valueOf(((ListItem) list(buckets).getAdapter().getItem(0)).mSecondTxt);
		// The test expects a row's second text to have two non-empty parts split by " / ".
		assertTrue(second, second.matches(".+ / .+"));
	}

	@Test
	public void createBucketRefusesAnEmptyName() throws Exception {
		BucketsForm buckets = openBuckets("/tmp");
		click(buckets, R.id.menuIcon);
		chooseMenu("Create bucket");
		GetNameDialogActivity name = open(buckets);
		// OK with an empty name puts an error on the field and keeps the dialog open; once a name
		// is typed, OK finishes the dialog and the bucket is created on the server.
		click(name, R.id.btnOK);
		assertNotNull(((EditText) name.findViewById(R.id.fld_txt_name)).getError());
		assertFalse(name.isFinishing());
		type(name, R.id.fld_txt_name, "made");
		click(name, R.id.btnOK);
		returnTo(buckets, name);
		assertEquals("made", rows(buckets));
		assertTrue(s3.doesBucketExist("made"));
	}

	@Test
	public void deleteBucketAfterConfirmOrShowTheServersError() throws Exception {
		s3.createBucket("empty");
		s3.createBucket("full");
		// The server refuses to delete a bucket that holds an object; the form shows the server's
		// error text and the bucket stays.
		s3.putObject("full", "a.txt", "a");
		BucketsForm buckets = openBuckets("/tmp");
		longPressRow(buckets, "empty");
		chooseMenu("Delete");
		ConfirmDlgActivity confirm = open(buckets);
		click(confirm, R.id.btnOK);
		returnTo(buckets, confirm);
		assertEquals("full", rows(buckets));

		longPressRow(buckets, "full");
		chooseMenu("Delete");
		confirm = open(buckets);
		click(confirm, R.id.btnOK);
		returnTo(buckets, confirm);
		ErrorDialog error = open(buckets);
		assertTrue(text(error, R.id.text_pane), text(error, R.id.text_pane).contains("not empty"));
		assertTrue(s3.doesBucketExist("full"));
	}

	@Test
	public void sortByDateThenByName() throws Exception {
		s3.createBucket("second");
		// Makes the two creation times differ by at least a second.
		Thread.sleep(1100);
		s3.createBucket("first");
		BucketsForm buckets = openBuckets("/tmp");
		assertEquals("first|second", rows(buckets));
		sortBy(buckets, R.id.sortByDate);
		assertEquals("second|first", rows(buckets));
	}

	@Test
	public void resumeRunsTheQueuedOperations() throws Exception {
		s3.createBucket("queue");
		s3.putObject("queue", "old/a.txt", "a");
		s3.putObject("queue", "old/sub/b.txt", "b");
		s3.putObject("queue", "keep.txt", "k");
		BucketsForm buckets = openBuckets("/tmp");
		click(buckets, R.id.menuIcon);
		// Resume is missing from the menu while the queue is empty, and appears once a delete of
		// old/ is queued for this server.
		assertNull(findText(shadowOf(app).getLatestPopupWindow().getContentView(), "Resume"));
		SwiftDBHelper.addOperation(app, SwiftDBHelper.DEL_OPERATION, buckets.mSwiftSrvData.getID(),
				"queue", "old/", null, null, "Deleting old/");
		click(buckets, R.id.menuIcon);
		chooseMenu("Resume");
		runService();
		assertEquals(0, SwiftDBHelper.getOperationsCount(app));
		// The delete also reaches the nested old/sub/b.txt, leaving only keep.txt, and the queue
		// ends empty.
		assertEquals(1, s3.listObjects("queue").getObjectSummaries().size());
		assertTrue(s3.doesObjectExist("queue", "keep.txt"));
	}
}
