/*
 * Lists past searches passed in through the launching Intent and returns the tapped position as
 * its result. onCreate reads a headword color and an array of ULHistoryItem parcelables from the
 * extras, dropping null entries. The adapter tints each entry's search text with that color and
 * shows the language direction above it. Each exit path (home button, back and item tap) finishes
 * with the same fade-in and slide-out-to-bottom transition.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ULHistoryActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Intent extra keys shared with the caller: the result position, the history array, and the
	 * headword color int.
	 */
	public static final String HISTORY_RESULT_KEY = "com.obbelor.android.history_result_key";
	public static final String HISTORY_LIST_KEY = "com.obbelor.android.history_list";
	public static final String HISTORY_HEADWORD_COLOR_KEY = "com.obbelor.android.history_headword_color";

	private int headwordColor;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
		
		ArrayList<ULHistoryItem> historyList = new ArrayList<ULHistoryItem>();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, which as a color int is fully
			// transparent.
			headwordColor = extras.getInt(HISTORY_HEADWORD_COLOR_KEY);
			
			Parcelable[] historyParcelables = extras.getParcelableArray(HISTORY_LIST_KEY);
			if (historyParcelables != null) {
				for (int i = 0; i < historyParcelables.length; i++) {
					// Every element must be a ULHistoryItem, otherwise this cast throws.
					ULHistoryItem historyItem = (ULHistoryItem) historyParcelables[i];
					if (historyItem != null) {
						historyList.add(historyItem);
					}
				}
			}
		}
		
		TextView emptyListMessage = (TextView) findViewById(R.id.history_empty_list_message_view);
		ListView historyListView = (ListView) findViewById(R.id.history_list_view);

		// With an empty list no adapter is set, and the empty-list message keeps its layout
		// visibility.
		if (historyList.size() > 0) {
			HistoryAdapter historyAdapter = new HistoryAdapter(this, R.layout.history_cell, historyList);
			historyListView.setAdapter(historyAdapter);
			historyListView.setOnItemClickListener(this);
			
			emptyListMessage.setVisibility(View.GONE);
		} 
	}
	
	public int getHeadwordColor() {
		return headwordColor;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// The transition is overridden after finish() so the closing animation replaces the
			// default.
			overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onItemClick(AdapterView<?> parentAdapter, View cell, int position, long id) {
		Intent result = new Intent();

		// The position indexes the filtered list. If the caller passed null entries, it may differ
		// from the index in the original array.
		result.putExtra(HISTORY_RESULT_KEY, position);
		setResult(RESULT_OK, result);
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
	}
	
	private class HistoryAdapter extends ArrayAdapter<ULHistoryItem> {
		public HistoryAdapter(Context context, int textViewResourceId, ArrayList<ULHistoryItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only inflated when the ListView has none to offer.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_cell, null);
			}

			ULHistoryItem historyItem = getItem(position);
			if ((v != null) && (historyItem != null)) {
				TextView languageDirectionView = (TextView) v.findViewById(R.id.language_direction_view);

				if (languageDirectionView != null) {
					String searchLanguage = historyItem.getSearchLanguage();
					String translationLanguage = historyItem.getTranslationLanguage();
					
					SpannableString languageDirection = ULTheme.getLanguageDirectionText(getContext(), searchLanguage, translationLanguage);
					languageDirectionView.setText(languageDirection);
				}

				TextView entryView = (TextView) v.findViewById(R.id.search_text_view);
				if (entryView != null) {
					SpannableString searchText = new SpannableString(historyItem.getSearchText());
					// The adapter is built with the activity as its context in onCreate, which is
					// what makes this cast valid.
					ULHistoryActivity activity = (ULHistoryActivity) getContext();
					if(activity != null) {
						int headwordColor = activity.getHeadwordColor();
						searchText.setSpan(new ForegroundColorSpan(headwordColor), 0, searchText.length(), 0);
					}
					
					entryView.setText(searchText);
				}
			}

			return v;
		}
	}
}
