package com.pelmedex.nettasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.norlanix.swift.forms.FormsTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The transfer tasks that NetTaskService runs. */
public class NetTasksTest extends FormsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void uploadKeysFollowThePrefixAndReportErrors() throws Exception {
		clearS3();
		AmazonS3Client s3 = s3();
		s3.createBucket("uploads");
		File dir = tmp.newFolder("dir");
		Files.write(new File(dir, "f.txt").toPath(), "f".getBytes());
		String server = localServer("local", "").toDataString();

		S3UploadTask atRoot = new S3UploadTask(server, "uploads", null, new File(dir, "f.txt").getPath());
		atRoot.excute(ctx);
		assertNull(atRoot.getError());
		assertEquals("complete", atRoot.getProgressMessage());
		new S3UploadTask(server, "uploads", "p/", dir.getPath()).excute(ctx);
		assertTrue(s3.doesObjectExist("uploads", "f.txt"));
		assertTrue(s3.doesObjectExist("uploads", "p/dir/f.txt"));

		S3UploadTask missing = new S3UploadTask(server, "missing", "", new File(dir, "f.txt").getPath());
		missing.excute(ctx);
		assertTrue(missing.getProgressMessage(),
				missing.getProgressMessage().startsWith(missing.getError().getClass().getName() + " "));
	}
}
