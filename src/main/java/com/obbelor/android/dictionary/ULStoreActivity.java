/*
 * Lists the ids passed in available_products, each row showing its catalog title marked as
 * installed or owned, and opens ULProductDetailActivity for the row that is tapped. productIDs
 * ties rows to positions, so a tap at position n acts on productIDs[n]. A RESULT_OK from the
 * detail screen closes the store with that same result; any other result keeps it open.
 */
package com.obbelor.android.dictionary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the catalog's products by title, marking those installed or owned. A chosen product goes
 * to ULProductDetailActivity, whose RESULT_OK with a product_id is handed on to this screen's
 * caller.
 */
public class ULStoreActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	private ArrayList<String> productIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity);

		// Either extra may be missing: no product list gives an empty list, and no owned list
		// marks nothing as owned.
		productIDs = getIntent().getStringArrayListExtra("available_products");
		ArrayList<String> ownedProductIDs = getIntent().getStringArrayListExtra("owned_products");
		if (productIDs == null) {
			productIDs = new ArrayList<String>();
		}

		ULProductManager productManager = ULProductManager.getSharedInstance();
		ArrayList<String> rows = new ArrayList<String>();
		for (String productID : productIDs) {
			String title = productManager.getProductTitle(productID);
			// Installed is checked first, so a product that is both owned and installed shows only
			// the installed mark.
			if (productManager.getDataSource(productID) != null) {
				title = getString(R.string.store_installed_row, title);
			} else if (ownedProductIDs != null && ownedProductIDs.contains(productID)) {
				title = getString(R.string.store_owned_row, title);
			}
			rows.add(title);
		}

		ListView listView = (ListView) findViewById(R.id.store_list_view);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The detail screen takes a list, here holding only the tapped id. Purpose store lets it
		// buy the product when the product is neither installed nor owned.
		ArrayList<String> productIDList = new ArrayList<String>();
		productIDList.add(productIDs.get(position));
		Intent intent = new Intent(this, ULProductDetailActivity.class);
		intent.putExtra("purpose", "store");
		intent.putExtra("product_id_list", productIDList);
		startActivityForResult(intent, ULDictionaryActivity.PRODUCT_DETAIL_REQUEST_CODE);
		// Slides in from the right; close uses the reverse slide.
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a product to open is handed on; otherwise the store stays open.
		if (resultCode == RESULT_OK) {
			// The detail screen's intent is passed on unchanged, so the caller reads product_id
			// from it; requestCode is not checked.
			setResult(RESULT_OK, data);
			close();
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
