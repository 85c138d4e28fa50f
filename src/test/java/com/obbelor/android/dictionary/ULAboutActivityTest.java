/*
 * Opens the About screen from the dictionary's options menu and checks each row: its title, the
 * intent it starts, or the screen built from that intent. The newsletter test runs against
 * WebStandIn and reads back the addresses it received. The prelims test feeds the web view client
 * its page loads and history entries by hand. It then follows the guide's lookup link and checks
 * the word the dictionary shows once results are handed back.
 */
package com.obbelor.android.dictionary;

import static com.obbelor.android.dictionary.ULTestSupport.field;
import static com.obbelor.android.dictionary.ULTestSupport.follow;
import static com.obbelor.android.dictionary.ULTestSupport.handBack;
import static com.obbelor.android.dictionary.ULTestSupport.launch;
import static com.obbelor.android.dictionary.ULTestSupport.settle;
import static com.obbelor.android.dictionary.ULTestSupport.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import web.WebStandIn;

/**
 * About and the screens it opens: newsletter, prelims, support and legal.
 */
@RunWith(RobolectricTestRunner.class)
public class ULAboutActivityTest {

	/**
	 * Start page of the prelims, expected as the first load and again after going back.
	 */
	private static final String TABLE_OF_CONTENTS = "file:///android_asset/collinsRobertPrelims/tableofcontents.xhtml";

	/**
	 * Selects the About menu item and returns the About activity that follow yields for the
	 * dictionary.
	 */
	private static ULAboutActivity openAbout(ULDictionaryActivity dictionary) {
		dictionary.onOptionsItemSelected(new RoboMenuItem(R.id.about_button));
		return follow(dictionary, ULAboutActivity.class);
	}

	/** Clicks the row with the given title and returns the intent it started, if any. */
	private static Intent click(ULAboutActivity about, int titleID) {
		// Rows are matched by their trimmed visible text, not by position, so a title that matches
		// no row clicks nothing.
		ListView list = (ListView) about.findViewById(R.id.about_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (textOf(list.getAdapter().getView(i, null, list)).trim().equals(about.getString(titleID)))
				about.onItemClick(list, null, i, i);
		}
		return shadowOf(about).peekNextStartedActivity();
	}

	@Test
	public void aboutListsItsRowsAndOpensTheirAddresses() throws Exception {
		ULAboutActivity about = openAbout(launch(null).get());
		ListView list = (ListView) about.findViewById(R.id.about_list_view);
		ArrayList<String> titles = new ArrayList<String>();
		// Fixes both the titles and their order, as the adapter builds them.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(textOf(list.getAdapter().getView(i, null, list)).trim());
		assertEquals(Arrays.asList("Newsletter", "Blog", "Facebook", "Twitter", "Front matter", "Support",
				"Restore purchases", "Legal", "Rate this app"), titles);
		assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.about_version_text_view)).getText().toString());

		// The first row's text view has a left drawable; reusing its parent as the recycled view
		// for row 5 (Support) must clear it, or the icon would carry over.
		TextView recycled = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.about_cell_text_view);
		assertTrue(recycled.getCompoundDrawables()[0] != null);
		list.getAdapter().getView(5, (View) recycled.getParent(), list);
		assertNull(recycled.getCompoundDrawables()[0]);

		// Link rows start intents whose data is the page's address; the review row starts
		// ACTION_VIEW on a market: URI naming the app's package.
		assertEquals("http://lexora.example/", click(about, R.string.blog_title).getDataString());
		assertEquals("https://www.facebook.com/Lexora", click(about, R.string.facebook_title).getDataString());
		assertEquals("https://twitter.com/lexora", click(about, R.string.twitter_title).getDataString());
		Intent review = click(about, R.string.review_title);
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=com.obbelor.android.dictionary", review.getDataString());
	}

	@Test
	public void theNewsletterSignsUpValidAddressesOnly() throws Exception {
		// Stopped in finally so a failed assertion does not leave WebStandIn running into the next
		// test.
		WebStandIn.start();
		try {
			ULAboutActivity about = openAbout(launch(null).get());
			ULNewsletterActivity newsletter = Robolectric.buildActivity(ULNewsletterActivity.class, click(about, R.string.newsletter_title)).setup().get();
			EditText email = (EditText) newsletter.findViewById(R.id.newsletter_email);
			// A malformed address gets the failure toast; settle lets the join request finish
			// before the toast is read.
			email.setText("not an address");
			newsletter.findViewById(R.id.newsletter_join_button).performClick();
			settle();
			assertEquals(newsletter.getString(R.string.newsletter_failure_message), ShadowToast.getTextOfLatestToast());
			email.setText("reader+news@example.org");
			newsletter.findViewById(R.id.newsletter_join_button).performClick();
			settle();
			assertEquals(newsletter.getString(R.string.newsletter_success_message), ShadowToast.getTextOfLatestToast());
			// Only the valid address reaches signups, so the rejected one was never sent.
			assertEquals(Arrays.asList("reader+news@example.org"), WebStandIn.signups);
		} finally {
			WebStandIn.stop();
		}
	}

	/** The ullookup link of the prelims' guide page, followed as the web view would. */
	private static void followLookupLink(ULPrelimsActivity prelims) throws Exception {
		// Horizon 0 lets the Scanner search the whole page; the pattern stops at the closing quote
		// of the link.
		InputStream page = prelims.getAssets().open("collinsRobertPrelims/guide.xhtml");
		String link = new Scanner(page).findWithinHorizon("ullookup://[^\"]*", 0);
		WebView webView = (WebView) prelims.findViewById(R.id.prelims_web_view);
		// Passes the link to the client as a tapped link would be; prelims must finish so the
		// lookup runs on the screen below.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		assertTrue(prelims.isFinishing());
	}

	@Test
	public void prelimsFollowTheirPageHistoryAndLookUpLinkedWords() throws Exception {
		// Starts French to English, so the later English to French label shows that the link set
		// its own direction.
		ULDictionaryActivity dictionary = launch("ulandroid://lookup/French/English/chat").get();
		dictionary.onOptionsItemSelected(new RoboMenuItem(R.id.prelims_button));
		ULPrelimsActivity prelims = follow(dictionary, ULPrelimsActivity.class);
		WebView webView = (WebView) prelims.findViewById(R.id.prelims_web_view);
		assertEquals(TABLE_OF_CONTENTS, shadowOf(webView).getLastLoadedUrl());
		// The table of contents links to the guide, so the guide visit pushed below is a reachable
		// page.
		assertTrue(new Scanner(prelims.getAssets().open("collinsRobertPrelims/tableofcontents.xhtml")).findWithinHorizon("guide.xhtml", 0) != null);
		MenuItem back = (MenuItem) field(prelims, "backButton");
		assertFalse(back.isEnabled());
		// Robolectric's web view loads nothing: record the pages as visited and report each load.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Two history entries make the guide current, so onPageFinished must enable back; going
		// back then enables forward instead.
		shadowOf(webView).pushEntryToHistory(TABLE_OF_CONTENTS);
		shadowOf(webView).pushEntryToHistory("file:///android_asset/collinsRobertPrelims/guide.xhtml");
		client.onPageFinished(webView, webView.getUrl());
		assertTrue(back.isEnabled());
		prelims.onOptionsItemSelected(new RoboMenuItem(R.id.back_button));
		client.onPageFinished(webView, webView.getUrl());
		assertEquals(TABLE_OF_CONTENTS, webView.getUrl());
		assertFalse(back.isEnabled());
		assertTrue(((MenuItem) field(prelims, "forwardButton")).isEnabled());

		followLookupLink(prelims);
		// The result handed back sets English to French and the search text house, both taken from
		// the link.
		handBack(prelims, dictionary);
		assertEquals("English \u2192 French", ((TextView) dictionary.findViewById(R.id.dictionary_button)).getText().toString());
		assertEquals("house", dictionary.getSearchText());

		// Second route, through About: navigating the dictionary to cat meanwhile must not win
		// over the link's word, which passes back through About.
		ULAboutActivity about = openAbout(dictionary);
		click(about, R.string.prelims_title);
		prelims = follow(about, ULPrelimsActivity.class);
		dictionary.navigateToWord("cat");
		settle();
		followLookupLink(prelims);
		handBack(prelims, about);
		handBack(about, dictionary);
		assertEquals("house", dictionary.getSearchText());
	}

	/** Builds the screen that the row with the given title starts, which must be of the given type. */
	private static <T extends Activity> T open(ULAboutActivity about, int titleID, Class<T> type) {
		Intent intent = click(about, titleID);
		// getComponent is null for an implicit intent, so this also requires an explicit target
		// class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void supportAndLegalOpenAndCloseThroughUpAndBack() throws Exception {
		ULAboutActivity about = openAbout(launch(null).get());
		Activity support = open(about, R.string.support_title, ULSupportActivity.class);
		assertEquals(support.getString(R.string.support_text), textOf(support.findViewById(android.R.id.content)).trim());
		// The action bar's Up button is the one image button of its toolbar.
		ViewGroup bar = (ViewGroup) support.findViewById(R.id.action_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton)
				bar.getChildAt(i).performClick();
		}
		assertTrue(support.isFinishing());
		Activity legal = open(about, R.string.legal_title, ULLegalActivity.class);
		assertEquals(legal.getString(R.string.legal_text), textOf(legal.findViewById(android.R.id.content)).trim());
		legal.onBackPressed();
		assertTrue(legal.isFinishing());
	}
}
