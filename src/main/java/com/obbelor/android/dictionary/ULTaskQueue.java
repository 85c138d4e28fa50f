package com.obbelor.android.dictionary;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in the order they were added, on one background thread. Each task's
 * onPreExecute runs on the UI thread when it is added, execute on the background thread, then
 * onPostExecute (or onFailure, when execute threw) back on the UI thread.
 */
public class ULTaskQueue {

	public interface ULTask {
		public void execute() throws Exception;
		public void cancel();
		public void onPreExecute();
		public void onPostExecute();
		public void onFailure(Throwable t);
	}

	private static ULTaskQueue instance = null;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Jobs added whose results have not been delivered yet, oldest first.
	 */
	private final LinkedList<Job> jobs = new LinkedList<Job>();
	private Job runningJob = null;

	public static synchronized ULTaskQueue getInstance() {
		if (instance == null)
			instance = new ULTaskQueue();
		return instance;
	}

	public void addTask(ULTask task) {
		Job job = new Job(task);
		synchronized (this) {
			jobs.add(job);
		}
		task.onPreExecute();
		executor.execute(job);
	}

	/**
	 * Drops every queued task and cancels the running one; none of them reports back.
	 */
	public void cancelAllTasks() {
		Job running;
		synchronized (this) {
			for (Job job : jobs)
				job.cancelled = true;
			jobs.clear();
			running = runningJob;
		}
		if (running != null)
			running.task.cancel();
	}

	private class Job implements Runnable {
		private final ULTask task;
		private volatile boolean cancelled = false;

		public Job(ULTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			synchronized (ULTaskQueue.this) {
				if (cancelled)
					return;
				runningJob = this;
			}
			Throwable failure = null;
			try {
				task.execute();
			} catch (Throwable t) {
				failure = t;
			}
			synchronized (ULTaskQueue.this) {
				runningJob = null;
			}
			final Throwable result = failure;
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (ULTaskQueue.this) {
						jobs.remove(Job.this);
					}
					if (cancelled)
						return;
					if (result == null)
						task.onPostExecute();
					else
						task.onFailure(result);
				}
			});
		}
	}
}
