/*
 * Covers the store, promotional-code redemption, restoring purchases, a paid purchase, and
 * ULDownloader under Robolectric. WebStandIn is started before each test and stopped after it.
 * BillingService's static instance is then set back to null, so a billing answer set in one test
 * cannot reach the next. Screens are chained with follow and handBack. The downloader test runs
 * its own loopback HTTP server to serve complete, missing and stalled files.
 */
package com.obbelor.android.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obbelor.android.dictionary.ULTestSupport.follow;
import static com.obbelor.android.dictionary.ULTestSupport.handBack;
import static com.obbelor.android.dictionary.ULTestSupport.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class ULStoreTest {

	@Before
	public void startWeb() throws Exception {
		WebStandIn.start();
	}

	@After
	public void stopWebAndBilling() throws Exception {
		WebStandIn.stop();
		setBilling(null);
	}

	@Test
	public void storeListsProductsOpensAnInstalledOneAndLeavesAnUnpaidOneUnbought() throws Exception {
		ULDictionaryActivity dictionary = launch(null).get();
		dictionary.onOptionsItemSelected(new RoboMenuItem(R.id.store_button));
		ULStoreActivity store = follow(dictionary, ULStoreActivity.class);
		// Rows are the adapter items' text, and installed products are marked; the unbought
		// Spanish-English row leaves its detail screen open.
		assertEquals(Arrays.asList("English-French Dictionary (installed)", "English Thesaurus (installed)",
				"Spanish-English Dictionary"), rows((ListView) store.findViewById(R.id.store_list_view)));
		ULProductDetailActivity detail = choose(store, 2);
		assertEquals(store.getString(R.string.product_detail_not_bought), status(detail));
		assertFalse(detail.isFinishing());

		// From the dictionary popup's store row, the installed thesaurus opens at once.
		choosePopupRow(dictionary, 2);
		store = follow(dictionary, ULStoreActivity.class);
		// The installed thesaurus's detail finishes at once; handing back through store to
		// dictionary switches it to the thesaurus.
		detail = choose(store, 1);
		assertTrue(detail.isFinishing());
		handBack(detail, store);
		handBack(store, dictionary);
		assertEquals("Thesaurus", ((Button) dictionary.findViewById(R.id.dictionary_button)).getText().toString());
	}

	@Test
	public void promotionalCodeOpensTheRedeemScreenAndTheCheckerRejectsTheCode() throws Exception {
		ULDictionaryActivity dictionary = launch("ulandroid://promotionalcode/ABC123").get();
		// The promotional-code URI makes the dictionary start the redeem screen for a result.
		Intent intent = shadowOf(dictionary).getNextStartedActivityForResult().intent;
		// The message's [CODE] placeholder is filled with the rejected code.
		String invalid = dictionary.getString(R.string.invalid_redeem_code_message).replace("[CODE]", "ABC123");
		assertEquals(invalid, redeem(dictionary, intent, 0));
		assertEquals(invalid, redeem(dictionary, intent, -1));
		// Row 0 checked sends product engfra, nothing checked sends an empty product, and both are
		// rejected.
		assertEquals(Arrays.asList("code=ABC123&product=engfra", "code=ABC123&product="), WebStandIn.redeemQueries);
		// With WebStandIn stopped, the same submission yields the network error message.
		WebStandIn.stop();
		assertEquals(dictionary.getString(R.string.redeem_code_network_error_message), redeem(dictionary, intent, 0));
	}

	@Test
	public void restorePurchasesFromAboutHasNothingToRestore() throws Exception {
		ULDictionaryActivity dictionary = launch(null).get();
		dictionary.onOptionsItemSelected(new RoboMenuItem(R.id.about_button));
		ULAboutActivity about = follow(dictionary, ULAboutActivity.class);
		ListView list = (ListView) about.findViewById(R.id.about_list_view);
		int row = 0;
		while (!((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.about_cell_text_view))
				.getText().toString().equals(about.getString(R.string.restore_purchases)))
			row++;
		list.performItemClick(null, row, row);
		// After About hands back, the dictionary starts the detail screen with purpose
		// restore_purchases.
		handBack(about, dictionary);
		ULProductDetailActivity detail = follow(dictionary, ULProductDetailActivity.class);
		assertEquals("restore_purchases", detail.getIntent().getStringExtra("purpose"));
		assertEquals(detail.getString(R.string.product_detail_nothing_to_restore), status(detail));
	}

	@Test
	public void aPaidPurchaseDownloadsInstallsAndOpensSpanishEnglish() throws Exception {
		setBilling(new BillingService() {
			@Override
			public void purchase(Activity activity, String productID, PurchaseListener listener) {
				// Every purchase is reported finished and successful at once, with no user step.
				listener.onPurchaseFinished(productID, true);
			}
		});
		ULDictionaryActivity dictionary = launch(null).get();
		((SearchView) dictionary.findViewById(R.id.dictionary_search_view)).setQuery("casa", true);
		// Lets the typed word's search-as-you-type timer run out before the purchase.
		ULTestSupport.layout();
		dictionary.onOptionsItemSelected(new RoboMenuItem(R.id.store_button));
		ULStoreActivity store = follow(dictionary, ULStoreActivity.class);
		ULProductDetailActivity detail = choose(store, 2);
		// The detail screen finishes only once the download and install are done.
		ULTestSupport.waitFor(detail::isFinishing);
		ProgressBar progress = (ProgressBar) detail.findViewById(R.id.product_detail_progress_bar);
		int size = (int) new File("stubs/products/spaeng.uld").length();
		// Maximum, progress and the installed file all equal the size of
		// stubs/products/spaeng.uld, so the whole file was written.
		assertEquals(size, progress.getMax());
		assertEquals(size, progress.getProgress());
		assertEquals(size, new File(detail.getFilesDir(), "spaeng.uld").length());
		handBack(detail, store);
		handBack(store, dictionary);
		assertEquals("Spanish \u2192 English", ((Button) dictionary.findViewById(R.id.dictionary_button)).getText().toString());
		ULTestSupport.layout();
		// The casa typed before the purchase now finds its Spanish entry.
		assertTrue(ULTestSupport.textOf(ULTestSupport.row(dictionary, "casa")).startsWith("casa noun 1. house 2. home"));
		// Only the purchased product is reported as owned, not the bundled ones.
		assertEquals(Arrays.asList("spaeng"), ULProductManager.getSharedInstance().getOwnedProductIDs());
	}

	@Test
	public void downloaderReportsProgressFilesErrorsAndTimeouts() throws Exception {
		CountDownLatch stalled = new CountDownLatch(1);
		// Port 0 lets the system choose a free loopback port, read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, 3000);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(new byte[3000]);
			}
		});
		server.createContext("/stall", exchange -> {
			// Declares 2048 bytes but sends 1024 and flushes, then waits on the latch for up to 10
			// s before sending the rest, so data stops mid-file.
			exchange.sendResponseHeaders(200, 2048);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(new byte[1024]);
				output.flush();
				stalled.await(10, TimeUnit.SECONDS);
				output.write(new byte[1024]);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		try {
			List<Message> reports = download(url + "/file", new File(dir, "a"), url + "/file", new File(dir, "b"));
			assertEquals(ULDownloader.HANDLE_ALL_FILES_SUCCESS, last(reports).what);
			// Each file gets its own progress maximum of 3000, the last progress report is 3000,
			// and both per-file successes come before the overall success.
			assertEquals(Arrays.asList(3000, 3000), arg1s(reports, ULDownloader.HANDLE_SET_PROGRESS_MAX));
			assertEquals(3000, (int) last(arg1s(reports, ULDownloader.HANDLE_PROGRESS)));
			assertEquals(2, arg1s(reports, ULDownloader.HANDLE_ONE_FILE_SUCCESS).size());
			assertEquals(3000, new File(dir, "b").length());

			// No context matches this path, so the server answers 404 and the download ends in
			// HANDLE_ERROR.
			reports = download(url + "/missing", new File(dir, "c"));
			assertEquals(ULDownloader.HANDLE_ERROR, last(reports).what);

			List<Message> stalling = download(url + "/stall", new File(dir, "d"));
			ULTestSupport.waitFor(() -> arg1s(stalling, ULDownloader.HANDLE_PROGRESS).contains(1024));
			// Once 1024 bytes are reported, the main looper's clock moves past the one-second
			// timeout; only then is the server released.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			stalled.countDown();
			// The sleep and idle let any late report arrive; the timeout must still be the last
			// one, so the remaining bytes bring no success.
			ULTestSupport.waitFor(() -> !arg1s(stalling, ULDownloader.HANDLE_TIMEOUT).isEmpty());
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ULDownloader.HANDLE_TIMEOUT, last(stalling).what);
		} finally {
			// countDown on a released latch does nothing, and here it frees the server thread if
			// an assertion failed first; stop(0) closes at once.
			stalled.countDown();
			server.stop(0);
		}
	}

	/** Starts a download with a one-second timeout; all but a stalling one are waited for. */
	private static List<Message> download(Object... urlsAndFiles) {
		List<Message> reports = new ArrayList<Message>();
		ULDownloader downloader = new ULDownloader();
		for (int i = 0; i < urlsAndFiles.length; i += 2)
			downloader.addFileToDownload((String) urlsAndFiles[i], (File) urlsAndFiles[i + 1]);
		// The first argument gives the one-second timeout; no extra headers are sent.
		downloader.download(1, new HashMap<String, String>(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Copied with Message.obtain because the looper recycles the original once
				// handleMessage returns.
				reports.add(Message.obtain(message));
			}
		});
		// A stalling download never ends on its own, so only the others are awaited, until their
		// last report is success or error.
		if (!((String) urlsAndFiles[0]).endsWith("/stall"))
			ULTestSupport.waitFor(() -> !reports.isEmpty() && (last(reports).what == ULDownloader.HANDLE_ALL_FILES_SUCCESS
					|| last(reports).what == ULDownloader.HANDLE_ERROR));
		return reports;
	}

	private static <T> T last(List<T> list) {
		// Returns null on an empty list, so the wait condition can test an empty list without
		// throwing.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	private static List<Integer> arg1s(List<Message> reports, int what) {
		List<Integer> arg1s = new ArrayList<Integer>();
		for (Message message : reports) {
			if (message.what == what)
				arg1s.add(message.arg1);
		}
		return arg1s;
	}

	private static ULProductDetailActivity choose(ULStoreActivity store, int row) {
		ListView list = (ListView) store.findViewById(R.id.store_list_view);
		// Clicks by position and returns the detail screen the store starts.
		list.performItemClick(null, row, row);
		return follow(store, ULProductDetailActivity.class);
	}

	private static void choosePopupRow(ULDictionaryActivity dictionary, int row) throws Exception {
		dictionary.findViewById(R.id.dictionary_button).performClick();
		Field field = ULDictionaryActivity.class.getDeclaredField("dictionaryListPopup");
		field.setAccessible(true);
		// performItemClick returns false when the popup is not showing, so the assertion confirms
		// that the click happened.
		assertTrue(((ListPopupWindow) field.get(dictionary)).performItemClick(row));
		ULTestSupport.settle();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	private static String status(ULProductDetailActivity detail) {
		return ((TextView) detail.findViewById(R.id.product_detail_status_text_view)).getText().toString();
	}

	/** Fills in the redeem screen the dictionary opened (checking the row, unless negative) and submits it. */
	private static String redeem(ULDictionaryActivity dictionary, Intent intent, int row) {
		ULRedeemCodeActivity redeem = Robolectric.buildActivity(ULRedeemCodeActivity.class, intent).setup().get();
		assertEquals("ABC123", ((EditText) redeem.findViewById(R.id.redeem_code_edit_text)).getText().toString());
		// A negative row leaves every product unchecked.
		if (row >= 0)
			((ListView) redeem.findViewById(R.id.redeem_code_product_list_view)).setItemChecked(row, true);
		redeem.findViewById(R.id.redeem_code_submit_button).performClick();
		ULTestSupport.waitFor(redeem::isFinishing);
		handBack(redeem, dictionary);
		// After the hand back, the outcome is read from the latest toast.
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** Makes the billing stand-in answer as the given one does; null restores the stand-in. */
	private static void setBilling(BillingService billing) throws Exception {
		Field field = BillingService.class.getDeclaredField("instance");
		field.setAccessible(true);
		// instance is static, so null serves as the receiver.
		field.set(null, billing);
	}
}
