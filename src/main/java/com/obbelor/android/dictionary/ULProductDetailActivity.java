/*
 * Turns a list of product ids into a dictionary that is ready to open. onCreate lists the titles
 * and picks a path, onPurchaseFinished resumes that path after billing, install queues any missing
 * downloads, and DownloadHandler reports progress and ends through returnFirstProduct. productIDs
 * is the state they all share; onCreate sets it once and it is never null afterwards. Every way
 * the screen finishes goes through close, so it slides out in reverse of the store's slide-in.
 */
package com.obbelor.android.dictionary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the products of "product_id_list" and makes them ready to open. With "purpose" "store",
 * a product neither owned nor installed is bought first; every owned product that is not installed
 * is downloaded to where ULProductManager finds it. Then RESULT_OK hands back the first product
 * under "product_id"; when that can't be done the status line says why and nothing is returned.
 */
public class ULProductDetailActivity extends ActionBarActivity implements BillingService.PurchaseListener {

	/**
	 * Passed to ULDownloader.download as its timeout; when that runs out the handler gets
	 * HANDLE_TIMEOUT and shows the failure text.
	 */
	private static final int DOWNLOAD_TIMEOUT_SECONDS = 30;

	private ArrayList<String> productIDs;
	private TextView statusView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_activity);

		productIDs = getIntent().getStringArrayListExtra("product_id_list");
		// A missing extra becomes an empty list, which leads to the nothing-to-restore text below
		// instead of reaching get(0).
		if (productIDs == null) {
			productIDs = new ArrayList<String>();
		}
		ULProductManager productManager = ULProductManager.getSharedInstance();
		ArrayList<String> titles = new ArrayList<String>();
		for (String productID : productIDs) {
			titles.add(productManager.getProductTitle(productID));
		}
		ULShrinkToFitListView listView = (ULShrinkToFitListView) findViewById(R.id.product_detail_list_view);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.sizeToFit();
		statusView = (TextView) findViewById(R.id.product_detail_status_text_view);
		progressBar = (ProgressBar) findViewById(R.id.product_detail_progress_bar);

		// Only the first product is checked for purchase; in the store flow the list holds just
		// the one product that was tapped. A product that is installed or already owned skips
		// billing and goes straight to install.
		if (productIDs.isEmpty()) {
			statusView.setText(R.string.product_detail_nothing_to_restore);
		} else if ("store".equals(getIntent().getStringExtra("purpose"))
				&& productManager.getDataSource(productIDs.get(0)) == null
				&& !productManager.getOwnedProductIDs().contains(productIDs.get(0))) {
			BillingService.getInstance().purchase(this, productIDs.get(0), this);
		} else {
			install();
		}
	}

	@Override
	public void onPurchaseFinished(String productID, boolean paid) {
		if (paid) {
			// Ownership is recorded before the download starts, so if the download fails, opening
			// the product again with purpose store skips billing, because that check reads
			// getOwnedProductIDs.
			ULProductManager.getSharedInstance().addOwnedProductID(productID);
			install();
		} else {
			statusView.setText(R.string.product_detail_not_bought);
		}
	}

	/**
	 * Downloads the products that are not installed, then returns the first product.
	 */
	private void install() {
		ULProductManager productManager = ULProductManager.getSharedInstance();
		ULDownloader downloader = new ULDownloader();
		boolean downloading = false;
		for (String productID : productIDs) {
			if (productManager.getDataSource(productID) == null) {
				// For product id abc, the template's <PRODUCT> becomes abc and the file is written
				// to the cache directory as abc.uld.
				String url = getString(R.string.product_download_url_template).replace("<PRODUCT>", productID);
				downloader.addFileToDownload(url, new File(getCacheDir(), productID + ".uld"));
				downloading = true;
			}
		}
		// With nothing missing, no downloader runs and the first product is returned at once.
		if (downloading) {
			statusView.setText(R.string.product_detail_downloading);
			progressBar.setVisibility(View.VISIBLE);
			// The handler built here binds to the looper of the thread that calls install, so its
			// callbacks change the views on that thread.
			downloader.download(DOWNLOAD_TIMEOUT_SECONDS, productManager.getRequestHeaders(), new DownloadHandler());
		} else {
			returnFirstProduct();
		}
	}

	/**
	 * Hands back only the first id, even when several were downloaded. ULProductManager lists
	 * installed data sources only in initialize, so it sees the new files once that runs again.
	 */
	private void returnFirstProduct() {
		Intent result = new Intent();
		result.putExtra("product_id", productIDs.get(0));
		setResult(RESULT_OK, result);
		close();
	}

	private class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case ULDownloader.HANDLE_SET_PROGRESS_MAX:
				progressBar.setMax(message.arg1);
				break;
			case ULDownloader.HANDLE_PROGRESS:
				progressBar.setProgress(message.arg1);
				break;
			case ULDownloader.HANDLE_ONE_FILE_SUCCESS:
				// A file goes where ULProductManager finds it only once it is complete.
				File file = (File) message.obj;
				file.renameTo(new File(getFilesDir(), file.getName()));
				break;
			case ULDownloader.HANDLE_ALL_FILES_SUCCESS:
				returnFirstProduct();
				break;
			// On failure the screen stays open with no result set; files already moved to the
			// files directory stay there.
			case ULDownloader.HANDLE_ERROR:
			case ULDownloader.HANDLE_TIMEOUT:
				progressBar.setVisibility(View.GONE);
				statusView.setText(R.string.product_detail_download_failed);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			close();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
}
