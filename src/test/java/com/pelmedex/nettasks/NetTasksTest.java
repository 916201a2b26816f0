/*
 * Runs the transfer tasks that NetTaskService executes and checks how the service counts and keeps
 * them. Upload tasks are run directly with excute on the local server to check their keys and how
 * they report errors. Tasks are also put straight into the service's mTasks to check the
 * notification text and when the service stops. A third test starts the service with a failing
 * task to show that a failed task stays listed.
 */
package com.pelmedex.nettasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.services.s3.AmazonS3Client;
import com.norlanix.swift.forms.FormsTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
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

		// A null prefix puts the file at the bucket root as f.txt, and a finished task reports
		// "complete".
		S3UploadTask atRoot = new S3UploadTask(server, "uploads", null, new File(dir, "f.txt").getPath());
		atRoot.excute(ctx);
		assertNull(atRoot.getError());
		assertEquals("complete", atRoot.getProgressMessage());
		// Uploading a folder with prefix "p/" keeps the folder name under the prefix, giving
		// p/dir/f.txt.
		new S3UploadTask(server, "uploads", "p/", dir.getPath()).excute(ctx);
		assertTrue(s3.doesObjectExist("uploads", "f.txt"));
		assertTrue(s3.doesObjectExist("uploads", "p/dir/f.txt"));

		// A missing bucket leaves the error on the task, and its progress message starts with the
		// exception class name followed by a space.
		S3UploadTask missing = new S3UploadTask(server, "missing", "", new File(dir, "f.txt").getPath());
		missing.excute(ctx);
		assertTrue(missing.getProgressMessage(),
				missing.getProgressMessage().startsWith(missing.getError().getClass().getName() + " "));
	}

	@Test
	public void notificationCountsTransfersAndTheServiceStopsAfterTheLast() throws Exception {
		// Created but never started, so tasks are added directly to mTasks without running.
		NetTaskService service = Robolectric.buildService(NetTaskService.class).create().get();
		String server = localServer("local", "").toDataString();
		NetTask[] tasks = { new S3DownloadTask(server, "b", "x", "/tmp/x", 1, false),
				new S3DownloadTask(server, "b", "y", "/tmp/y", 1, false), new S3UploadTask(server, "b", "", "/tmp/z"),
				new S3DBBaseTask(server) };
		for (NetTask task : tasks)
			service.mTasks.put(task.getID(), task);
		// The notification counts downloads and uploads; the S3DBBaseTask counts as neither.
		assertEquals("2 downloads\n1 uploads", service.getNotifcationText());
		// A cancelled task drops out of the count.
		service.cancel(tasks[0].getID());
		assertEquals("1 downloads\n1 uploads", service.getNotifcationText());
		service.removeTask(tasks[1].getID());
		service.removeTask(tasks[2].getID());
		// The service stops itself only once its last task, here the database task, is removed.
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.removeTask(tasks[3].getID());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aFailedTaskStaysListedWithItsError() throws Exception {
		Intent intent = new Intent(ctx, NetTaskService.class);
		new S3UploadTask(localServer("local", "").toDataString(), "missing-bucket", "",
				tmp.newFile("f.txt").getPath()).setToInitent(intent);
		NetTaskService service = Robolectric.buildService(NetTaskService.class, intent).create().startCommand(0, 1).get();
		// Waits for the upload to fail; the failed task stays listed and the service keeps
		// running.
		waitFor(() -> !service.getTasks().isEmpty() && service.getTasks().get(0).getError() != null);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(1, service.getTasks().size());
	}
}
