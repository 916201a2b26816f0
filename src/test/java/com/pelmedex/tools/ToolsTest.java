package com.pelmedex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelmedex.adapters.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The sort orders of the lists and the name and file helpers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	static Bucket bucket(String name, long created) {
		Bucket b = new Bucket(name);
		b.setCreationDate(new Date(created));
		return b;
	}

	@Test
	public void bucketsByNameDateOrType() {
		Bucket a = bucket("a", 2000), upperB = bucket("B", 1000);
		assertTrue(new S3BucketsComparator(SortCriteriaEnum.SORT_BY_NAME).compare(upperB, a) < 0);
		assertTrue(new S3BucketsComparator(SortCriteriaEnum.SORT_BY_TYPE).compare(upperB, a) < 0);
		assertTrue(new S3BucketsComparator(SortCriteriaEnum.SORT_BY_DATE).compare(a, upperB) > 0);
		assertEquals(0, new S3BucketsComparator(SortCriteriaEnum.SORT_BY_SIZE).compare(a, upperB));
		assertEquals(0, new S3BucketsComparator(SortCriteriaEnum.SORT_BY_NAME).compare(new Bucket(), a));
		assertEquals(0, new S3BucketsComparator(SortCriteriaEnum.SORT_BY_DATE).compare(new Bucket("x"), a));
	}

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
		List<ListItem> items = new ArrayList<>(Arrays.asList(remote("b/"), remoteFile("d/z.txt", 1, 3),
				remote("a/"), remoteFile("y.mp3", 5, 1), remoteFile("x.txt", 3, 2)));
		String[] expected = { "x.txt y.mp3 z.txt a/ b/", "z.txt x.txt y.mp3 a/ b/", "y.mp3 x.txt z.txt a/ b/",
				"x.txt y.mp3 z.txt a/ b/" };
		SortCriteriaEnum[] sorts = { SortCriteriaEnum.SORT_BY_NAME, SortCriteriaEnum.SORT_BY_SIZE,
				SortCriteriaEnum.SORT_BY_DATE, SortCriteriaEnum.SORT_BY_TYPE };
		for (int i = 0; i < sorts.length; i++) {
			Collections.sort(items, new S3ObjectComparator(sorts[i]));
			StringBuilder names = new StringBuilder();
			for (ListItem item : items)
				names.append(names.length() == 0 ? "" : " ").append(S3ObjectComparator.getObjectName(item));
			assertEquals(sorts[i].name(), expected[i], names.toString());
		}
	}

	@Test
	public void objectNamesAndParents() {
		assertEquals("a/b", S3Utils.getObjectParent("a/b/c.txt"));
		assertEquals("a", S3Utils.getObjectParent("a/b/"));
		assertEquals("", S3Utils.getObjectParent("c.txt"));
		assertEquals("c.txt", S3Utils.getObjectShortName("a/b/c.txt"));
		assertEquals("b", S3Utils.getObjectShortName("a/b/"));
		assertEquals("", S3Utils.getObjectShortName("/"));
	}
}
