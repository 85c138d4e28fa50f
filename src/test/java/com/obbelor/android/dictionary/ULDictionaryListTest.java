/*
 * Exercises the dictionary list through the real activity and adapter. search submits a word and
 * settles the queue, and the rows are read or tapped through the shared test helpers. Tests cover
 * loading more entries at both ends while scrolling, expanding and collapsing entries and
 * following translations, and a boxed note with its cross-reference. They also cover inflected
 * forms, numbers, spelling suggestions, and the conjugation screen a verb row starts.
 */
package com.obbelor.android.dictionary;

import static com.obbelor.android.dictionary.ULTestSupport.field;
import static com.obbelor.android.dictionary.ULTestSupport.launch;
import static com.obbelor.android.dictionary.ULTestSupport.layout;
import static com.obbelor.android.dictionary.ULTestSupport.row;
import static com.obbelor.android.dictionary.ULTestSupport.rows;
import static com.obbelor.android.dictionary.ULTestSupport.settle;
import static com.obbelor.android.dictionary.ULTestSupport.tapText;
import static com.obbelor.android.dictionary.ULTestSupport.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULBoxSpan;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The jobs of the dictionary list, through the real activity and adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ULDictionaryListTest {

	private static void search(ULDictionaryActivity activity, String word) {
		((SearchView) activity.findViewById(R.id.dictionary_search_view)).setQuery(word, true);
		settle();
	}

	private static String label(ULDictionaryActivity activity) {
		return ((TextView) activity.findViewById(R.id.dictionary_button)).getText().toString();
	}

	@Test
	public void scrollingStepsThroughNeighbouringEntries() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		search(activity, "house");
		ListView listView = (ListView) activity.findViewById(R.id.dictionary_list_view);
		// Ten jumps to the last row, each laid out, make the list load entries further down.
		for (int i = 0; i < 10; i++) {
			listView.setSelection(listView.getCount() - 1);
			layout();
		}
		// Without extending at the bottom, the list would end at "quickly".
		assertTrue(rows(activity).toString(), rows(activity).get(0).compareTo("river") >= 0);
		// Twenty jumps to the top load earlier entries; the last row then sorts before home, so
		// the entries from house down were dropped.
		for (int i = 0; i < 20; i++) {
			listView.setSelection(0);
			layout();
		}
		assertTrue(rows(activity).toString(), rows(activity).get(rows(activity).size() - 1).compareTo("home") < 0);
	}

	@Test
	public void tapsExpandAndCollapseEntriesAndFollowTranslations() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		search(activity, "horse");
		layout();
		View horse = row(activity, "horse");
		TextView expanded = (TextView) horse.findViewById(R.id.expanded_view);
		// Expanded, the senses are numbered; tapping horse collapses the entry, where the number
		// becomes a double space.
		assertEquals("horse noun 1. cheval", textOf(horse).trim());
		tapText(expanded, "horse");
		assertEquals("horse noun  cheval", textOf(horse).trim());
		TextView headword = (TextView) horse.findViewById(R.id.headword_view);
		// After a long click the next tap leaves the entry collapsed; only a second tap expands it
		// again.
		headword.performLongClick();
		tapText(headword, "horse");
		assertEquals("horse noun  cheval", textOf(horse).trim());
		tapText(headword, "horse");
		layout();
		assertEquals("horse noun 1. cheval", textOf(horse).trim());
		// Tapping the translation looks it up in the reverse direction.
		tapText(expanded, "cheval");
		assertEquals("French \u2192 English", label(activity));
		assertEquals("cheval", activity.getSearchText());
		assertTrue(textOf(row(activity, "cheval")).startsWith("cheval noun 1. horse"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoxedNoteGetsOneBoxAroundItAndItsCrossReferenceLooksUpTheSameDirection() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		search(activity, "house");
		layout();
		// The note is covered by a ULBoxSpan; the view keeps the rectangles it draws in a private
		// boxes list.
		ULTextView expanded = (ULTextView) row(activity, "house").findViewById(R.id.expanded_view);
		Spanned text = (Spanned) expanded.getText();
		ULBoxSpan note = text.getSpans(0, text.length(), ULBoxSpan.class)[0];
		assertEquals("see also home", text.subSequence(text.getSpanStart(note), text.getSpanEnd(note)).toString());
		List<Rect> boxes = (List<Rect>) field(expanded, "boxes");
		assertEquals(1, boxes.size());
		// The box's left side lies in the padding, clear of the note's first letter.
		assertTrue(boxes.get(0).left < expanded.getTotalPaddingLeft());
		// A fresh layout must replace the box, not add a second one.
		expanded.requestLayout();
		layout();
		assertEquals(1, boxes.size());
		// The cross-reference keeps English to French, unlike a translation tap.
		tapText(expanded, "home");
		assertEquals("English \u2192 French", label(activity));
		assertEquals("home", activity.getSearchText());
	}

	@Test
	public void inflectedFormsShowTheirStemsAboveTheEntry() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		search(activity, "houses");
		layout();
		// An inflected form leads with a line naming its stem, then shows the stem's entry.
		assertTrue(rows(activity).get(0).startsWith("houses  plural of house noun  maison"));
		search(activity, "mangeons");
		layout();
		// The mangeons row carries the French to English label; tapping it switches direction and
		// looks up the stem, whose conjugations row comes before the verb entry.
		View stem = row(activity, "French \u2192 English mangeons");
		ULTestSupport.tap(stem, 5, 5);
		assertEquals("French \u2192 English", label(activity));
		assertEquals("manger", activity.getSearchText());
		assertEquals("manger conjugations", rows(activity).get(0));
		assertTrue(rows(activity).get(1).startsWith("manger verb 1. eat"));
	}

	@Test
	public void digitsShowTheNumberSpelledInBothLanguages() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		search(activity, "42");
		layout();
		assertEquals("forty-two quarante-deux", rows(activity).get(0));
	}

	@Test
	public void misspellingsOfFourLettersOrMoreGetSuggestions() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		TextView strip = (TextView) activity.findViewById(R.id.dictionary_approximate_search_text_view);
		// Three letters show no suggestion strip; the four-letter misspelling hosue does.
		search(activity, "hos");
		assertEquals(View.GONE, strip.getVisibility());
		search(activity, "hosue");
		assertEquals(View.VISIBLE, strip.getVisibility());
		Spanned suggestions = (Spanned) strip.getText();
		int start = suggestions.toString().indexOf("house");
		// getSpans with start equal to end picks the clickable span covering that letter; clicking
		// it searches house and hides the strip.
		suggestions.getSpans(start, start, ClickableSpan.class)[0].onClick(strip);
		settle();
		assertEquals("house", activity.getSearchText());
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void verbEntriesOpenTheirConjugationTables() throws Exception {
		ULDictionaryActivity activity = launch("ulandroid://lookup/French/English/laver").get();
		assertTrue(rows(activity).containsAll(Arrays.asList("laver conjugations", "se laver conjugations")));
		// Tapping the reflexive verb's row starts ULConjugationActivity, built here from that very
		// intent.
		ULTestSupport.tap(row(activity, "se laver").findViewById(R.id.text_view), 5, 5);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ULConjugationActivity conjugation = Robolectric.buildActivity(ULConjugationActivity.class, intent).setup().get();
		layout();
		ListView tables = (ListView) conjugation.findViewById(R.id.conjugation_list_view);
		assertEquals(3, tables.getAdapter().getCount());
		assertTrue(textOf(tables.getAdapter().getView(0, null, tables)).startsWith("pr\u00e9sent je me lave I wash tu te laves you wash"));

		// The tense menu item is handled and opens a private popup; choosing futur, item 2, closes
		// it.
		assertTrue(conjugation.onOptionsItemSelected(new RoboMenuItem(R.id.tense_button)));
		ListPopupWindow tenses = (ListPopupWindow) field(conjugation, "tenseListPopup");
		assertEquals("futur", tenses.getListView().getAdapter().getItem(2));
		tenses.performItemClick(2);
		assertFalse(tenses.isShowing());
		// Robolectric does not animate smooth scrolls: read where the list was told to go.
		Field scroller = AbsListView.class.getDeclaredField("mPositionScroller");
		scroller.setAccessible(true);
		assertEquals(2, field(scroller.get(tables), "mTargetPos"));
	}
}
