package com.obbelor.android.dictionary;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * An Activity that shows the Collins Robert prelims. A ullookup
 * URI in this activity finishes the Activity with a result asking
 * to look up a new word.
 * 
 *
 */
public class ULPrelimsActivity extends ActionBarActivity
{
	/**
	 * The key to use for retrieving an int of this Activity's result with
	 * getExtras.
	 */
	public static final String PRELIMS_RESULT_KEY = "com.obbelor.android.prelims_result_key";

	/**
	 * The MenuItem for going backward
	 */
	private MenuItem backButton;
	
	/**
	 * The MenuItem for going forward
	 */
	private MenuItem forwardButton;

	/**
	 * The WebView showing the prelims pages
	 */
	private WebView prelimsWebView;

	/*
	 * Documentation copied from parent
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get and store the prelims html
		setContentView(R.layout.prelims_activity);
		
		prelimsWebView = (WebView) findViewById(R.id.prelims_web_view);
		prelimsWebView.loadUrl("file:///android_asset/collinsRobertPrelims/tableofcontents.xhtml");
		prelimsWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	if (url.startsWith("ullookup://"))
		    	{
		    		Uri ulLookup = Uri.parse(url);
		    		List<String> segments = ulLookup.getPathSegments();
		    		if (segments != null && segments.size() == 2)
		    		{
		    			String searchLanguage = ulLookup.getHost();
		    			String translationLanguage = segments.get(0);
		    			String searchText = segments.get(1);
		    			
		    			// Add the search terms to the intent
		    			Intent returnIntent = new Intent();
		    			// PRELIMS_LOOKUP_REQUESTED_RESULT under PRELIMS_RESULT_KEY tells the caller to run
		    			// a lookup using the three string extras that follow.
		    			returnIntent.putExtra(PRELIMS_RESULT_KEY, ULAboutActivity.PRELIMS_LOOKUP_REQUESTED_RESULT);
		    			returnIntent.putExtra(ULDictionaryActivity.SEARCH_LANGUAGE_KEY, searchLanguage);
		    			returnIntent.putExtra(ULDictionaryActivity.TRANSLATION_LANGUAGE_KEY, translationLanguage);
		    			returnIntent.putExtra(ULDictionaryActivity.SEARCH_TEXT_KEY, searchText);
		    		
		    			// Finish the activity
		    			setResult(RESULT_OK, returnIntent);
		    			finish();
		    			
		    			// Set the custom animation for quitting the activity
		    	    	overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		    		}
		    		// A ullookup link is consumed, since the WebView cannot load its scheme.
		    		return true;
		    	}
		    	
		        // Returning false lets the WebView handle every other URL itself.
		        return false;
		    }
		    
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
		    	// Back/forward history changes when a page finishes loading, so the button state
		    	// is refreshed here.
		    	updateButtons();
		    }
		});

		// Show the back button (the action bar's icon)
		ActionBar actionBar = getSupportActionBar();
		// Assumes the theme provides a support action bar; otherwise this throws.
		actionBar.setDisplayShowHomeEnabled(true);
	}
	
	/**
	 * Updates the back and forward button images
	 */
	private void updateButtons() 
	{
		// Update the back button
		if (backButton != null)
		{
			boolean canBack = prelimsWebView.canGoBack();
			backButton.setEnabled(canBack);
			Drawable d = backButton.getIcon();
			if (d != null)
			{
				// Disabled items are dimmed to alpha 120 of 255 so they look inactive next to
				// enabled ones.
				d.setAlpha(canBack ? 255 : 120);
			}
		}
		
		// Update the forward button
		if (forwardButton != null)
		{
			boolean canForward = prelimsWebView.canGoForward();
			forwardButton.setEnabled(canForward);
			Drawable d = forwardButton.getIcon();
			if (d != null)
			{
				d.setAlpha(canForward ? 255 : 120);
			}
		}
	}

	/*
	 * Documentation copied from parent
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.prelims_menu, menu);
		
		backButton = menu.findItem(R.id.back_button);
		forwardButton = menu.findItem(R.id.forward_button);
		// The first page may already have loaded before the menu existed, so the state is
		// refreshed once the items are found.
		updateButtons();
		return true;
	}
	
	/**
	 * Handles menu selection actions. This will handle either an ActionBar menu selection or an
	 * OptionsMenu selection
	 * @param item The menu item that was selected
	 * @return true on successfully handling the selected item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		boolean result = false;
		switch (item.getItemId())
		{
		case android.R.id.home:
			
			result = true;
			finish();
			
			// Set the custom animation for quitting the activity
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

			break;
			
			case R.id.back_button:
			{
				result = true;
				if (prelimsWebView.canGoBack())
				{
					prelimsWebView.goBack();
				}
			}
			break;
			
			case R.id.forward_button:
			{
				result = true;
				if (prelimsWebView.canGoForward())
				{
					prelimsWebView.goForward();
				}
			}
			break;
			
			default:
			{
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}
	
	/**
	 * Handle the case where the back button was pressed without using the
	 * back button in the action bar.
	 */
	@Override
	public void onBackPressed()
	{
		// Device back always closes the activity instead of stepping back through WebView history;
		// the back menu item handles history.
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
}
