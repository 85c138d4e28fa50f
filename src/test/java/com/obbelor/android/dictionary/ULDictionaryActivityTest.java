package com.obbelor.android.dictionary;

import static com.obbelor.android.dictionary.ULTestSupport.field;
import static com.obbelor.android.dictionary.ULTestSupport.follow;
import static com.obbelor.android.dictionary.ULTestSupport.handBack;
import static com.obbelor.android.dictionary.ULTestSupport.launch;
import static com.obbelor.android.dictionary.ULTestSupport.row;
import static com.obbelor.android.dictionary.ULTestSupport.rows;
import static com.obbelor.android.dictionary.ULTestSupport.settle;
import static com.obbelor.android.dictionary.ULTestSupport.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's jobs that rest on the products and the task queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ULDictionaryActivityTest {

	/**
	 * The button names the open dictionary and, for a bilingual one, its direction with an arrow.
	 */
	private static String label(ULDictionaryActivity activity) {
		return ((Button) activity.findViewById(R.id.dictionary_button)).getText().toString();
	}

	private static SearchView searchView(ULDictionaryActivity activity) {
		return (SearchView) activity.findViewById(R.id.dictionary_search_view);
	}

	@Test
	public void firstLaunchOpensTheBundledDictionaryAndASecondRestoresTheLastState() throws Exception {
		// With no URI, the first launch opens the bundled English to French dictionary on an empty
		// query.
		ActivityController<ULDictionaryActivity> controller = launch(null);
		ULDictionaryActivity activity = controller.get();
		assertEquals("English \u2192 French", label(activity));
		assertEquals("", searchView(activity).getQuery().toString());
		// The first row is the failure message, so a mismatch shows what the list held.
		assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("apple"));

		// Swap, submit, then destroy; the second launch must bring back both the French to English
		// direction and the query maison.
		activity.findViewById(R.id.swapper_button).performClick();
		searchView(activity).setQuery("maison", true);
		settle();
		controller.pause().stop().destroy();

		activity = launch(null).get();
		assertEquals("French \u2192 English", label(activity));
		assertEquals("maison", searchView(activity).getQuery().toString());
		assertTrue(textOf(row(activity, "maison")).startsWith("maison noun 1. house"));
	}

	@Test
	public void typedAndSubmittedWordsShowTheEntriesAroundThem() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		// false types the query without submitting; idleFor moves the main looper's clock 200 ms
		// so the typed-query timer fires, and settle lets the lookup finish.
		searchView(activity).setQuery("hors", false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settle();
		assertTrue(rows(activity).toString(), rows(activity).containsAll(Arrays.asList("horse noun  cheval", "hose noun  tuyau d'arrosage")));

		searchView(activity).setQuery("house", true);
		settle();
		// The submitted word heads the list expanded, with its neighbour letter after it in
		// collapsed form.
		assertTrue(rows(activity).get(0).startsWith("house noun 1. maison 2. domicile"));
		assertEquals("letter noun  lettre", rows(activity).get(1));
	}

	@Test
	public void swapperReversesTheDirectionAndThePopupSwitchesDictionaries() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		searchView(activity).setQuery("chat", true);
		settle();
		activity.findViewById(R.id.swapper_button).performClick();
		settle();
		assertEquals("French \u2192 English", label(activity));
		// After the swap, the same query shows its French entry.
		assertTrue(textOf(row(activity, "chat")).startsWith("chat noun 1. cat"));

		activity.findViewById(R.id.dictionary_button).performClick();
		ListPopupWindow popup = (ListPopupWindow) field(activity, "dictionaryListPopup");
		ListAdapter items = popup.getListView().getAdapter();
		assertEquals(3, items.getCount());
		assertEquals("English Thesaurus", items.getItem(1));
		assertEquals("Store", items.getItem(2));
		// Item 1 opens the thesaurus; it has no direction, so the swapper is hidden but keeps its
		// space (INVISIBLE, not GONE).
		popup.performItemClick(1);
		settle();
		assertEquals("Thesaurus", label(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.swapper_button).getVisibility());
	}

	@Test
	public void lookupLinksSwitchTheDirectionOrSearchTheCurrentDictionary() throws Exception {
		// The URI's language pair sets French to English, and its last segment becomes the query.
		ActivityController<ULDictionaryActivity> controller = launch("ulandroid://lookup/French/English/maison");
		ULDictionaryActivity activity = controller.get();
		assertEquals("French \u2192 English", label(activity));
		assertEquals("maison", searchView(activity).getQuery().toString());
		assertTrue(textOf(row(activity, "maison")).startsWith("maison noun 1. house"));

		controller.pause().stop();
		// Arrives through newIntent after stop; with German to English the label stays French to
		// English, and chien is searched in the current dictionary.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ulandroid://lookup/German/English/chien")));
		controller.restart().resume();
		settle();
		assertEquals("French \u2192 English", label(activity));
		assertTrue(textOf(row(activity, "chien")).startsWith("chien noun 1. dog"));
	}

	@Test
	public void onlyTheLatestLookupShows() throws Exception {
		ULDictionaryActivity activity = launch(null).get();
		// Two navigations before the queue settles: only the later one shows, and history records
		// a single entry.
		activity.navigateToWord("cat");
		activity.navigateToWord("dog");
		settle();
		assertEquals("dog", activity.getSearchText());
		assertEquals(1, ((java.util.List<?>) field(activity, "history")).size());
	}

	@Test
	public void backAndForwardGoThroughEarlierViewsAndSurviveARestart() throws Exception {
		ActivityController<ULDictionaryActivity> controller = launch(null);
		ULDictionaryActivity activity = controller.get();
		searchView(activity).setQuery("cat", true);
		settle();
		searchView(activity).setQuery("dog", true);
		settle();
		searchView(activity).setQuery("house", true);
		settle();
		MenuItem back = (MenuItem) field(activity, "backButton");
		MenuItem forward = (MenuItem) field(activity, "forwardButton");
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		// The disabled forward icon is drawn at alpha 120; enabled, it returns to 255.
		assertEquals(120, forward.getIcon().getAlpha());

		// Snapshot of the lookup counter behind the rating reminder, to prove that going back
		// starts no lookup.
		Object lookups = field(activity, "ratingReminderUpdateCount");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.back_button));
		settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.back_button));
		// Going back restores the view without starting a lookup, even once time passes.
		ULTestSupport.layout();
		assertEquals(lookups, field(activity, "ratingReminderUpdateCount"));
		assertEquals("cat", searchView(activity).getQuery().toString());
		assertTrue(rows(activity).contains("cat noun  chat"));
		assertTrue(forward.isEnabled());
		assertEquals(255, forward.getIcon().getAlpha());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.forward_button));
		settle();
		assertEquals("dog", searchView(activity).getQuery().toString());
		controller.pause().stop().destroy();

		// The restart reopens on the word left in view, and the saved stack sits at its last entry.
		activity = launch(null).get();
		settle();
		assertEquals("dog", searchView(activity).getQuery().toString());
		// Back is enabled after the restart because the stack was saved; one step back gives
		// house, the stack's last entry, rather than cat.
		assertTrue(((MenuItem) field(activity, "backButton")).isEnabled());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.back_button));
		settle();
		assertEquals("house", searchView(activity).getQuery().toString());
	}

	private static ULHistoryActivity openHistory(ULDictionaryActivity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.history_button));
		return follow(activity, ULHistoryActivity.class);
	}

	@Test
	public void theHistoryListsEarlierLookupsAndSurvivesARestart() throws Exception {
		ActivityController<ULDictionaryActivity> controller = launch(null);
		ULDictionaryActivity activity = controller.get();
		ULHistoryActivity history = openHistory(activity);
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty_list_message_view).getVisibility());
		// With no lookups yet, the intent still carries an array under HISTORY_LIST_KEY, empty
		// rather than missing.
		assertEquals(0, history.getIntent().getParcelableArrayExtra(ULHistoryActivity.HISTORY_LIST_KEY).length);

		for (String word : new String[] { "hou", "house", "cat" }) {
			searchView(activity).setQuery(word, true);
			settle();
		}
		controller.pause().stop().destroy();
		activity = launch(null).get();
		history = openHistory(activity);
		assertEquals(View.GONE, history.findViewById(R.id.history_empty_list_message_view).getVisibility());
		ListView list = (ListView) history.findViewById(R.id.history_list_view);
		// Three submitted searches leave two rows after the restart; row 1 is the house lookup,
		// prefixed with its direction.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("English \u2192 French house", textOf(list.getAdapter().getView(1, null, list)).trim());

		// Choosing a row hands it back to the dictionary, which then searches house.
		history.onItemClick(list, null, 1, 1);
		handBack(history, activity);
		assertEquals("house", activity.getSearchText());
	}

	@Test
	public void theRatingReminderComesAfterFiftyLookups() throws Exception {
		// commit writes at once, so the launch below reads 48.
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("ULDictionaryPrefs", 0);
		preferences.edit().putInt("ratingReminderUpdateCount", 48).commit();
		ActivityController<ULDictionaryActivity> controller = launch(null);
		// No dialog at 48; the next submitted lookup brings the reminder up.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		searchView(controller.get()).setQuery("cat", true);
		settle();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reminder.isShowing());
		// After the neutral button, another lookup shows no new dialog: the latest is still the
		// same object.
		reminder.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		searchView(controller.get()).setQuery("dog", true);
		settle();
		assertSame(reminder, ShadowAlertDialog.getLatestAlertDialog());
		controller.pause().stop().destroy();

		// At 49 the launch alone brings the reminder up; after the negative button, even 49 again
		// shows no new dialog at the next launch.
		preferences.edit().putInt("ratingReminderUpdateCount", 49).commit();
		controller = launch(null);
		reminder = ShadowAlertDialog.getLatestAlertDialog();
		reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		controller.pause().stop().destroy();
		preferences.edit().putInt("ratingReminderUpdateCount", 49).commit();
		launch(null);
		assertSame(reminder, ShadowAlertDialog.getLatestAlertDialog());
	}
}
