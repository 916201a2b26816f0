package com.pelmedex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.model.Bucket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The sort orders of the bucket, remote and local lists. */
@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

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
}
