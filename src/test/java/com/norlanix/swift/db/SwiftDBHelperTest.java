/*
 * Checks SwiftDBHelper's server rows and operation queue against a Robolectric context, plus the
 * round trip of a server entry through its data string. The queue test fills the queue for two
 * servers, takes operations back oldest first and then reads the finished and pending rows
 * straight from the database.
 */
package com.norlanix.swift.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlanix.swift.CompoundOperationData;
import com.norlanix.swift.S3ServerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server rows and the operation queue that the server and bucket screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SwiftDBHelperTest {
	Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds an entry with a fixed url, fixed keys and an empty bucket name; only id, name and
	 * default folder vary.
	 */
	static S3ServerData server(long id, String name, String folder) {
		S3ServerData data = new S3ServerData();
		data.setID(id);
		data.setName(name);
		data.setUrl("http://127.0.0.1:1");
		data.setBucketName("");
		data.setAccessKey("key");
		data.setSecretKey("secret");
		data.setDefFolder(folder);
		return data;
	}

	@Test
	public void dataStringKeepsEveryField() throws Exception {
		// The folder starts with a non-ASCII character and grows by "/folder" until it is at least
		// 300 characters long, so a long, non-ASCII value must come back unchanged.
		StringBuilder longFolder = new StringBuilder("/storage/é");
		while (longFolder.length() < 300)
			longFolder.append("/folder");
		// Ids of one, three and five digits, each written with toDataString and read back.
		for (long id : new long[] { 1, 200, 70000 }) {
			S3ServerData back = S3ServerData.getFromDataString(server(id, "n", longFolder.toString()).toDataString());
			assertEquals(id, back.getID());
			assertEquals("n", back.getName());
			assertEquals("http://127.0.0.1:1", back.getFullURL());
			assertEquals("key", back.getAccessKey());
			assertEquals("secret", back.getSecretKey());
			assertEquals(longFolder.toString(), back.getDefFolder());
		}
	}

	@Test
	public void serverRowsAddUpdateAndDelete() {
		long id = SwiftDBHelper.addServer(ctx, server(-1, "one", "/a"));
		// A second server with the same name is refused with -1, as is one with a null default
		// folder, so the list below holds only the first row.
		assertEquals(-1, SwiftDBHelper.addServer(ctx, server(-1, "one", "/b")));
		assertEquals(-1, SwiftDBHelper.addServer(ctx, server(-1, "nofolder", null)));
		S3ServerData stored = SwiftDBHelper.getServerList(ctx).get(0);
		assertEquals(id, stored.getID());
		assertEquals("", stored.getBucketName());

		assertTrue(SwiftDBHelper.updateServer(ctx, server(id, "renamed", "/c")));
		// Updating an id with no row reports false and leaves the renamed row as it is.
		assertFalse(SwiftDBHelper.updateServer(ctx, server(id + 1, "other", "/c")));
		assertEquals("renamed", SwiftDBHelper.getServerList(ctx).get(0).getName());

		// Deleting the server also drops the operation queued for it, so the queue count falls to
		// zero.
		SwiftDBHelper.addOperation(ctx, SwiftDBHelper.DEL_OPERATION, id, "b", "x/", null, null, "del");
		assertTrue(SwiftDBHelper.deleteServer(ctx, server(id, "renamed", "/c")));
		assertEquals(0, SwiftDBHelper.getServerList(ctx).size());
		assertEquals(0, SwiftDBHelper.getOperationsCount(ctx));
	}

	@Test
	public void queueKeepsOneRowPerObjectOldestFirstAndArchivesFinished() {
		// The queue keys on server and object name: a second operation on d/f for server 5 and one
		// with no object are refused, while d/f for server 6 is accepted, which leaves three rows.
		assertTrue(SwiftDBHelper.addOperation(ctx, SwiftDBHelper.MKDIR_OPERATION, 5, "b", "d/", "c", "e/d/", "copy"));
		assertTrue(SwiftDBHelper.addOperation(ctx, SwiftDBHelper.COPY_OPERATION, 5, "b", "d/f", "c", "e/d/f", "copy"));
		assertFalse(SwiftDBHelper.addOperation(ctx, SwiftDBHelper.DEL_OPERATION, 5, "b", "d/f", null, null, "del"));
		assertFalse(SwiftDBHelper.addOperation(ctx, SwiftDBHelper.DEL_OPERATION, 5, "b", null, null, null, "del"));
		assertTrue(SwiftDBHelper.addOperation(ctx, SwiftDBHelper.DEL_OPERATION, 6, "b", "d/f", null, null, "del"));
		assertEquals(3, SwiftDBHelper.getOperationsCount(ctx));

		// Server 5's oldest row comes first; once it is deleted by id, the copy of d/f is next,
		// and then there is nothing.
		CompoundOperationData first = SwiftDBHelper.getNextOperation(ctx, 5);
		assertEquals(SwiftDBHelper.MKDIR_OPERATION, first.mOperType);
		assertEquals("e/d/", first.mDestObjectName);
		SwiftDBHelper.deleteOperationByID(ctx, first);
		assertEquals("d/f", SwiftDBHelper.getNextOperation(ctx, 5).mObjectName);
		SwiftDBHelper.deleteOperationByID(ctx, SwiftDBHelper.getNextOperation(ctx, 5));
		assertNull(SwiftDBHelper.getNextOperation(ctx, 5));

		SQLiteDatabase db = new SwiftDBHelper(ctx).getReadableDatabase();
		// The test expects one finished row, whose eighth column holds the description "copy", and
		// one pending row, which is server 6's delete.
		Cursor finished = SwiftDBHelper.getProcessedOperationsCursor(db);
		assertEquals(1, finished.getCount());
		finished.moveToFirst();
		assertEquals("copy", finished.getString(7));
		finished.close();
		Cursor pending = SwiftDBHelper.getPendingOperationsCursor(db);
		assertEquals(1, pending.getCount());
		pending.close();
		db.close();
	}
}
