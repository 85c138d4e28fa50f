/*
 * Shows a list of links and actions below the app's version line, and turns a tap on a row into a
 * new screen, an external page, a rating prompt or a result handed back to the caller. onCreate
 * builds the row list. The adapter and onItemClick both read that list by position, so they agree
 * on which row is which. Some rows are added only when the launching intent or
 * ULUtilities.isBookshelf allows them. The screen closes with RESULT_OK in two cases: a
 * restore-purchases tap, and a prelims screen that returns RESULT_OK, whose intent is passed
 * through unchanged.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ULAboutActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Value put under ABOUT_RESULT_KEY in the result intent when the restore-purchases row is
	 * tapped.
	 */
	public static final int RESTORE_PURCHASES_RESULT = 1;
	public static final int PRELIMS_LOOKUP_REQUESTED_RESULT = 2;
	/**
	 * Boolean extra read from the launching intent; when true, the prelims row is added to the
	 * list.
	 */
	public final static String HAS_COLLINS_ROBERT_KEY = "has_collins_robert";
	public final static String ABOUT_RESULT_KEY = "com.obbelor.android.about_result_key";

	/**
	 * Rows in display order, built once in onCreate and indexed by position in onItemClick, so the
	 * order of the adds is the order on screen.
	 */
	private ArrayList<AboutItem> aboutItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_activity);

		aboutItems = new ArrayList<AboutItem>();
		aboutItems.add(new AboutItem(R.string.newsletter_title,
				R.drawable.about_newsletter_icon));
		aboutItems.add(new AboutItem(R.string.blog_title, R.drawable.about_blog_icon));
		aboutItems.add(new AboutItem(R.string.facebook_title, R.drawable.about_facebook_icon));
		aboutItems.add(new AboutItem(R.string.twitter_title, R.drawable.about_twitter_icon));
		// The prelims row and every row after it carry -1 as the icon id, so the adapter draws
		// them without an icon.
		if(getIntent().getBooleanExtra(HAS_COLLINS_ROBERT_KEY, false))
			aboutItems.add(new AboutItem(R.string.prelims_title, -1));
		aboutItems.add(new AboutItem(R.string.support_title, -1));
		// The restore row is listed only when ULUtilities.isBookshelf returns true, so it can be
		// tapped only then.
		if(ULUtilities.isBookshelf(this)){
			aboutItems.add(new AboutItem(R.string.restore_purchases, -1));
		}
		aboutItems.add(new AboutItem(R.string.legal_title, -1));
		aboutItems.add(new AboutItem(R.string.review_title, -1));

		ListView listView = (ListView) findViewById(R.id.about_list_view);
		listView.setAdapter(new AboutAdapter(ULAboutActivity.this,
				R.id.about_list_view, aboutItems));
		listView.setOnItemClickListener(this);

		TextView versionView = (TextView) findViewById(R.id.about_version_text_view);
		// These defaults stay if the package lookup fails, so the version text then reads "X (0)".
		int version = 0;
		String versionName = "X";
		try {
			version = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("Lexora", e.getMessage());
		}
		// For example, versionName 2.1 and versionCode 45 give "2.1 (45)", which replaces the
		// [VERSION] token in the string resource.
		String rawCopyright = String.format("%s (%d)", versionName, version);
		String copyright = getString(R.string.about_version_text).replace(
				"[VERSION]", rawCopyright);
		versionView.setText(copyright);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button behaves like back and uses the same reverse slide.
		case android.R.id.home: {
			finish();
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_to_right);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful results are acted on; a cancelled prelims screen leaves this one open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The prelims screen's result is passed straight through to this screen's caller.
			case ULDictionaryActivity.PRELIMS_REQUEST_CODE:
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_from_left,
						R.anim.slide_out_to_right);
				break;
			}
		}
	}

	/**
	 * Closes with a slide to the right, the reverse of the slide used when screens are opened from
	 * here.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are matched by title resource id, not by position, because the optional rows shift
		// the positions of the rows after them.
		AboutItem item = aboutItems.get(position);
		int titleID = item.titleID;
		if (titleID == R.string.newsletter_title) {
			Intent intent = new Intent(this, ULNewsletterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_to_left);
		} else if (titleID == R.string.support_title) {
			Intent intent = new Intent(this, ULSupportActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_to_left);
		} else if (titleID == R.string.blog_title) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://lexora.example/"));
			startActivity(intent);
		} else if (titleID == R.string.twitter_title) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/lexora"));
			startActivity(intent);
		} else if (titleID == R.string.facebook_title) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/Lexora"));
			startActivity(intent);
		} else if (titleID == R.string.review_title) {
			ULDictionaryActivity.rateApp(this);
		} else if (titleID == R.string.prelims_title) {
			Intent intent = new Intent(this, ULPrelimsActivity.class);
			// Started for a result so that onActivityResult can forward the prelims outcome and
			// close this screen as well.
			startActivityForResult(intent, ULDictionaryActivity.PRELIMS_REQUEST_CODE);
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.slide_out_to_left);
		} else if (titleID == R.string.legal_title) {
			Intent intent = new Intent(this, ULLegalActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		} else if (titleID == R.string.restore_purchases) {
			// Hands the restore request back to the caller as RESULT_OK, with
			// RESTORE_PURCHASES_RESULT under ABOUT_RESULT_KEY, then closes.
			Intent result = new Intent();
			result.putExtra(ABOUT_RESULT_KEY, RESTORE_PURCHASES_RESULT);
			setResult(RESULT_OK, result);
			finish();
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_to_right);
		}
	}

	/**
	 * Pairs a title string resource with an icon drawable id; an icon id below zero means no icon.
	 */
	private class AboutItem {
		public int titleID;
		public int iconID;

		public AboutItem(int titleID, int iconID) {
			this.titleID = titleID;
			this.iconID = iconID;
		}
	}

	private class AboutAdapter extends ArrayAdapter<AboutItem> {

		public AboutAdapter(Context context, int textViewResourceId,
				ArrayList<AboutItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A new row is inflated only when no view is recycled; a reused view keeps its old
			// text and icon until they are overwritten below.
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.about_cell, null);
			}
			AboutItem aboutItem = getItem(position);
			if (v != null && aboutItem != null) {
				TextView textView = (TextView) v
						.findViewById(R.id.about_cell_text_view);
				if (textView != null) {
					Resources resources = getContext().getResources();
					textView.setText(resources.getString(aboutItem.titleID));
					// A negative icon id clears the drawable, so a recycled row that held an
					// icon shows none.
					textView.setCompoundDrawablesWithIntrinsicBounds(
							aboutItem.iconID >= 0 ? aboutItem.iconID : 0, 0, 0, 0);

				}

			}
			return v;
		}
	}
}
