/*
 * This is the main dictionary screen. It holds the current dictionary data source and language
 * pair, runs lookups on the shared ULTaskQueue and shows the results through a ULDictionaryAdapter
 * on the list view. Queries come from several places: the SearchView (on submit, or after a short
 * typing pause), clicked words, deep-link URIs and results from child activities. All of them
 * reach navigateToWord, which cancels queued tasks and enqueues a ULDictionarySearchTask; that
 * task's onPostExecute calls applySearchResults, which updates the adapter, back/forward stack,
 * history, preferences, rating counter and approximate-match strip. Language pair, search text and
 * rating state persist in SharedPreferences. History and back/forward entries persist in
 * per-product CSV files, which setDictionaryDataSource loads, so it must run before any search.
 */
package com.obbelor.android.dictionary;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJCollator;
import com.obbelor.android.ulapi.ULJConjugator;
import com.obbelor.android.ulapi.ULJDefiner;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryDataSource;
import com.obbelor.android.ulapi.ULJDictionaryIterator;
import com.obbelor.android.ulapi.ULJNumberTranslator;
import com.obbelor.android.ulapi.ULJRenderer;
import com.obbelor.android.ulapi.ULJStemmer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements ULDictionaryNavigator so the adapter and approximate-match spans can read the
 * language pair and definer and can start new lookups through this activity.
 */
public class ULDictionaryActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, View.OnClickListener, ULDictionaryNavigator
{
	// INITIALIZATION
	public static final String LOG_TAG = "Obbelor";
	/**
	 * Name of the SharedPreferences file; the keys written in savePreferences must match those
	 * read in loadPreferences.
	 */
	private static final String PREFERENCES_NAME = "ULDictionaryPrefs";
	/**
	 * Cap on history entries. addCurrentStateToHistory trims from the oldest end before inserting,
	 * so at 40 entries one is dropped and the list stays at 40.
	 */
	private static final int MAX_HISTORY_SIZE = 40;
	/**
	 * pushCurrentStateToBackForwardStack keeps at most this many entries up to the current
	 * position and then appends one, so the stack holds at most 25 entries.
	 */
	private static final int MAX_BACK_FORWARD_SIZE = 24;
	/**
	 * Pause after a keystroke before a lookup starts. Each change removes the pending runnable, so
	 * only the text present after a 200 ms pause is searched.
	 */
	private static final long SEARCH_AS_YOU_TYPE_DELAY = 200; //milliseconds

	/**
	 * Number of counted lookups before the rating dialog can appear. The counter grows only for
	 * lookups that did not come from back/forward navigation.
	 */
	private static final int UPDATES_REQUIRED_BEFORE_RATING_REMINDER = 50;

	public static final String SEARCH_TEXT_KEY="search_text";
	public static final String SEARCH_LANGUAGE_KEY="search_language";
	public static final String TRANSLATION_LANGUAGE_KEY="translation_language";

	//Activity request codes
	public static final int HISTORY_REQUEST_CODE = 1;
	/**
	 * Request codes that onActivityResult switches on. Store and product detail results share one
	 * branch, because both can hand back a product to open.
	 */
	public static final int STORE_REQUEST_CODE = 2;
	public static final int REDEEM_CODE_REQUEST_CODE = 3;
	public static final int PRODUCT_DETAIL_REQUEST_CODE = 4;
	public static final int ABOUT_REQUEST_CODE = 5;
	public static final int PRELIMS_REQUEST_CODE = 6;

	//URL schemes and actions
	private static String URL_SCHEME = "ulandroid";
	/**
	 * onStart uses the URI host as the action and the path segments as its arguments, for example
	 * lookup/English/French/house: search language, translation language, word.
	 */
	private static String URL_ACTION_REDEEM_CODE = "promotionalcode";
	private static String URL_ACTION_LOOKUP = "lookup";

	//Member variables
	private String searchLanguage, translationLanguage, forestType, searchText;
	/**
	 * Newest entry first, because entries are added with addFirst. It is reloaded from the current
	 * product's history file whenever the data source changes.
	 */
	private LinkedList<ULHistoryItem> history;
	/**
	 * Oldest entry at index 0. It is replaced with a subList view when forward entries are
	 * discarded.
	 */
	private List<ULBackForwardItem> backForwardStack;
	/**
	 * Index of the entry being shown. After a reset it equals size minus one, which is -1 for an
	 * empty stack.
	 */
	private int backForwardStackPosition;
	private Button dictionaryButton;
	private ListPopupWindow dictionaryListPopup;
	/**
	 * Null when no dictionary could be selected; in that case the language fields are empty
	 * strings and renderer is null.
	 */
	private ULJDictionaryDataSource currentDictionaryDataSource;
	private boolean isThesaurus;
	/**
	 * shouldSetSearchTimer is turned off around programmatic setQuery calls so they do not post a
	 * delayed lookup. The temporary flag blocks a second rating dialog while one is open and is
	 * never saved.
	 */
	private boolean shouldSetSearchTimer, ratingReminderDisabled, ratingReminderTemporarilyDisabled;
	private SearchTimerRunnable searchTimerRunnable;
	/**
	 * Created in onCreate, so posted runnables run on the UI thread.
	 */
	private Handler searchTimerHandler;
	private MenuItem backButton,forwardButton;
	/**
	 * Taken from the launching or new intent and consumed, then cleared, in onStart.
	 */
	private Uri currentURI;
	/**
	 * Rebuilt for each language pair in setDictionaryDataSource; the history screen reads its
	 * headword colour.
	 */
	private ULJRenderer renderer;
	/**
	 * Generation counter for approximate searches. Only the task whose index still equals this
	 * value may display its matches.
	 */
	private int indexOfLatestApproximateSearchInitiated, ratingReminderUpdateCount;

	/**
	 * The order of steps matters. The product manager must be initialized and the history and
	 * back/forward lists created before loadPreferences, because it picks a data source and
	 * setDictionaryDataSource loads files into those lists. The dictionary button label needs the
	 * languages loaded first. The first lookup for the saved search text runs directly at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary_activity);

		//Retrieve the ListView and create the adapter for it.
		ListView listView = (ListView)findViewById(R.id.dictionary_list_view);
		ULDictionaryAdapter resultsAdapter = new ULDictionaryAdapter(this, this, listView);
		listView.setAdapter(resultsAdapter);
		listView.setOnScrollListener(resultsAdapter);

		//Force the ULProductManager to load.
		ULProductManager productManager = ULProductManager.getSharedInstance();
		productManager.initialize(this);

		//Configure the Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.language_selector);
		actionBar.setDisplayShowCustomEnabled(true);

		//Initialize the history, the back/forward stack and the saved preferences.
		history = new LinkedList<ULHistoryItem>();
		// Must exist before loadPreferences: both branches of setDictionaryDataSource fill or
		// clear this list.
		backForwardStack = createBackForwardStack();
		// Chooses the data source and language pair and also builds the renderer, history and
		// back/forward stack for it.
		loadPreferences();

		//Intialize timers for search as you type.
		searchTimerHandler = new Handler();
		searchTimerRunnable = new SearchTimerRunnable();
		
		//Intialize approximate search results.
		initializeApproximateSearch();
		
		// The URI is only stored here and acted on in onStart. Clearing the intent's data keeps
		// getIntent from carrying the same action again.
		currentURI = getIntent().getData();
		getIntent().setData(null);
		
		//Initialize the dictionary menu button and the swapper button.
		dictionaryButton = (Button)actionBar.getCustomView().findViewById(R.id.dictionary_button);
		dictionaryButton.setOnClickListener(this);
		// The popup opens from this button only when ULUtilities.isBookshelf returns true.
		dictionaryButton.setClickable(ULUtilities.isBookshelf(this));

		View swapperButton = findViewById(R.id.swapper_button);
		swapperButton.setOnClickListener(this);

		// Uses searchLanguage and translationLanguage as set by loadPreferences.
		updateDictionaryButton();

		dictionaryListPopup = new ListPopupWindow(this);
		dictionaryListPopup.setModal(true);
		dictionaryListPopup.setOnItemClickListener(this);

		//Initialize the search view.
		SearchView searchView = (SearchView)findViewById(R.id.dictionary_search_view);
		assert searchView != null:"Null SearchView in onCreate.";
		// Inner views are looked up by id and styled only when found; a missing view is skipped
		// rather than failing.
		View searchPlate = searchView.findViewById(R.id.search_plate);
		if (searchPlate != null) {
			searchPlate.setBackgroundResource(R.drawable.search_view_background);
		}
		TextView searchText = (TextView)searchView.findViewById(R.id.search_src_text);
		if (searchText != null) {
			searchText.setTextColor(getResources().getColor(R.color.search_view_text_color));
			searchText.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
		}
		searchView.setOnQueryTextListener(this);
		searchView.setIconified(false);
		// setQuery fires onQueryTextChange. With the flag off, no delayed lookup is posted, so the
		// explicit navigateToWord below is the only search for the restored text.
		shouldSetSearchTimer = false;
		searchView.setQuery(this.searchText, false);
		shouldSetSearchTimer = true;
		navigateToWord(this.searchText);
	}

	/**
	 * Keeps the back and forward MenuItems so updateBackForwardButtons can enable or dim them;
	 * until this runs they are null and that update does nothing. The store entry is hidden
	 * without a store, and the prelims entry is hidden when the product manager check returns
	 * false.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.dictionary_menu, menu);

		//Customize the menu based on which products are available.
		if (!ULUtilities.hasStore(this))
		{
			MenuItem storeItem = menu.findItem(R.id.store_button);
			if (storeItem != null) storeItem.setVisible(false);
		}
		ULProductManager productManager = ULProductManager.getSharedInstance();
		if (!productManager.hasCollinsRobert())
		{
			MenuItem prelimsItem = menu.findItem(R.id.prelims_button);
			if (prelimsItem != null) prelimsItem.setVisible(false);
		}
		backButton = menu.findItem(R.id.back_button);
		forwardButton = menu.findItem(R.id.forward_button);
		updateBackForwardButtons();
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only records the URI; the action is dispatched from onStart.
		currentURI = intent.getData();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// A URI with another scheme is left untouched. For lookup, exactly three path segments are
		// required; otherwise nothing happens, but the URI is still cleared.
		if (currentURI != null && currentURI.getScheme().equals(URL_SCHEME))
		{
			String action = currentURI.getHost();
			List<String> segments = currentURI.getPathSegments();
			if (action.equals(URL_ACTION_REDEEM_CODE))
			{
				if (ULUtilities.hasStore(this) && segments.size() > 0)
				{
					// Opening the redeem screen is queued as a task, so it starts from
					// onPostExecute in queue order behind work already queued.
					ULRedeemCodeDialogTask redeemCodeTask = new ULRedeemCodeDialogTask(segments.get(0));
					ULTaskQueue taskQueue = ULTaskQueue.getInstance();
					taskQueue.addTask(redeemCodeTask);
				}
			}
			else if (action.equals(URL_ACTION_LOOKUP) && segments.size() == 3)
			{
				navigateToWord(segments.get(2),segments.get(0),segments.get(1));
			}
			// Cleared so a later onStart does not repeat the action.
			currentURI = null;
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving on stop keeps the last language pair, search text and rating counters for the
		// next launch.
		savePreferences();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
			{
			case HISTORY_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// The history screen returns an index into the array built from this same
					// list. The bounds check discards an index outside the current list.
					int historyIndex = data.getIntExtra(
						ULHistoryActivity.HISTORY_RESULT_KEY,-1);
					if (historyIndex >= 0 && historyIndex < history.size()) {
						applyHistoryItem(history.get(historyIndex));
					}
				}
				break;
					
			case STORE_REQUEST_CODE:
			case PRODUCT_DETAIL_REQUEST_CODE:
				// Only an extra naming a product leads to a switch; a missing or empty product_id
				// leaves the current dictionary as it is.
				if (resultCode == RESULT_OK) {
					// Reinitialize the ULProductManager and the ListView before showing the new product.
					String productToLaunch = data.getStringExtra("product_id");

					// Cleanly set up the ListView for the new content.
					if (productToLaunch != null && productToLaunch.length() > 0)
					{
						// The adapter is detached before the product manager is reinitialized and
						// a new adapter is attached, so no adapter keeps working against the
						// previous product state.
						ListView listView = (ListView)findViewById(R.id.dictionary_list_view);
						listView.setAdapter(null);
						ULProductManager.getSharedInstance().initialize(this);
						ULDictionaryAdapter resultsAdapter = new ULDictionaryAdapter(this, this, listView);
						listView.setAdapter(resultsAdapter);
						listView.setOnScrollListener(resultsAdapter);

						// Now that the manager and adapter have been reset, bring up the newly-purchased product.
						ULJDictionaryDataSource dataSource = ULProductManager.getSharedInstance().getDataSource(productToLaunch);
						if (dataSource != null)
						{
							// Opens the new product in its first-to-second direction and repeats
							// the current search text in it.
							setDictionaryDataSource(dataSource, dataSource.getFirstLanguage(), dataSource.getSecondLanguage());
							updateDictionaryButton();
							navigateToWord(searchText);
						}
					}
				}
				break;
			case REDEEM_CODE_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					int redeemCodeStatus = data.getIntExtra(ULRedeemCodeActivity.REDEEM_CODE_STATUS_KEY, ULRedeemCodeActivity.REDEEM_CODE_STATUS_NETWORK_ERROR);
					switch (redeemCodeStatus) {
					case ULRedeemCodeActivity.REDEEM_CODE_STATUS_INVALID_CODE:
						String code = data.getStringExtra(ULRedeemCodeActivity.REDEEM_CODE_KEY);
						if (null == code)
						{
							code = "";
						}
						// Replaces the [CODE] placeholder with the rejected code; a null code
						// becomes the empty string.
						String message = getString(R.string.invalid_redeem_code_message).replace("[CODE]",code);
						Toast toast = Toast.makeText(this,message,Toast.LENGTH_LONG);
						toast.show();
						break;
					case ULRedeemCodeActivity.REDEEM_CODE_STATUS_NETWORK_ERROR:
					case ULRedeemCodeActivity.REDEEM_CODE_STATUS_JSON_ERROR:
						Toast toast2 = Toast.makeText(this,getString(R.string.redeem_code_network_error_message),Toast.LENGTH_LONG);
						toast2.show();
						break;
					case ULRedeemCodeActivity.REDEEM_CODE_STATUS_VALID_CODE:
						// On success, ownership is recorded locally and the product detail screen
						// is opened with a one-item list. Its RESULT_OK comes back through the
						// PRODUCT_DETAIL branch, which can switch to the product.
						String productParam = data.getStringExtra(ULRedeemCodeActivity.REDEEM_CODE_PRODUCT_ID_KEY);
						ArrayList<String> products = new ArrayList<String>();
						products.add(productParam);
						ULProductManager.getSharedInstance().addOwnedProductID(productParam);
						Intent intent = new Intent(this, ULProductDetailActivity.class);
						intent.putExtra("purpose", "redeem_code");
						intent.putExtra("product_id_list", products);
						startActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
						overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
						break;
					}
				}
				break;
			case ABOUT_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					// A restore result starts a restore with every owned product id. The break
					// leaves the switch, so the prelims key is not checked in that case.
					int result = data.getIntExtra(ULAboutActivity.ABOUT_RESULT_KEY, -1);
					if (result == ULAboutActivity.RESTORE_PURCHASES_RESULT)
					{
						ArrayList<String> products = ULProductManager.getSharedInstance().getOwnedProductIDs();
						Intent intent = new Intent(this, ULProductDetailActivity.class);
						intent.putExtra("purpose", "restore_purchases");
						intent.putExtra("product_id_list", products);
						startActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
						overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
						break;
					}
					// The about screen can also return the prelims lookup result with lookup
					// extras; it is handled exactly like PRELIMS_REQUEST_CODE.
					result = data.getIntExtra(ULPrelimsActivity.PRELIMS_RESULT_KEY, -1);
					if (result == ULAboutActivity.PRELIMS_LOOKUP_REQUESTED_RESULT)
					{
						String searchLanguage = data.getStringExtra(SEARCH_LANGUAGE_KEY);
						String translationLanguage = data.getStringExtra(TRANSLATION_LANGUAGE_KEY);
						String searchText = data.getStringExtra(SEARCH_TEXT_KEY);
						if (searchLanguage != null && translationLanguage != null && searchText != null)
						{
							navigateToWord(searchText, searchLanguage, translationLanguage);
						}
					}
				}
				break;
			case PRELIMS_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					// A lookup result needs all three extras to be present; any other value is
					// ignored.
					int result = data.getIntExtra(ULPrelimsActivity.PRELIMS_RESULT_KEY, -1);
					if (result == ULAboutActivity.PRELIMS_LOOKUP_REQUESTED_RESULT)
					{
						String searchLanguage = data.getStringExtra(SEARCH_LANGUAGE_KEY);
						String translationLanguage = data.getStringExtra(TRANSLATION_LANGUAGE_KEY);
						String searchText = data.getStringExtra(SEARCH_TEXT_KEY);
						if (searchLanguage != null && translationLanguage != null && searchText != null)
						{
							navigateToWord(searchText, searchLanguage, translationLanguage);
						}
					}
				}
				break;
			}
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// A long press on a ULTextView marks it so the click that follows does not start a search.
		// No menu items are added here.
		if (v instanceof ULTextView)
		{
			ULTextView ulTextView = (ULTextView)v;
			ulTextView.disableNextClickToSearch();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
			{
			case R.id.back_button:
				goBack();
				break;
			case R.id.forward_button:
				goForward();
				break;
			case R.id.history_button:
				{
					Intent intent = new Intent(this,ULHistoryActivity.class);
					Bundle bundle = new Bundle();
					// The history is passed as a Parcelable array in its current order, which is
					// why the returned index can be applied to history directly. The headword
					// colour comes from the current renderer.
					bundle.putParcelableArray(ULHistoryActivity.HISTORY_LIST_KEY,history.toArray(new ULHistoryItem[0]));
					bundle.putInt(ULHistoryActivity.HISTORY_HEADWORD_COLOR_KEY,renderer.getHeadwordColor());
					intent.putExtras(bundle);
					startActivityForResult(intent,HISTORY_REQUEST_CODE);
					overridePendingTransition(R.anim.slide_in_from_bottom,android.R.anim.fade_out);
				}
				break;
			case R.id.store_button:
				startStoreActivity();
				break;
			case R.id.prelims_button:
				{
					Intent intent = new Intent(this, ULPrelimsActivity.class);
					startActivityForResult(intent, PRELIMS_REQUEST_CODE);
					overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
				}
				break;
			case R.id.about_button:
				{
					Intent intent = new Intent(this, ULAboutActivity.class);
					ULProductManager productManager = ULProductManager.getSharedInstance();
					intent.putExtra(ULAboutActivity.HAS_COLLINS_ROBERT_KEY, productManager.hasCollinsRobert());
					startActivityForResult(intent, ABOUT_REQUEST_CODE);
					overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
				}
				break;
			default:
				// Ids not handled here, such as home, go to the superclass, whose result is
				// returned.
				handled = super.onOptionsItemSelected(item);
			}
		return handled;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
			{
			case R.id.dictionary_button:
				ULProductManager productManager = ULProductManager.getSharedInstance();
				// With no store and only one dictionary, a tap does nothing.
				if (ULUtilities.hasStore(this) || productManager.getDictionaryTitles().size() > 1)
				{
					//Find the menu item and create the menu
					View menuItemView = findViewById(R.id.dictionary_button);
					if (menuItemView != null)
					{
						List<String> dictionaryTitles = productManager.getDictionaryTitles();
						// The store title is appended after the dictionary titles, so its position
						// equals the number of dictionaries. getDataSource then returns null for
						// it in onItemClick, and that null is how the store row is detected.
						if (ULUtilities.hasStore(this)) dictionaryTitles.add(getString(R.string.store_button_title));
						dictionaryListPopup.setAdapter(new ArrayAdapter<String>(this,R.layout.dictionary_popup_item,dictionaryTitles));
						dictionaryListPopup.setAnchorView(menuItemView);
						dictionaryListPopup.show();
					}
				}
				break;
			case R.id.swapper_button:
				// Keeps the same data source and reverses only the direction, then reruns the
				// current search text in the new direction.
				String temp = searchLanguage;
				searchLanguage = translationLanguage;
				translationLanguage = temp;
				updateDictionaryButton();
				navigateToWord(searchText);
				break;
			}
	}

	/*  This is called when a user submits a query (by pressing Search or Return).  We should
		find the word they searched for.
	 */
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		navigateToWord(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Every change cancels the pending lookup before maybe posting a new one. For example,
		// typing h, ho, hou with less than 200 ms between keys produces a single lookup for hou.
		searchTimerHandler.removeCallbacks(searchTimerRunnable);
		if (shouldSetSearchTimer)
		{
			searchTimerRunnable.word = newText;
			searchTimerHandler.postDelayed(searchTimerRunnable, SEARCH_AS_YOU_TYPE_DELAY);
		}
		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Move the focus to the search view instead of starting a separate search.
		getSearchView().requestFocus();

		// Returning false tells the framework not to start its own search UI.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		dictionaryListPopup.dismiss();
		// position indexes the titles built in onClick; the extra store row yields null.
		ULJDictionaryDataSource dataSource = ULProductManager.getSharedInstance().getDataSource(position);
		if (dataSource != null)
		{
			setDictionaryDataSource(dataSource, dataSource.getFirstLanguage(), dataSource.getSecondLanguage());
			updateDictionaryButton();
			navigateToWord(searchText);
		}
		else
		{
			// Since ULProductManager.getDataSource returned null, position should be the index of the Store entry.
			startStoreActivity();
		}
	}

	public ULJRenderer getRenderer()
	{
		return renderer;
	}

	private SearchView getSearchView()
	{
		return (SearchView)findViewById(R.id.dictionary_search_view);
	}
	
	private void loadPreferences()
	{
		// Defaults are set first so the fields are never null, even without saved preferences.
		searchLanguage = "";
		translationLanguage = "";
		forestType = "";
		isThesaurus = false;
		searchText = "";
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,0);
		if (settings != null) {
			searchLanguage = settings.getString("searchLanguage","");
			translationLanguage = settings.getString("translationLanguage","");
			forestType = settings.getString("forestType","");
			isThesaurus = settings.getBoolean("isThesaurus", false);
			searchText = settings.getString("searchText","");
			ratingReminderDisabled = settings.getBoolean("ratingReminderDisabled", false);
			ratingReminderUpdateCount = settings.getInt("ratingReminderUpdateCount", 0);
			// Not persisted; every load starts with the dialog allowed.
			ratingReminderTemporarilyDisabled = false;
		}

		ULProductManager productManager = ULProductManager.getSharedInstance();
		// Picks the closest dictionary for the saved settings, then sets the direction. If the
		// saved search language is the first language, the pair is first to second; if it is the
		// second language, the pair is reversed; otherwise, as on a first launch with empty
		// strings, first to second. The saved translation language is replaced by the data
		// source's other language.
		ULJDictionaryDataSource dataSource = productManager.findBestMatchingDataSource(
			searchLanguage,
			translationLanguage,
			forestType,
			isThesaurus);
		if (dataSource != null) {
			if (searchLanguage.equals(dataSource.getFirstLanguage())) {
				setDictionaryDataSource(dataSource,searchLanguage,dataSource.getSecondLanguage());
			}
			else if (searchLanguage.equals(dataSource.getSecondLanguage())) {
				setDictionaryDataSource(dataSource,searchLanguage,dataSource.getFirstLanguage());
			}
			else {
				setDictionaryDataSource(dataSource,dataSource.getFirstLanguage(),dataSource.getSecondLanguage());
			}
		}
		else
		{
			// No usable dictionary: all fields are cleared and the lists emptied.
			setDictionaryDataSource(null,null,null);
		}
	}
	
	private void savePreferences()
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("searchLanguage",searchLanguage);
				editor.putString("translationLanguage",translationLanguage);
				editor.putString("forestType",forestType);
				editor.putBoolean("isThesaurus", isThesaurus);
				editor.putString("searchText",searchText);
				editor.putBoolean("ratingReminderDisabled",ratingReminderDisabled);
				editor.putInt("ratingReminderUpdateCount",ratingReminderUpdateCount);
				// apply stores the changes in memory at once and writes them to disk in the
				// background, so this call does not wait for the disk.
				editor.apply();
			}
		}
	}

	private void setDictionaryDataSource(ULJDictionaryDataSource dataSource,
										 String searchLanguage, String translationLanguage)
	{
		if (dataSource != null)
		{
			currentDictionaryDataSource = dataSource;
			this.searchLanguage = searchLanguage;
			this.translationLanguage = translationLanguage;
			View swapperButton = findViewById(R.id.swapper_button);
			// When both sides are the same language, swapping would change nothing, so the swapper
			// is hidden.
			if (this.searchLanguage.equals(this.translationLanguage))
			{
				swapperButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				swapperButton.setVisibility(View.VISIBLE);
			}
			forestType = currentDictionaryDataSource.getForestType();
			String productID = ULProductManager.getSharedInstance().getProductIDFromDataSource(dataSource);
			// The thesaurus flag comes from the product attributes looked up through the data
			// source's product id, not from the saved preference.
			isThesaurus = ULProductManager.getProductAttributes(productID).isThesaurus;
			renderer = ULJRenderer.create(this.searchLanguage, this.translationLanguage, forestType);
			// History and back/forward files are per product, so they are reloaded whenever the
			// dictionary changes.
			loadHistory();
			loadBackForwardStack();
		}
		else
		{
			currentDictionaryDataSource = null;
			renderer = null;
			this.searchLanguage = "";
			this.translationLanguage = "";
			forestType = "";
			isThesaurus = false;
			// With an empty stack, position 0 means canGoBack and canGoForward both return false.
			history.clear();
			backForwardStack.clear();
			backForwardStackPosition = 0;
		}
	}

	/*	This uses the app's string resources, keyed by ISO 639-3 code, to find the
		localized name of a language.
		For example, on an English-localized device, "deu" turns into "German".
	 */
	private void updateDictionaryButton()
	{
		// getIdentifier returns 0 when no string resource has that name. Either missing name makes
		// the label fall back to the raw codes joined by an arrow.
		int searchLanguageID = getResources().getIdentifier(searchLanguage, "string", getPackageName());
		int translationLanguageID = getResources().getIdentifier(translationLanguage, "string", getPackageName());
		
		if (searchLanguageID == 0 || translationLanguageID == 0)
		{
			dictionaryButton.setText(String.format("%s \u2192 %s", searchLanguage, translationLanguage));
		}
		else
		{
			// Reduces the data source identifier to a product id: the text after the last slash,
			// with .uld removed. For example a/b/xyz.uld becomes xyz.
			String productID = currentDictionaryDataSource.getDataSourceIdentifier();
			int index = productID.lastIndexOf('/');
			if (index >= 0)
			{
				productID = productID.substring(index+1);
			}
			productID = productID.replace(".uld", "");
			// A thesaurus shows its short product title instead of language names.
			if (ULProductManager.getProductAttributes(productID).isThesaurus)
			{
				dictionaryButton.setText(ULProductManager.getSharedInstance().getProductShortTitle(productID));
			}
			else
			{
				// Equal resource ids mean a single-language dictionary, so only one name is shown.
				if (searchLanguageID == translationLanguageID)
				{
					dictionaryButton.setText(getString(searchLanguageID));
				}
				else
				{
					String text = String.format("%s \u2192 %s", getString(searchLanguageID), getString(translationLanguageID));
					dictionaryButton.setText(text);
				}
			}
		}
	}
	
	private void initializeApproximateSearch()
	{
		ViewGroup container = (ViewGroup)findViewById(R.id.dictionary_container);
		LayoutTransition layoutTransition = new LayoutTransition();
		
		// With these three types off, only the appearing animations remain: the approximate-match
		// strip animates in but vanishes at once.
		layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
		layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
		container.setLayoutTransition(layoutTransition);
		
		TextView textView = (TextView)findViewById(R.id.dictionary_approximate_search_text_view);
		textView.setVisibility(View.GONE);
		// Needed for the clickable spans set in ULApproximateSearchTask to respond to taps.
		textView.setMovementMethod(new LinkMovementMethod());
		indexOfLatestApproximateSearchInitiated = 0;
	}
	
	private void doApproximateSearch(String word, ULSearchResults searchResults)
	{
		if (searchResults == null) return;
		TextView textView = (TextView)findViewById(R.id.dictionary_approximate_search_text_view);
		// Words shorter than 4 characters never get suggestions; for example cat hides the strip,
		// while catt may show it. The strip also stays hidden when stems, reverse stems or a
		// number translation were found, or when the browsing iterator's text collates equal to
		// the word.
		if (word.length() < 4)
		{
			textView.setVisibility(View.GONE);
		}
		else if ((searchResults.reverseStemList != null && searchResults.reverseStemList.size() > 0)
				|| (searchResults.stemList != null && searchResults.stemList.size() > 0)
				|| searchResults.numberTranslation != null)
		{
			textView.setVisibility(View.GONE);
		}
		else
		{
			ULJCollator collator = ULJCollator.create(searchLanguage);
			if (collator != null && searchResults.browsingIterator != null
					&& collator.compare(searchResults.browsingIterator.getText(), word, true, true) == 0)
			{
				textView.setVisibility(View.GONE);
			}
			else
			{
				// Each new request takes the next generation number, so a slower earlier task
				// cannot overwrite the strip. navigateToWord also cancels tasks still queued.
				indexOfLatestApproximateSearchInitiated++;
				ULApproximateSearchTask task = new ULApproximateSearchTask(indexOfLatestApproximateSearchInitiated, searchResults, collator, this, textView);
				ULTaskQueue.getInstance().addTask(task);
			}
		}
	}
	
	private void updateRatingReminder()
	{
		// Only counts here; the value is persisted by savePreferences and checked in
		// remindUserToRateApp.
		ratingReminderUpdateCount++;
	}

	private void remindUserToRateApp()
	{
		// Shown once the count reaches 50 and neither flag blocks it. Yes opens the store and
		// stops all reminders, No only stops them, and Later resets the count so another 50
		// lookups are needed. The dialog cannot be cancelled, so one of these three always runs.
		if (!ratingReminderTemporarilyDisabled && !ratingReminderDisabled && ratingReminderUpdateCount >= UPDATES_REQUIRED_BEFORE_RATING_REMINDER)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setMessage(getString(R.string.rating_reminder_text));
			alertDialogBuilder.setPositiveButton(getString(R.string.rating_reminder_yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					rateApp(ULDictionaryActivity.this);
					ratingReminderDisabled = true;
					ratingReminderUpdateCount = 0;
					ratingReminderTemporarilyDisabled = false;
				}
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.rating_reminder_no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					ratingReminderDisabled = true;
					ratingReminderUpdateCount = 0;
					ratingReminderTemporarilyDisabled = false;
				}
			});
			alertDialogBuilder.setNeutralButton(getString(R.string.rating_reminder_later), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					ratingReminderUpdateCount = 0;
					ratingReminderTemporarilyDisabled = false;
				}
			});

			// Set before showing so lookups made while the dialog is up do not open another one;
			// every button clears it.
			ratingReminderTemporarilyDisabled = true;
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	public static void rateApp(Context context)
	{
		String packageName = context.getPackageName();
		// Tries the app store's own URI scheme first. The flags keep the store screen out of this
		// app's history and task.
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
		goToMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try
		{
			context.startActivity(goToMarketIntent);
		}
		catch (ActivityNotFoundException e)
		{
			// With no app handling that scheme, the listing opens as a web address instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
	
	private String getHistoryFileName(ULJDictionaryDataSource dataSource)
	{
		// One file per product inside the app's private files directory, so each dictionary keeps
		// its own history.
		return dataSource.getUniqueProductID() + ".history.csv";
	}

	private void loadHistory()
	{
		// Cleared first, so a missing or unreadable file, for example on first use, leaves an
		// empty history; the exception is only printed. Rows that ULHistoryItem.decode rejects are
		// skipped.
		history.clear();
		try
		{
			String historyFileName = getHistoryFileName(currentDictionaryDataSource);
			File historyFile = new File(getFilesDir(), historyFileName);
			CSVReader reader = new CSVReader(new FileReader(historyFile));
			String [] nextLine;
			while ((nextLine = reader.readNext()) != null)
			{
				ULHistoryItem historyItem = ULHistoryItem.decode(new ArrayList<String>(Arrays.asList(nextLine)));
				if (historyItem != null)
				{
					history.add(historyItem);
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}

	private void saveHistory()
	{
		try
		{
			String historyFileName = getHistoryFileName(currentDictionaryDataSource);
			File historyFile = new File(getFilesDir(), historyFileName);
			// FileWriter without append rewrites the whole file with the current list each time.
			CSVWriter writer = new CSVWriter(new FileWriter(historyFile));
			for (ULHistoryItem historyItem : history)
			{
				ArrayList<String> encodedItem = historyItem.encode();
				if (encodedItem != null)
				{
					// A one-element template for toArray. A larger array is allocated when the
					// encoded item has more fields, so only the element type matters.
					String [] oneElementStringArray = {""};
					writer.writeNext(encodedItem.toArray(oneElementStringArray));
				}
			}
			writer.close();
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}

	private ULHistoryItem getCurrentHistoryState()
	{
		return new ULHistoryItem(searchLanguage, translationLanguage, searchText);
	}
	
	private void addCurrentStateToHistory()
	{
		// Trimming before the insert keeps the list at no more than MAX_HISTORY_SIZE after
		// addFirst.
		while (history.size() >= MAX_HISTORY_SIZE)
		{
			history.removeLast();
		}

		ULHistoryItem historyItem = getCurrentHistoryState();
		// Empty search text is never recorded.
		if (historyItem.getSearchText().length() > 0)
		{
			{
				ArrayList<ULHistoryItem> itemsToRemove = new ArrayList<ULHistoryItem>(1);
				itemsToRemove.add(historyItem);
				// removeAll relies on ULHistoryItem.equals, so repeating an earlier lookup moves
				// it to the top instead of duplicating it.
				history.removeAll(itemsToRemove);
			}
			if (history.size() > 0)
			{
				ULHistoryItem topItem = history.getFirst();
				String topText = topItem.getSearchText();
				String newText = historyItem.getSearchText();
				// Prefix merging for the same language pair keeps partial typing out of the
				// history. Top hou with new house drops hou and adds house. Top house with new hou
				// removes house and then puts house back, so the longer text wins.
				if (historyItem.getSearchLanguage().equals(topItem.getSearchLanguage())
					&& historyItem.getTranslationLanguage().equals(topItem.getTranslationLanguage()))
				{
					if (newText.startsWith(topText))
					{
						history.removeFirst();
					}
					else if (topText.startsWith(newText))
					{
						history.removeFirst();
						historyItem = topItem;
					}
				}
			}
			history.addFirst(historyItem);
			saveHistory();
		}
	}
	
	private void applyHistoryItem(ULHistoryItem historyItem)
	{
		String searchLanguage = historyItem.getSearchLanguage();
		String translationLanguage = historyItem.getTranslationLanguage();

		//Make sure the word they're looking up is relevant to the current dictionary.
		if (this.translationLanguage.equals(searchLanguage) && this.searchLanguage.equals(translationLanguage))
		{
			this.searchLanguage = searchLanguage;
			this.translationLanguage = translationLanguage;
			updateDictionaryButton();
		}

		// The query is set without suppressing the timer, and the lookup is started directly as
		// well.
		if (this.searchLanguage.equals(searchLanguage) && this.translationLanguage.equals(translationLanguage))
		{
			getSearchView().setQuery(historyItem.getSearchText(), false);
			navigateToWord(historyItem.getSearchText());
		}
	}
	
	private List<ULBackForwardItem> createBackForwardStack()
	{
		return new ArrayList<ULBackForwardItem>();
	}

	private void resetBackForwardStackPosition()
	{
		// Points at the last entry, which is -1 when the stack is empty.
		backForwardStackPosition = backForwardStack.size()-1;
	}
		
	private String getBackForwardStackFileName(ULJDictionaryDataSource dataSource)
	{
		return dataSource.getUniqueProductID() + ".bf_stack.csv";
	}

	private void loadBackForwardStack()
	{
		// The position moves to the last entry only after a complete read; rows that decode
		// rejects are skipped.
		backForwardStack.clear();
		try
		{
			String bfStackFileName = getBackForwardStackFileName(currentDictionaryDataSource);
			File bfStackFile = new File(getFilesDir(), bfStackFileName);
			CSVReader reader = new CSVReader(new FileReader(bfStackFile));
			String [] nextLine;
			while ((nextLine = reader.readNext()) != null)
			{
				ULBackForwardItem backForwardItem = ULBackForwardItem.decode(new ArrayList<String>(Arrays.asList(nextLine)));
				if (backForwardItem != null)
				{
					backForwardStack.add(backForwardItem);
				}
			}
			reader.close();
			resetBackForwardStackPosition();
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}

	private void saveBackForwardStack()
	{
		try
		{
			String bfStackFileName = getBackForwardStackFileName(currentDictionaryDataSource);
			File bfStackFile = new File(getFilesDir(), bfStackFileName);
			CSVWriter writer = new CSVWriter(new FileWriter(bfStackFile));
			for (ULBackForwardItem backForwardItem : backForwardStack)
			{
				ArrayList<String> encodedItem = backForwardItem.encode();
				if (encodedItem != null)
				{
					String [] oneElementStringArray = {""};
					writer.writeNext(encodedItem.toArray(oneElementStringArray));
				}
			}
			writer.close();
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}

	private ULBackForwardItem getCurrentBackForwardState()
	{
		ListView listView = (ListView)findViewById(R.id.dictionary_list_view);
		ULDictionaryAdapter adapter = (ULDictionaryAdapter)listView.getAdapter();
		// The adapter supplies a snapshot of what is shown; this is null while no adapter is
		// attached.
		return (adapter != null ? adapter.getCurrentBackForwardState() : null);
	}

	private void pushCurrentStateToBackForwardStack()
	{
		ULBackForwardItem newBackForwardState = getCurrentBackForwardState();
		if (newBackForwardState != null)
		{
			// Bounds check, because the position can be -1 or left over from a shorter stack.
			if (backForwardStackPosition < backForwardStack.size())
			{
				ULBackForwardItem oldBackForwardState = backForwardStack.get(backForwardStackPosition);
				if (oldBackForwardState != null)
				{
					// If the current entry is a subsearch of the new state, nothing is pushed. If
					// the new state is a subsearch of the current entry, the position steps back
					// so the append below replaces the current entry.
					if (oldBackForwardState.isSubsearchOf(newBackForwardState))
					{
						//We've just navigated to the exact same place; don't repeat this info.
						return;
					}
					else if (newBackForwardState.isSubsearchOf(oldBackForwardState))
					{
						//We're cleaning up a search we typed too long; back over it.
						backForwardStackPosition--;
					}
				}
			}
			
			// Drops forward entries and keeps at most 24 entries up to the position. With size 30
			// and position 29, start is 6, so 24 remain, the append makes 25 and the position
			// becomes 24. With position 10, entries 0 to 10 remain and 11 to 29 are discarded.
			if (backForwardStack.size() > 0)
			{
				//Keep at most MAX_BACK_FORWARD_SIZE items up to the current position.
				int start = 0;
				if (backForwardStackPosition+1 > MAX_BACK_FORWARD_SIZE)
				{
					start = backForwardStackPosition+1 - MAX_BACK_FORWARD_SIZE;
				}
				backForwardStack = backForwardStack.subList(start, backForwardStackPosition+1);
			}
			// After appending, the position is reset, the stack is saved to its file and the
			// buttons are refreshed.
			backForwardStack.add(newBackForwardState);
			resetBackForwardStackPosition();
			saveBackForwardStack();
			updateBackForwardButtons();
		}
	}

	private void applyBackForwardItem(ULBackForwardItem backForwardItem)
	{
		// Swap languages when necessary.
		String searchLanguage = backForwardItem.getSearchLanguage();
		// If the item was searched from the current translation side, the pair is flipped so the
		// lookup runs in the item's direction.
		if (translationLanguage.equals(searchLanguage))
		{
			translationLanguage = this.searchLanguage;
			this.searchLanguage = searchLanguage;
			updateDictionaryButton();
		}
		// Passing the item makes applySearchResults take its restore branch, which does not push a
		// new entry, record history or count toward the rating reminder.
		ULDictionarySearchTask searchTask = new ULDictionarySearchTask(backForwardItem.getSearchText(), backForwardItem);
		ULTaskQueue.getInstance().addTask(searchTask);
	}

	private boolean canGoForward()
	{
		// True when an entry exists after the current one.
		return (backForwardStackPosition+1 < backForwardStack.size());
	}

	private void goForward()
	{
		if (canGoForward())
		{
			// The slot being left is first overwritten with a fresh snapshot, so coming back
			// restores the view as the user left it.
			backForwardStack.set(backForwardStackPosition, getCurrentBackForwardState());
			backForwardStackPosition++;
			ULBackForwardItem backForwardItem = backForwardStack.get(backForwardStackPosition);
			applyBackForwardItem(backForwardItem);
			updateBackForwardButtons();
		}
	}

	private boolean canGoBack()
	{
		// The position must be at least 1 for an earlier entry to exist.
		return (backForwardStackPosition > 0 && backForwardStackPosition-1 < backForwardStack.size());
	}

	private void goBack()
	{
		if (canGoBack())
		{
			backForwardStack.set(backForwardStackPosition, getCurrentBackForwardState());
			backForwardStackPosition--;
			ULBackForwardItem backForwardItem = backForwardStack.get(backForwardStackPosition);
			applyBackForwardItem(backForwardItem);
			updateBackForwardButtons();
		}
	}

	private void updateBackForwardButtons()
	{
		if (backButton != null)
		{
			boolean enabled = canGoBack();
			backButton.setEnabled(enabled);
			Drawable icon = backButton.getIcon();
			if (icon != null)
			{
				// Disabled icons are drawn at alpha 120 of 255 so they look dimmed.
				icon.setAlpha(enabled?255:120);
			}
		}
		if (forwardButton != null)
		{
			boolean enabled = canGoForward();
			forwardButton.setEnabled(enabled);
			Drawable icon = forwardButton.getIcon();
			if (icon != null)
			{
				icon.setAlpha(enabled?255:120);
			}
		}
	}

	private void startStoreActivity()
	{
		ULProductManager productManager = ULProductManager.getSharedInstance();
		ArrayList<String> availableProductIDs = productManager.getAvailableProductIDs();
		ArrayList<String> ownedProductIDs = productManager.getOwnedProductIDs();

		Intent intent = new Intent(this, ULStoreActivity.class);
		// Passes owned and available product ids; the chosen product comes back through the
		// STORE_REQUEST_CODE branch.
		intent.putStringArrayListExtra("owned_products", ownedProductIDs);
		intent.putStringArrayListExtra("available_products", availableProductIDs);
		startActivityForResult(intent, STORE_REQUEST_CODE);
		overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
	}
	
	/* ULDictionaryNavigator handling */

	@Override
	public String getSearchText()
	{
		return searchText;
	}

	@Override
	public String getSearchLanguage()
	{
		return searchLanguage;
	}

	@Override
	public String getTranslationLanguage()
	{
		return translationLanguage;
	}
	
	@Override
	public String getForestType()
	{
		return forestType;
	}

	@Override
	public ULJDefiner getDefiner()
	{
		// Resolved through the product manager on every call for the current data source and
		// search language. The search task treats a null definer as nothing to search.
		return ULProductManager.getSharedInstance().getDefiner(
				currentDictionaryDataSource, searchLanguage);
	}

	@Override
	public ULJConjugator getConjugator(String language)
	{
		// Uses the language passed in, not the current search language.
		return ULProductManager.getSharedInstance().getConjugator(
				currentDictionaryDataSource, language);
	}

	/**
	 * This takes care of all the view state changes needed to update the ListView with the results of a search.
	 */
	public void applySearchResults(ULSearchResults searchResults)
	{
		// Both paths take the search text, which back/forward snapshots and history read. Then a
		// result carrying a back/forward item only restores the query and the adapter's saved
		// state. A new lookup resets the adapter, then pushes the back/forward entry and updates
		// the rating counter, preferences, history and approximate matches.
		if (searchResults != null) {
			ListView listView = (ListView)findViewById(R.id.dictionary_list_view);
			ULDictionaryAdapter adapter = (ULDictionaryAdapter)listView.getAdapter();
			searchText = searchResults.searchText;
			if (searchResults.backForwardItem != null) {
				// With the timer off, setQuery does not post a lookup that would replace the
				// restored state.
				shouldSetSearchTimer = false;
				getSearchView().setQuery(searchResults.searchText, false);
				shouldSetSearchTimer = true;
				if (adapter != null)
				{
					adapter.applyBackForwardItem(searchResults.backForwardItem, searchResults);
				}
			} else {
				// The push below reads the adapter's state, so it must come after this reset.
				adapter.reset(searchResults);

				pushCurrentStateToBackForwardStack();
				updateRatingReminder();
				remindUserToRateApp();
				savePreferences();
				addCurrentStateToHistory();
				doApproximateSearch(searchText, searchResults);
			}
		}
	}
	
	/**
	 * Searches for a word and attempts to switch to a particular dictionary (using full English names of languages).
	 */
	public void navigateToWord(String word, String searchLang, String transLang)
	{
		// Names are converted to codes before comparing. If the request is the reverse of the
		// current pair, the direction is flipped; if it differs otherwise, the matching product is
		// loaded. If no product matches, the search still runs in the current dictionary.
		searchLang = ULProductManager.getISO3ForLanguage(searchLang);
		transLang = ULProductManager.getISO3ForLanguage(transLang);
		
		//Attempt to switch languages based on the provided extras.
		if (searchLang.equals(translationLanguage) && transLang.equals(searchLanguage))
		{
			String temp = searchLanguage;
			searchLanguage = translationLanguage;
			translationLanguage = temp;
			updateDictionaryButton();
		}
		else if (!(searchLang.equals(searchLanguage) && transLang.equals(translationLanguage)))
		{
			// Only a product found for the exact pair causes a switch, and it is opened in the
			// requested direction.
			ULProductManager manager = ULProductManager.getSharedInstance();
			String productID = manager.getProductIDForLanguages(searchLang, transLang);
			if (productID != null)
			{
				ULJDictionaryDataSource dataSource = manager.getDataSource(productID);
				if (dataSource != null)
				{
					setDictionaryDataSource(dataSource, searchLang, transLang);
					updateDictionaryButton();
				}
			}
		}
		
		//Finally, navigate to the correct word.
		getSearchView().setQuery(word, false);
		// The query text is set here too, so the search field matches the word being searched.
		navigateToWord(word);
	}

	@Override
	public void navigateToWord(String word) {
		ULDictionarySearchTask searchTask = new ULDictionarySearchTask(word, null);
		ULTaskQueue taskQueue = ULTaskQueue.getInstance();
		// Cancelling everything queued first means only the latest request survives, including
		// over pending approximate searches. The task reads the languages and definer when it is
		// constructed here.
		taskQueue.cancelAllTasks();
		taskQueue.addTask(searchTask);
	}

	/**
	 * Takes an iterator, makes it clear in the UI what the search was for, and adds it to the correct view / adapter.
	 */
	@Override
	public void navigateToIterator(ULJDictionaryIterator dictionaryIterator)
	{
		if (dictionaryIterator != null)
		{
			ListView listView = (ListView)findViewById(R.id.dictionary_list_view);
			ULDictionaryAdapter adapter = (ULDictionaryAdapter)listView.getAdapter();
			// The new search text comes from the iterator. If the iterator belongs to the
			// translation side, the pair is flipped so both match.
			searchText = dictionaryIterator.getText();
			if (dictionaryIterator.getSearchLanguage().equals(translationLanguage))
			{
				String temp = translationLanguage;
				translationLanguage = searchLanguage;
				searchLanguage = temp;
				updateDictionaryButton();
			}
			// Results carry only the browsing iterator, without stems. As a result, approximate
			// search and the rating counter are skipped on this path.
			ULSearchResults searchResults = new ULSearchResults();
			searchResults.searchText = searchText;
			searchResults.searchLanguage = searchLanguage;
			searchResults.translationLanguage = translationLanguage;
			searchResults.backForwardItem = null;
			searchResults.browsingIterator = dictionaryIterator;
			adapter.reset(searchResults);
			pushCurrentStateToBackForwardStack();
			savePreferences();
			addCurrentStateToHistory();
		}
	}

	/**
	 * Called on a click (excluding long clicks).
	 */
	@Override
	public void onWordClick(String word, String searchLanguage, String translationLanguage)
	{
		//Switch to the correct language.
		if (searchLanguage.equals(this.translationLanguage) && translationLanguage.equals(this.searchLanguage))
		{
			// Flips the direction when the clicked word belongs to the opposite side of the
			// current pair.
			this.translationLanguage = translationLanguage;
			this.searchLanguage = searchLanguage;
			updateDictionaryButton();
		}

		// Keep setQuery() from starting a search-as-you-type search.
		shouldSetSearchTimer = false;
		// With the flag off, setQuery does not post a delayed lookup, so the direct navigateToWord
		// below runs only once.
		getSearchView().setQuery(word, false);
		shouldSetSearchTimer = true;

		navigateToWord(word);
	}

	/**
	 * These classes are used for asynchronous search.
	 */
	public class ULSearchResults {
		/**
		 * Filled by ULDictionarySearchTask. Null lists mean they were not computed: the number
		 * path leaves both stem lists null, and the word path leaves the number fields null. A
		 * non-null backForwardItem marks a result that restores an earlier state.
		 */
		public ULJDictionaryIterator browsingIterator;
		public ArrayList<ULJDerivation> stemList;
		public ArrayList<ULJDerivation> reverseStemList;
		public String numberText;
		public String numberTranslation;
		public ULBackForwardItem backForwardItem;
		public String searchText;
		public String searchLanguage;
		public String translationLanguage;
	}

	private class SearchTimerRunnable implements Runnable {
		/**
		 * One shared instance, which lets removeCallbacks cancel it. Its word is replaced before
		 * each post.
		 */
		public String word;
		
		@Override
		public void run() {
			navigateToWord(word);
		}
	}

	private class ULRedeemCodeDialogTask implements ULTaskQueue.ULTask {
		private String redeemCode;
		/**
		 * execute does nothing; all the work happens in onPostExecute, which opens the redeem
		 * screen when a code is present.
		 */
		public ULRedeemCodeDialogTask(String redeemCode) {
			this.redeemCode = redeemCode;
		}

		@Override
		public void execute() throws Exception {
		}
		
		@Override
		public void cancel() {
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute() {
			if (redeemCode != null) {
				Intent intent = new Intent(ULDictionaryActivity.this, ULRedeemCodeActivity.class);
				intent.putExtra(ULRedeemCodeActivity.REDEEM_CODE_KEY,redeemCode);
				startActivityForResult(intent, REDEEM_CODE_REQUEST_CODE);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
			}
		}

		@Override
		public void onFailure(Throwable t) {
		}
	}
						 
	private class ULDictionarySearchTask implements ULTaskQueue.ULTask
	{
		/**
		 * Languages, definer and stemmers are captured when the task is built, before any later
		 * change to the activity's dictionary.
		 */
		private ULSearchResults searchResults;
		private ULJDefiner definer;
		private ULJStemmer stemmer, reverseStemmer;
		
		public ULDictionarySearchTask(String word, ULBackForwardItem backForwardItem)
		{
			// Runs when the task is created. The approximate-match strip is hidden at once so
			// suggestions for an older word are not shown.
			TextView textView = (TextView)findViewById(R.id.dictionary_approximate_search_text_view);
			textView.setVisibility(View.GONE);
			searchResults = new ULSearchResults();
			searchResults.backForwardItem = backForwardItem;
			searchResults.searchText = word;
			searchResults.searchLanguage = searchLanguage;
			searchResults.translationLanguage = translationLanguage;
			definer = getDefiner();
			ULProductManager productManager = ULProductManager.getSharedInstance();
			stemmer = productManager.getStemmer(
				currentDictionaryDataSource,
				searchLanguage);
			// The reverse stemmer exists only for two-language dictionaries.
			if (!searchLanguage.equals(translationLanguage))
			{
				reverseStemmer = productManager.getStemmer(
					currentDictionaryDataSource,
					translationLanguage);
			}
		}
		
		@Override
		public void execute() throws Exception
		{
			// Without a definer the task leaves its results unfilled, and applySearchResults gets
			// only the text and languages.
			if (definer == null || searchResults == null) return;

			// Check whether the search text consists only of digits.
			boolean hasOnlyDigits = true;
			// Only ASCII digits count. For example, 42 takes the number path and 4a the word path.
			// The empty string passes the digit check but takes the word path because of its
			// length test.
			String searchText = searchResults.searchText;
			for (int k=0;k<searchText.length();k++)
			{
				char ch = searchText.charAt(k);
				if (ch < '0' || ch > '9')
				{
					hasOnlyDigits = false;
					break;
				}
			}
			if (!hasOnlyDigits || searchText.length() <= 0)
			{

				//Find the browsing iterator, fuzzy stems, and numbers.
				searchResults.browsingIterator = definer.find(searchResults.searchText, searchResults.searchLanguage);
				// The browsing iterator is found first. Stems are kept only when they have a root
				// iterator, when the root differs from the search text both exactly and by
				// collation, and when the root differs from the derived form.
				if (stemmer != null)
				{
					ArrayList<ULJDerivation> stemList
						= stemmer.getStems(searchResults.searchText);

					ULJCollator collator = ULJCollator.create(searchResults.searchLanguage);
					searchResults.stemList = new ArrayList<ULJDerivation>();
					for (ULJDerivation stem : stemList)
					{
						if (stem.getRootDictionaryIterator() != null)
						{
							int collatorMatch = 0;
							if (collator != null && collator.compare(
								stem.getRoot(), searchResults.searchText,
								true, true) == 0)
							{
								collatorMatch = 1;
							}
							boolean exactMatch = stem.getRoot().equals(
								searchResults.searchText);
							if (collatorMatch == 0 && !exactMatch
								&& !stem.getRoot().equals(stem.getDerivedForm()))
							{
								// Compare the iterators at their rendering roots, not just the roots,
								// so the same stem is not added twice.
								ULJDictionaryIterator tempIterator1 = new ULJDictionaryIterator(stem.getRootDictionaryIterator());
								// Iterators built from each stem's root iterator are moved to the
								// rendering root and compared there; if two stems lead to the same
								// rendering root, only the first is kept.
								tempIterator1.toRenderingRoot();
								boolean alreadyAddedThisStemToList = false;
								for (ULJDerivation acceptedStem : searchResults.stemList)
								{
									ULJDictionaryIterator tempIterator2 = new ULJDictionaryIterator(acceptedStem.getRootDictionaryIterator());
									tempIterator2.toRenderingRoot();

									if (tempIterator1.equals(tempIterator2))
									{
										alreadyAddedThisStemToList = true;
										break;
									}
								}
								if (!alreadyAddedThisStemToList)
								{
									searchResults.stemList.add(stem);
								}
							}
						}
					}
				}
				
				if (reverseStemmer != null)
				{
					// Reverse stems are stored without that filtering.
					searchResults.reverseStemList = reverseStemmer.getStems(searchResults.searchText);
				}

			}
			else
			{
				// For a number, browse from the top of the dictionary and translate the number.
				searchResults.browsingIterator = definer.find("", searchResults.searchLanguage);
				// A number browses from the top of the dictionary and is spelled out in the search
				// language. A single-language dictionary gets an empty, non-null translation,
				// which still hides the approximate-match strip.
				searchResults.numberText = ULJNumberTranslator.translateNumber(searchResults.searchLanguage, searchResults.searchText);
				if (searchLanguage.equals(translationLanguage))
				{
					searchResults.numberTranslation = "";
				}
				else
				{
					searchResults.numberTranslation = ULJNumberTranslator.translateNumber(searchResults.translationLanguage, searchResults.searchText);
				}
			}
		}

		@Override
		public void cancel()
		{
			// Forwards cancellation to each engine so a long lookup can stop when the queue
			// cancels the task.
			if (stemmer != null) stemmer.cancel();
			if (reverseStemmer != null) reverseStemmer.cancel();
			if (definer != null) definer.cancel();
		}

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public void onPostExecute()
		{
			// Runs applySearchResults only after execute has filled the results.
			applySearchResults(searchResults);
		}

		@Override
		public void onFailure(Throwable t)
		{
		}
	}
	
	private class ULApproximateSearchTask implements ULTaskQueue.ULTask
	{
		/**
		 * Generation number compared with indexOfLatestApproximateSearchInitiated before
		 * displaying.
		 */
		private int index;
		private ULSearchResults searchResults;
		private ULJCollator collator;
		private ULDictionaryNavigator dictionaryNavigator;
		private TextView textView;
		private ArrayList<String> approximateMatches;
		
		public ULApproximateSearchTask(int index, ULSearchResults searchResults, ULJCollator collator, ULDictionaryNavigator dictionaryNavigator, TextView textView)
		{
			this.index = index;
			this.searchResults = searchResults;
			this.collator = collator;
			this.dictionaryNavigator = dictionaryNavigator;
			this.textView = textView;
		}
		
		@Override
		public void execute() throws Exception
		{
			// Nothing is looked up without both a definer and a collator, in which case
			// approximateMatches stays null and nothing is shown.
			ULJDefiner definer = getDefiner();
			if (definer != null && collator != null)
			{
				approximateMatches = definer.getApproximateMatches(searchResults.searchText, searchResults.searchLanguage);
				ArrayList<String> filteredMatches = new ArrayList<String>();
				for (String match : approximateMatches)
				{
					// Drops matches that collate equal to the search text, since those were
					// already the lookup itself.
					if (collator.compare(match, searchResults.searchText, true, true) != 0)
					{
						filteredMatches.add(match);
					}
				}
				approximateMatches = filteredMatches;
			}
		}

		@Override
		public void cancel()
		{	
		}

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public void onPostExecute()
		{
			// Shown only when there are matches and no newer approximate search has started since
			// this one.
			if (approximateMatches != null && approximateMatches.size() > 0 && index == indexOfLatestApproximateSearchInitiated)
			{
				SpannableStringBuilder builder = new SpannableStringBuilder();
				// Starts with a space and ends each match with three spaces, with the span
				// covering only the word. For example, matches hose and horse give spans 1 to 5
				// and 8 to 13.
				builder.append(" ");
				for (String match : approximateMatches)
				{
					int start = builder.length();
					builder.append(match + "   ");
					ULJRenderer.ULClickableSpan span = new ULJRenderer.ULClickableSpan(dictionaryNavigator, match, searchResults.searchLanguage, searchResults.translationLanguage);
					// Each span carries the navigator, the match and the language pair of the
					// original search.
					builder.setSpan(span, start, start + match.length(), 0);
				}
				// The builder always contains at least the leading space at this point.
				if (builder.length() > 0)
				{
					textView.setText(builder);
					textView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onFailure(Throwable throwable)
		{
		}
	}
}
