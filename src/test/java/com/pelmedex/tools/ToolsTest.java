/*
 * Checks, under Robolectric, how buckets, remote objects and local files are ordered for each sort
 * criterion, and how object keys split into parent and short name. It also covers whole-tree copy
 * and delete, thumbnail flags, the sync record database, the record store, log files and action
 * item strings. Most file tests work in a fresh temporary folder, while the record store and
 * logger tests share the Robolectric application's files directory.
 */
package com.pelmedex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelmedex.adapters.ActionListItem;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.sync.SyncFileDB;
import com.pelmedex.sync.SyncRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The sort orders of the lists and the name and file helpers the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * The creation date is in milliseconds, so the date comparison in the next test has values to
	 * order.
	 */
	static Bucket bucket(String name, long created) {
		Bucket b = new Bucket(name);
		b.setCreationDate(new Date(created));
		return b;
	}

	@Test
	public void bucketsByNameDateOrType() {
		// Bucket "a" is newer, at 2000, and lower-case, while "B" is older, at 1000. Because 'B'
		// is 66 and 'a' is 97, "B" first by name and by type means the comparison is
		// case-sensitive.
		Bucket a = bucket("a", 2000), upperB = bucket("B", 1000);
		assertTrue(new S3BucketsComparator(SortCriteriaEnum.SORT_BY_NAME).compare(upperB, a) < 0);
		assertTrue(new S3BucketsComparator(SortCriteriaEnum.SORT_BY_TYPE).compare(upperB, a) < 0);
		assertTrue(new S3BucketsComparator(SortCriteriaEnum.SORT_BY_DATE).compare(a, upperB) > 0);
		// Buckets carry no size, so size ordering treats them as equal. A bucket with no name, or
		// a named one with no date, also compares as equal rather than failing.
		assertEquals(0, new S3BucketsComparator(SortCriteriaEnum.SORT_BY_SIZE).compare(a, upperB));
		assertEquals(0, new S3BucketsComparator(SortCriteriaEnum.SORT_BY_NAME).compare(new Bucket(), a));
		assertEquals(0, new S3BucketsComparator(SortCriteriaEnum.SORT_BY_DATE).compare(new Bucket("x"), a));
	}

	/**
	 * A plain String key ending in "/" is used as a folder entry. Every expected order puts these
	 * after the object summaries, in name order.
	 */
	static ListItem remote(Object object) {
		ListItem item = new ListItem("", -1);
		item.mObject = object;
		return item;
	}

	static ListItem remoteFile(String key, long size, long modified) {
		S3ObjectSummary summary = new S3ObjectSummary();
		summary.setKey(key);
		summary.setSize(size);
		summary.setLastModified(new Date(modified));
		return remote(summary);
	}

	@Test
	public void remoteFilesBeforeFoldersThenByCriterion() {
		// The list is not reset between criteria, and Collections.sort is stable, so ties keep the
		// previous order. By name the files run x, y, z, with z the short name of d/z.txt. By size
		// they run z(1), x(3), y(5), and by date y(1), x(2), z(3). By type, .mp3 comes before
		// .txt.
		List<ListItem> items = new ArrayList<>(Arrays.asList(remote("b/"), remoteFile("d/z.txt", 1, 3),
				remote("a/"), remoteFile("y.mp3", 5, 1), remoteFile("x.txt", 3, 2)));
		String[] expected = { "x.txt y.mp3 z.txt a/ b/", "z.txt x.txt y.mp3 a/ b/", "y.mp3 x.txt z.txt a/ b/",
				"y.mp3 x.txt z.txt a/ b/" };
		SortCriteriaEnum[] sorts = { SortCriteriaEnum.SORT_BY_NAME, SortCriteriaEnum.SORT_BY_SIZE,
				SortCriteriaEnum.SORT_BY_DATE, SortCriteriaEnum.SORT_BY_TYPE };
		for (int i = 0; i < sorts.length; i++) {
			Collections.sort(items, new S3ObjectComparator(sorts[i]));
			StringBuilder names = new StringBuilder();
			for (ListItem item : items)
				names.append(names.length() == 0 ? "" : " ").append(S3ObjectComparator.getObjectName(item));
			// The criterion's name is the assertion message, so a failure shows which sort broke.
			assertEquals(sorts[i].name(), expected[i], names.toString());
		}
	}

	@Test
	public void objectNamesAndParents() {
		// The parent drops the last segment and any trailing slash. A key without a slash has an
		// empty parent, and "/" has an empty short name.
		assertEquals("a/b", S3Utils.getObjectParent("a/b/c.txt"));
		assertEquals("a", S3Utils.getObjectParent("a/b/"));
		assertEquals("", S3Utils.getObjectParent("c.txt"));
		assertEquals("c.txt", S3Utils.getObjectShortName("a/b/c.txt"));
		assertEquals("b", S3Utils.getObjectShortName("a/b/"));
		assertEquals("", S3Utils.getObjectShortName("/"));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Missing parent directories are created first, so nested paths such as sub/deeper work.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void copyAndDeleteWholeTrees() throws Exception {
		File src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "a");
		write(new File(src, "sub/deeper/b.txt"), "b");
		File dst = new File(tmp.getRoot(), "dst");
		// The destination already holds a longer a.txt. Reading back exactly "a" shows that the
		// copy replaces the old content instead of overwriting only its leading bytes.
		write(new File(dst, "a.txt"), "old and longer");
		FilesListUtils.copyFile(src, dst);
		assertEquals("a", new String(Files.readAllBytes(new File(dst, "a.txt").toPath())));
		assertEquals("b", new String(Files.readAllBytes(new File(dst, "sub/deeper/b.txt").toPath())));
		// The source is not empty here, so this shows that deleteFile removes a whole tree.
		FilesListUtils.deleteFile(src);
		assertFalse(src.exists());
	}

	@Test
	public void onlyImagesAreShownAsThumbnails() throws Exception {
		File dir = tmp.newFolder("pics");
		File[] files = { new File(dir, "a.png"), new File(dir, "b.txt"), new File(dir, "c") };
		write(files[0], "p");
		write(files[1], "t");
		files[2].mkdir();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Items from both getFileItems and __getFileItems are checked. Any item for dir itself is
		// skipped, and only a.png may have mHaveThumbnials set, not b.txt or the folder c.
		List<ListItem> items = new ArrayList<>(FilesListUtils.getFileItems(activity, dir, files));
		items.addAll(Arrays.asList(FilesListUtils.__getFileItems(activity, false, files)));
		for (ListItem item : items)
			if (item.mObject != dir)
				assertEquals(item.mObject.toString(), item.mObject == files[0], item.mHaveThumbnials);
	}

	@Test
	public void localFilesFoldersFirstThenByCriterion() throws Exception {
		File dir = tmp.newFolder("sort");
		write(new File(dir, "b.txt"), "bbb");
		write(new File(dir, "A.txt"), "a");
		new File(dir, "z").mkdir();
		new File(dir, "A.txt").setLastModified(5000);
		new File(dir, "b.txt").setLastModified(1000);
		// Folder z comes first under every criterion. A.txt has 1 byte and b.txt has 3, so size
		// agrees with name order. The dates 1000 for b.txt and 5000 for A.txt put b.txt first by
		// date.
		String[] expected = { "z A.txt b.txt", "z A.txt b.txt", "z b.txt A.txt" };
		SortCriteriaEnum[] sorts = { SortCriteriaEnum.SORT_BY_NAME, SortCriteriaEnum.SORT_BY_SIZE,
				SortCriteriaEnum.SORT_BY_DATE };
		for (int i = 0; i < sorts.length; i++) {
			// The directory is listed again each time, so each sort starts from the listing order.
			File[] files = dir.listFiles();
			Arrays.sort(files, new FileComparator(sorts[i]));
			StringBuilder names = new StringBuilder();
			for (File file : files)
				names.append(names.length() == 0 ? "" : " ").append(file.getName());
			assertEquals(sorts[i].name(), expected[i], names.toString());
		}
	}

	@Test
	public void syncRecordsSurviveSaveAndTellDeletedFiles() throws Exception {
		// Each field is followed by a backslash. Parsing a record with a leading separator and no
		// remote value still gives name b.txt, local 7 and remote -1.
		assertEquals("a.txt\\10\\20\\", new SyncRecord("a.txt", 10, 20).toRecord());
		SyncRecord partial = SyncRecord.fromRecord("\\b.txt\\7");
		assertEquals("b.txt", partial.getFileName());
		assertEquals(7, partial.getLocalDTS());
		assertEquals(-1, partial.getRemoteDTS());

		File dir = tmp.newFolder("synced");
		write(new File(dir, "kept.txt"), "k");
		new File(dir, "sub").mkdir();
		// Constructing the database is enough to make hasSync true. An unknown file's record has
		// local -1.
		SyncFileDB db = new SyncFileDB(dir);
		assertTrue(SyncFileDB.hasSync(dir));
		assertEquals(-1, db.getSyncRecord(new File(dir, "new.txt")).getLocalDTS());
		db.addRecord(new File(dir, "kept.txt"), 1, 2);
		db.addRecord(new File(dir, "gone.txt"), 3, 4);
		db.save();
		SyncFileDB again = new SyncFileDB(dir);
		assertEquals(4, again.getSyncRecord(new File(dir, "gone.txt")).getRemoteDTS());
		// gone.txt has a record but no file. new.txt was only looked up earlier, yet it is listed
		// too, so that lookup left an entry which survived save and reload. The result is sorted
		// before comparing.
		List<String> deleted = again.getDeletedFIles(dir.listFiles());
		Collections.sort(deleted);
		assertEquals(Arrays.asList("gone.txt", "new.txt"), deleted);

		// A database is created in sub so that deleteSyncFiles on the parent is shown to clear
		// both levels.
		new SyncFileDB(new File(dir, "sub"));
		SyncFileDB.deleteSyncFiles(dir);
		assertFalse(SyncFileDB.hasSync(dir));
		assertFalse(SyncFileDB.hasSync(new File(dir, "sub")));
	}

	@Test
	public void fileStoreRecordsAndLines() throws Exception {
		File file = new File(tmp.getRoot(), "records");
		// A record holding a newline, and an empty record, both survive the save and read.
		FileStore.saveRecords(file, new ArrayList<>(Arrays.asList("one", "two\nlines", "")));
		assertEquals(Arrays.asList("one", "two\nlines", ""), FileStore.getRecords(file));
		Context ctx = RuntimeEnvironment.getApplication();
		// Adding x twice and removing it once leaves only y.
		FileStore.addRecord(ctx, "store", "x");
		FileStore.addRecord(ctx, "store", "y");
		FileStore.addRecord(ctx, "store", "x");
		FileStore.removeRecord(ctx, "store", "x");
		assertEquals(Arrays.asList("y"), FileStore.getRecords(ctx, "store"));
		// The trailing newline yields no final empty line, but the inner blank line is kept.
		assertEquals(Arrays.asList("a", "", "b"), FileStore.getLines("a\n\nb\n"));
	}

	@Test
	public void logFilesHoldErrorsAndSkipTheCurrentMinuteOnRequest() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SMELogger.logString(ctx, "first");
		SMELogger.logErr(ctx, new IllegalStateException("broken"));
		File[] current = SMELogger.getLogFiles(ctx, false);
		assertEquals(1, current.length);
		String text = SMELogger.logsText(ctx);
		// The text starts with the file's name, then the logged string, the exception message and
		// its class. The stack trace follows, including this test's method.
		assertTrue(text, text.startsWith(current[0].getName() + "\nfirst\nbroken\njava.lang.IllegalStateException\n"));
		assertTrue(text.contains("logFilesHoldErrorsAndSkipTheCurrentMinuteOnRequest"));
		// With an older log present, passing true returns one of the two files. clearLogs with
		// true then leaves the current-minute log in place.
		Files.write(new File(ctx.getFilesDir(), "01_01_2020_00_00.log").toPath(), "old".getBytes());
		assertEquals(1, SMELogger.getLogFiles(ctx, true).length);
		SMELogger.clearLogs(ctx, true);
		assertEquals(current[0].getName(), SMELogger.getLogFiles(ctx, false)[0].getName());

		// Logs 01, 02 and 03 get modified times 3000, 1000 and 2000. limitLogs with 2 removes 02,
		// the oldest, and the count of 3 covers the current log plus 01 and 03.
		long[] modified = { 3000, 1000, 2000 };
		for (int i = 0; i < modified.length; i++) {
			File log = new File(ctx.getFilesDir(), "0" + (i + 1) + "_01_2020_00_00.log");
			Files.write(log.toPath(), "old".getBytes());
			log.setLastModified(modified[i]);
		}
		SMELogger.limitLogs(ctx, 2);
		assertFalse(new File(ctx.getFilesDir(), "02_01_2020_00_00.log").exists());
		assertEquals(3, SMELogger.getLogFiles(ctx, false).length);
	}

	@Test
	public void actionItemsTravelAsDataStrings() {
		ActionListItem item = new ActionListItem(5, -1);
		// The fields are name, image and action, and a new item's action equals its name. A
		// changed action survives the round trip.
		assertEquals("5;-1;5", item.toDataString());
		item.setAction(9);
		ActionListItem back = ActionListItem.fromDataString(item.toDataString());
		assertEquals(5, back.getName());
		assertEquals(-1, back.getImage());
		assertEquals(9, back.getAction());
	}
}
