/*
 * Downloads a queue of URLs one after another on a daemon thread, saving each to a file, or to
 * memory when no file is given. Progress is reported as Messages posted to a caller-supplied
 * Handler using the HANDLE_* codes. Callers add files with addFileToDownload, then call download
 * with a timeout, request headers and that Handler. A timer Handler created on the constructing
 * thread sets a volatile flag. The download thread checks that flag between reads and re-arms the
 * timer after each chunk. When the flag is set, the current file reports HANDLE_TIMEOUT and the
 * remaining files are skipped.
 */
package com.obbelor.android.dictionary;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class ULDownloader {
	private ArrayList<Downloadable> downloadables;
	private int timeoutInMillis;
	/**
	 * Written by the timeout runnable on the timer Handler's thread and read by the download
	 * thread, which is why it is volatile.
	 */
	private volatile boolean timeoutHasOccurred;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;
	private Handler downloaderUpdatesHandler;
	private HashMap<String, String> requestHeaders;

	/**
	 * Message codes. arg1, arg2 and obj carry different data for each code, as set in the publish
	 * methods below.
	 */
	public static final int HANDLE_PROGRESS = 29028;
	public static final int HANDLE_STARTING_ONE_FILE = 29027;
	public static final int HANDLE_SET_PROGRESS_MAX = 29026;
	public static final int HANDLE_ONE_FILE_SUCCESS = 29029;
	public static final int HANDLE_ONE_FILE_CONTENTS_SUCCESS = 29030;
	public static final int HANDLE_ALL_FILES_SUCCESS = 29031;
	public static final int HANDLE_ERROR = 29032;
	public static final int HANDLE_TIMEOUT = 29033;

	/*
	 ************************************************
	 * CONSTRUCTOR
	 ************************************************
	 */

	public ULDownloader() {
		// A Handler created with no arguments binds to the constructing thread's Looper, so the
		// constructor must run on a thread that has one.
		timeoutHandler = new Handler();
		timeoutRunnable = new Runnable() {
			public void run() {
				timeoutHasOccurred = true;
			}
		};

		downloadables = new ArrayList<Downloadable>();
	}

	/*
	 ************************************************
	 * HELPER
	 ************************************************
	 */

	public class Downloadable {
		public String sourceURL;
		public File destinationFile;

		public Downloadable(String _sourceURL, File _destinationFile) {
			sourceURL = _sourceURL;
			destinationFile = _destinationFile;
		}
	}

	/*
	 ************************************************
	 * PUBLIC METHODS
	 ************************************************
	 */

	/*
	 * If downloadable.destinationFile is null, the file will be downloaded to memory and a successful return will give the
	 * contents of the file as a string. Warning: do not use this for large files!
	 */
	public void addFileToDownload(String sourceURL, File destinationFile) {
		downloadables.add(new Downloadable(sourceURL, destinationFile));
	}

	/**
	 * The timeout is converted to milliseconds, for example 30 becomes 30000. requestHeaders must
	 * be non-null, because doDownload iterates its keys, and so must the updates Handler.
	 */
	public void download(int timeoutInSeconds, HashMap<String, String> requestHeaders, Handler downloaderUpdatesHandler) {
		this.requestHeaders = requestHeaders;
		timeoutInMillis = timeoutInSeconds * 1000;
		this.downloaderUpdatesHandler = downloaderUpdatesHandler;

		Thread downloadThread = new Thread(new DownloadRunnable());
		downloadThread.setDaemon(true);
		// The timer is armed before the thread starts and is re-armed after every chunk read, so
		// it measures time without progress, not total time. It is cancelled when the thread ends.
		timeoutHasOccurred = false;
		timeoutHandler.postDelayed(timeoutRunnable, timeoutInMillis);
		downloadThread.start();
	}

	/*
	 ************************************************
	 * PRIVATE UPDATES
	 ************************************************
	 */

	private void publishStartOneFile(int currentFileNumber, int numberOfFilesToDownload) {
		Message msg = new Message();
		// arg1 is the 1-based number of the file being started and arg2 the total, for example 2
		// of 3.
		msg.arg1 = currentFileNumber;
		msg.arg2 = numberOfFilesToDownload;
		msg.what = HANDLE_STARTING_ONE_FILE;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishProgressMax(int progressMax) {
		Message msg = new Message();
		msg.arg1 = progressMax;
		msg.what = HANDLE_SET_PROGRESS_MAX;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishProgress(int bytesRead, int progressMax) {
		Message msg = new Message();
		msg.arg1 = bytesRead;
		msg.arg2 = progressMax;
		msg.what = HANDLE_PROGRESS;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishTimeout(Downloadable downloadable) {
		Message msg = new Message();
		msg.what = HANDLE_TIMEOUT;
		// Carries the destination file, which is null for an in-memory download.
		msg.obj = downloadable.destinationFile;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishError(Exception exception) {
		Message msg = new Message();
		msg.obj = exception;
		msg.what = HANDLE_ERROR;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishOneFileSuccess(Downloadable downloadable) {
		Message msg = new Message();
		msg.what = HANDLE_ONE_FILE_SUCCESS;
		msg.obj = downloadable.destinationFile;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishOneFileSuccessWithContents(Downloadable downloadable, String contents) {
		Message msg = new Message();
		msg.what = HANDLE_ONE_FILE_CONTENTS_SUCCESS;
		// Only the downloaded text is sent; the Downloadable itself is not included.
		msg.obj = contents;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	private void publishAllFilesSuccess() {
		Message msg = new Message();
		msg.what = HANDLE_ALL_FILES_SUCCESS;
		// Sends the downloader's own list rather than a copy.
		msg.obj = downloadables;
		downloaderUpdatesHandler.sendMessage(msg);
	}

	/*
	 ************************************************
	 * THREAD CLASS
	 ************************************************
	 */

	private class DownloadRunnable implements Runnable {
		@Override
		public void run() {
			// An IOException on any file ends the whole loop with one HANDLE_ERROR. The finally
			// block cancels the pending timer after success, error or timeout alike.
			try {
				// i is 1-based and advances even for skipped files, so it stays aligned with the
				// list position.
				int i = 1;
				int numberOfFilesToDownload = downloadables.size();
				for (Downloadable downloadable : downloadables) {
					// Once a timeout has occurred the remaining files are skipped, and the loop
					// ends without an all-files-success message.
					if (!timeoutHasOccurred) {
						publishStartOneFile(i, numberOfFilesToDownload);
						doDownload(downloadable);
					}
					i++;
				}
				
				if (!timeoutHasOccurred) publishAllFilesSuccess();
			} catch (IOException e) {
				publishError(e);
			} finally {
				timeoutHandler.removeCallbacks(timeoutRunnable);
			}
		}

		private void doDownload(Downloadable downloadable) throws IOException {
			URL url = new URL(downloadable.sourceURL);
			URLConnection connection = url.openConnection();

			for (String key : requestHeaders.keySet()) {
				connection.setRequestProperty(key, requestHeaders.get(key));
			}

			connection.connect();
			// getContentLength returns -1 when the server sends no length.
			int fileLength = connection.getContentLength();

			// Fall back to a nominal maximum when the content length is unknown
			int progressMax;
			// With an unknown length the maximum becomes 100, yet bytesReadSoFar keeps counting
			// real bytes, so progress messages can report values above 100.
			if (fileLength > 0) {
				progressMax = fileLength;
			} else {
				progressMax = 100;
			}
			publishProgressMax(progressMax);

			int bytesReadSoFar = 0;
			publishProgress(bytesReadSoFar, progressMax);

			InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
			OutputStream output;
			if (downloadable.destinationFile != null) {
				output = new FileOutputStream(downloadable.destinationFile);
			} else {
				output = new ByteArrayOutputStream();
			}

			byte data[] = new byte[1024];
			int count;
			try {
				// The flag is checked only before each read, so a read that is already blocked is
				// not interrupted; a timeout takes effect once that read returns.
				while ((!timeoutHasOccurred) && ((count = input.read(data)) != -1)) {
					output.write(data, 0, count);
					// Removing and reposting the runnable restarts the full timeout after each
					// chunk.
					timeoutHandler.removeCallbacks(timeoutRunnable);
					timeoutHandler.postDelayed(timeoutRunnable, timeoutInMillis);
					bytesReadSoFar += count;
					publishProgress(bytesReadSoFar, progressMax);
				}

				output.flush();
			} finally {
				// Both streams are closed even if a write fails. Closing a ByteArrayOutputStream
				// has no effect, so its contents remain readable below.
				output.close();
				input.close();
			}

			if (timeoutHasOccurred) {
				publishTimeout(downloadable);
			} else {
				if (downloadable.destinationFile != null) {
					publishOneFileSuccess(downloadable);
				} else {
					// toString decodes the bytes with the platform default charset.
					publishOneFileSuccessWithContents(downloadable, output.toString());
				}
			}
		}
	}
}
