/*
 * Shows a verb's full conjugation, received as a parcel in the launching intent, with one list row
 * per tense section and each row a table of pronoun and verb-form lines. A lighter italic
 * translation line follows each conjugation that has translated verb forms. A tense button in the
 * action bar opens a popup of the tense names. The names are built in the same order as the list,
 * so a tapped popup position scrolls the list to that tense's row.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULJFullConjugation;
import com.obbelor.android.ulapi.ULJFullConjugation.ULJConjugation;
import com.obbelor.android.ulapi.ULJFullConjugation.ULJTenseSection;

import java.util.ArrayList;

public class ULConjugationActivity extends ActionBarActivity implements OnItemClickListener {

	public final static String FULL_CONJUGATION_KEY = "com.obbelor.android.full_conjugation";
	public final static String CONJUGATION_RESULT_KEY = "com.obbelor.android.conjugation_result";

	private ULJFullConjugation fullConjugation;
	/**
	 * Created in onCreateOptionsMenu, then used by the tense button and by onItemClick.
	 */
	private ListPopupWindow tenseListPopup;

	private class ConjugationAdapter extends ArrayAdapter<ULJTenseSection> {

		/**
		 * Lighter grey for translation lines, darker grey for the main lines.
		 */
		private final int TRANSLATION_COLOR = Color.rgb(0xa0, 0xa0, 0xa0);
		private final int MAIN_COLOR = Color.rgb(0x50, 0x50, 0x50);

		public ConjugationAdapter(Context context, int textViewResourceId,
				ArrayList<ULJTenseSection> tenseSections) {
			super(context, textViewResourceId, tenseSections);
		}

		/**
		 * Inflates one table row, fills in the pronouns and verb forms, and styles it: translation
		 * lines get grey italic text at size 12, and main lines get dark grey text with bold verb
		 * forms.
		 */
		private void addRowToTableLayout(TableLayout conjugationsTable, LayoutInflater inflater,
				String pronouns, String verbForms, boolean isTranslation) {
			TableRow row = (TableRow) inflater.inflate(R.layout.conjugation_row, null);
			if (row != null) {
				TextView pronounView = (TextView) row.findViewById(R.id.conjugation_pronoun);
				pronounView.setText(pronouns);
				TextView verbFormView = (TextView) row.findViewById(R.id.conjugation_verb_form);
				verbFormView.setText(verbForms);
				if (isTranslation) {
					pronounView.setTextColor(TRANSLATION_COLOR);
					pronounView.setTypeface(null, Typeface.ITALIC);
					pronounView.setTextSize(12);
					verbFormView.setTextColor(TRANSLATION_COLOR);
					verbFormView.setTypeface(null, Typeface.BOLD_ITALIC);
					verbFormView.setTextSize(12);
				} else {
					pronounView.setTextColor(MAIN_COLOR);
					verbFormView.setTextColor(MAIN_COLOR);
					verbFormView.setTypeface(null, Typeface.BOLD);
				}
				conjugationsTable.addView(row);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflater is fetched even for recycled views, because addRowToTableLayout needs
			// it to build the table rows.
			View v = convertView;
			LayoutInflater inflater;
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			if (v == null) {
				v = inflater.inflate(R.layout.conjugation_cell, null);
			}
			ULJTenseSection tenseSection = getItem(position);
			if (v != null && tenseSection != null) {
				TextView tenseNameView = (TextView) v.findViewById(R.id.tense_name_text_view);
				if (tenseNameView != null) {
					SpannableString text = new SpannableString(tenseSection.tenseName);
					text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
					tenseNameView.setText(text);
				}
				TableLayout conjugationsTable = (TableLayout) v.findViewById(R.id.conjugations_table);
				if (conjugationsTable != null) {
					// A recycled cell still holds the previous tense's rows, so the table is
					// emptied before it is refilled.
					conjugationsTable.removeAllViews();
					for (ULJConjugation conjugation : tenseSection.conjugations) {
						addRowToTableLayout(conjugationsTable, inflater, conjugation.pronouns,
								conjugation.verbForms, false);
						// An empty translated form means no translation line; for example, two
						// conjugations where only one has a translation give three table rows.
						if (conjugation.translationVerbForms.length() > 0) {
							addRowToTableLayout(conjugationsTable, inflater,
									conjugation.translationPronouns,
									conjugation.translationVerbForms, true);
						}
					}
				}
			}
			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.conjugation_activity);

		// Without extras or the parcel, no adapter is set and the list stays empty.
		Bundle conjugationBundle = getIntent().getExtras();
		if (conjugationBundle != null) {
			fullConjugation = conjugationBundle
					.getParcelable(ULConjugationActivity.FULL_CONJUGATION_KEY);
		}
		if (fullConjugation != null) {

			ConjugationAdapter conjugationAdapter = new ConjugationAdapter(this,
					R.layout.conjugation_cell, fullConjugation.tenseSections);
			ListView listView = (ListView) findViewById(R.id.conjugation_list_view);
			listView.setAdapter(conjugationAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.conjugation_menu, menu);

		ArrayList<String> tenseNames = new ArrayList<String>();
		// Names are taken in list order, so popup position n matches list row n.
		for (ULJTenseSection tenseSection : fullConjugation.tenseSections) {
			tenseNames.add(tenseSection.tenseName);
		}

		tenseListPopup = new ListPopupWindow(this);
		tenseListPopup.setAdapter(new ArrayAdapter<String>(this, R.layout.dictionary_popup_item,
				tenseNames));
		// Modal, so a touch outside the popup closes it instead of reaching the list.
		tenseListPopup.setModal(true);
		tenseListPopup.setOnItemClickListener(this);
		tenseListPopup.setWidth(1000);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			break;
		case R.id.tense_button:
			View tenseButton = findViewById(R.id.tense_button);
			if (tenseButton != null) {
				// The button view is looked up on each tap, and nothing is shown if it can't be
				// found.
				tenseListPopup.setAnchorView(tenseButton);
				tenseListPopup.show();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The popup position equals the tense's row index, and that row is scrolled to the top of
		// the list.
		tenseListPopup.dismiss();
		ListView listView = (ListView) findViewById(R.id.conjugation_list_view);
		listView.smoothScrollToPositionFromTop(position, 0);
	}

}
