/*
 * Checks how the shared task queue cancels. One task is held running on a latch and a second waits
 * behind it when all tasks are cancelled. The running task should then get only its cancel
 * callback, and the waiting one should never execute. Tasks added afterwards should still run in
 * order.
 */
package com.obbelor.android.dictionary;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULTaskQueueTest {

	/**
	 * Written from the queue's thread and read by the test, so the list is synchronized.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private class Task implements ULTaskQueue.ULTask {
		private final String name;
		private final CountDownLatch release;

		Task(String name, CountDownLatch release) {
			this.name = name;
			this.release = release;
		}

		public void execute() throws Exception {
			events.add(name + " execute");
			// The latch keeps the task running while the test cancels.
			if (release != null)
				release.await();
			if (name.equals("failing"))
				throw new Exception("failed");
		}

		public void cancel() {
			events.add(name + " cancel");
		}

		public void onPreExecute() {
		}

		public void onPostExecute() {
			events.add(name + " done");
		}

		public void onFailure(Throwable t) {
			events.add(name + " " + t.getMessage());
		}
	}

	@Test
	public void cancellingDropsTheQueuedTasksAndSilencesTheRunningOne() throws Exception {
		ULTaskQueue queue = ULTaskQueue.getInstance();
		CountDownLatch release = new CountDownLatch(1);
		queue.addTask(new Task("running", release));
		queue.addTask(new Task("queued", null));
		// Ensures cancelAllTasks meets one running and one queued task.
		ULTestSupport.waitFor(() -> events.contains("running execute"));
		queue.cancelAllTasks();
		// Releasing after cancelling lets the running task finish late; its done event must not
		// appear.
		release.countDown();
		queue.addTask(new Task("failing", null));
		queue.addTask(new Task("last", null));
		ULTestSupport.settle();
		ArrayList<String> executed = new ArrayList<String>();
		ArrayList<String> reported = new ArrayList<String>();
		// Kept apart so that interleaving between execute calls and callbacks cannot fail the
		// test.
		for (String event : events)
			(event.endsWith("execute") ? executed : reported).add(event);
		assertEquals(Arrays.asList("running execute", "failing execute", "last execute"), executed);
		assertEquals(Arrays.asList("running cancel", "failing failed", "last done"), reported);
	}
}
