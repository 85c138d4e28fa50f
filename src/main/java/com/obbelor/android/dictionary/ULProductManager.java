/*
 * Keeps three kinds of data: the catalog read from resources, the owned-product set in shared
 * preferences, and the dictionary and language data sources found in the files directory.
 * initialize fills all of it: it copies bundled assets, reads the catalog, then rebuilds the
 * shared ULJFactory and the maps from the files that are present. Every method that reads the
 * installed maps holds the instance lock. getDefiner, getStemmer and getConjugator create an
 * engine object through the factory the first time it is asked for, then cache it in
 * engineObjects. The owned-product methods and getRequestHeaders use the context saved by
 * initialize, so they also need it to have run.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.obbelor.android.ulapi.ULJConjugator;
import com.obbelor.android.ulapi.ULJDefiner;
import com.obbelor.android.ulapi.ULJDictionaryDataSource;
import com.obbelor.android.ulapi.ULJFactory;
import com.obbelor.android.ulapi.ULJLanguageDataSource;
import com.obbelor.android.ulapi.ULJStemmer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Knows the product catalog, the products the user owns and the dictionaries installed in the
 * app's files directory, and hands out the engine objects made for them. initialize must run
 * before anything else is asked.
 */
public class ULProductManager {

	/**
	 * Catalog flags for a product; a default instance has isThesaurus false.
	 */
	public static class ProductAttributes {
		public boolean isThesaurus;
	}

	private static final String PREFERENCES_NAME = "ULProductManagerPrefs";
	private static final String OWNED_PRODUCTS_KEY = "ownedProductIDs";

	private static ULProductManager sharedInstance = null;

	private Context context;
	/**
	 * The catalog, in the order the resource lists it.
	 */
	private ArrayList<String> productIDs = new ArrayList<String>();
	/**
	 * Keyed by product id and filled by loadCatalog; lookups of unknown ids fall back to the id
	 * itself or to default attributes.
	 */
	private HashMap<String, String> productTitles = new HashMap<String, String>();
	private HashMap<String, String> productShortTitles = new HashMap<String, String>();
	private HashMap<String, ProductAttributes> productAttributes = new HashMap<String, ProductAttributes>();
	/**
	 * Installed dictionaries by product id: catalog products first, in catalog order. Positions in
	 * getDictionaryTitles are positions in this map.
	 */
	private LinkedHashMap<String, ULJDictionaryDataSource> dataSources = new LinkedHashMap<String, ULJDictionaryDataSource>();
	/**
	 * Keyed by the language each .ull data source reports; a later file for the same language
	 * replaces an earlier one.
	 */
	private HashMap<String, ULJLanguageDataSource> languageDataSources = new HashMap<String, ULJLanguageDataSource>();
	/**
	 * Engine objects, kept per data source (and language) once made.
	 */
	private HashMap<String, Object> engineObjects = new HashMap<String, Object>();

	/**
	 * Synchronized, so two threads asking at the same moment can't build two instances.
	 */
	public static synchronized ULProductManager getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new ULProductManager();
		return sharedInstance;
	}

	/**
	 * Copies the bundled data into the files directory when it is not there yet, then adds every
	 * data file found there to a freshly cleared factory, so that nothing is added twice.
	 */
	public synchronized void initialize(Context context) {
		// Set first, because copyBundledData reads assets through this.context. It is kept as the
		// application context, so the long-lived singleton holds no activity.
		this.context = context.getApplicationContext();
		File filesDir = context.getFilesDir();
		copyBundledData(filesDir);
		loadCatalog(context.getResources());

		ULJFactory factory = ULJFactory.getSharedFactory();
		// The maps hold objects from the factory's earlier contents, so they are emptied along
		// with it and rebuilt below.
		factory.clear();
		dataSources.clear();
		languageDataSources.clear();
		engineObjects.clear();

		LinkedHashMap<String, ULJDictionaryDataSource> found = new LinkedHashMap<String, ULJDictionaryDataSource>();
		String[] fileNames = filesDir.list();
		// Sorting fixes the order: dictionaries outside the catalog end up in file-name order, and
		// when two .ull files report the same language, the later name wins.
		Arrays.sort(fileNames);
		for (String fileName : fileNames) {
			String path = new File(filesDir, fileName).getPath();
			if (fileName.endsWith(".uld")) {
				// A file the factory can't add comes back null and is skipped. The key drops the
				// four characters of .uld, so abc.uld becomes product abc.
				ULJDictionaryDataSource dataSource = factory.addDictionaryDataSource(path);
				if (dataSource != null)
					found.put(fileName.substring(0, fileName.length() - 4), dataSource);
			} else if (fileName.endsWith(".ull")) {
				ULJLanguageDataSource languageDataSource = factory.addLanguageDataSource(path);
				if (languageDataSource != null)
					languageDataSources.put(languageDataSource.getLanguage(), languageDataSource);
			}
		}
		// Catalog products move to the front in catalog order, and the rest follow in file-name
		// order. With catalog [b, a] and files a.uld, b.uld and c.uld, the order is b, a, c.
		for (String productID : productIDs) {
			if (found.containsKey(productID))
				dataSources.put(productID, found.remove(productID));
		}
		dataSources.putAll(found);
	}

	/**
	 * Copies each top-level asset ending in .uld or .ull that isn't in the files directory yet. An
	 * existing file is never overwritten, so a downloaded file with the same name is kept. The
	 * first IOException is logged and stops the remaining copies.
	 */
	private void copyBundledData(File filesDir) {
		AssetManager assets = context.getAssets();
		byte[] buffer = new byte[8192];
		try {
			for (String name : assets.list("")) {
				File destination = new File(filesDir, name);
				if (!(name.endsWith(".uld") || name.endsWith(".ull")) || destination.exists())
					continue;
				InputStream input = assets.open(name);
				OutputStream output = new FileOutputStream(destination);
				int count;
				while ((count = input.read(buffer)) != -1)
					output.write(buffer, 0, count);
				output.close();
				input.close();
			}
		} catch (IOException e) {
			Log.e(ULDictionaryActivity.LOG_TAG, "Couldn't copy the bundled data", e);
		}
	}

	private void loadCatalog(Resources resources) {
		// The title arrays are matched by index, so product_titles and product_short_titles need
		// at least as many entries as product_ids, or the loop throws.
		productIDs = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.product_ids)));
		String[] titles = resources.getStringArray(R.array.product_titles);
		String[] shortTitles = resources.getStringArray(R.array.product_short_titles);
		Set<String> thesauri = new HashSet<String>(Arrays.asList(resources.getStringArray(R.array.thesaurus_product_ids)));
		for (int i = 0; i < productIDs.size(); i++) {
			String productID = productIDs.get(i);
			productTitles.put(productID, titles[i]);
			productShortTitles.put(productID, shortTitles[i]);
			ProductAttributes attributes = new ProductAttributes();
			attributes.isThesaurus = thesauri.contains(productID);
			productAttributes.put(productID, attributes);
		}
	}

	public synchronized ULJDictionaryDataSource getDataSource(String productID) {
		return dataSources.get(productID);
	}

	/**
	 * Position in getDictionaryTitles; null past the end.
	 */
	public synchronized ULJDictionaryDataSource getDataSource(int position) {
		// Copies the values in order to index them, so each call walks every installed dictionary;
		// the order is the one initialize built.
		ArrayList<ULJDictionaryDataSource> installed = new ArrayList<ULJDictionaryDataSource>(dataSources.values());
		return (position >= 0 && position < installed.size()) ? installed.get(position) : null;
	}

	public synchronized ArrayList<String> getDictionaryTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		for (String productID : dataSources.keySet())
			titles.add(getProductTitle(productID));
		return titles;
	}

	/**
	 * The installed dictionary closest to the saved settings: the language pair (in either
	 * direction) counts most, then the forest type, then the thesaurus flag; ties go to the first
	 * installed. Null when none is installed.
	 */
	public synchronized ULJDictionaryDataSource findBestMatchingDataSource(String searchLanguage, String translationLanguage, String forestType, boolean isThesaurus) {
		ULJDictionaryDataSource bestDataSource = null;
		// Starting below zero means the first installed dictionary is taken even when it scores 0.
		// With weights 4, 2 and 1, a pair match beats forest and thesaurus together (4 > 3): a
		// matching pair with the wrong forest scores 4 or 5 and beats a wrong pair with the right
		// forest and flag at 3. The strict > keeps the earlier of two equal scores.
		int bestScore = -1;
		for (String productID : dataSources.keySet()) {
			ULJDictionaryDataSource dataSource = dataSources.get(productID);
			String first = dataSource.getFirstLanguage();
			String second = dataSource.getSecondLanguage();
			int score = 0;
			if ((first.equals(searchLanguage) && second.equals(translationLanguage))
					|| (first.equals(translationLanguage) && second.equals(searchLanguage)))
				score += 4;
			if (dataSource.getForestType().equals(forestType))
				score += 2;
			if (getProductAttributes(productID).isThesaurus == isThesaurus)
				score += 1;
			if (score > bestScore) {
				bestScore = score;
				bestDataSource = dataSource;
			}
		}
		return bestDataSource;
	}

	public synchronized String getProductIDFromDataSource(ULJDictionaryDataSource dataSource) {
		for (String productID : dataSources.keySet()) {
			// Matches by the value of getULDictionaryDataSourcePointer, so a different object for
			// the same source still finds its product.
			if (dataSources.get(productID).getULDictionaryDataSourcePointer() == dataSource.getULDictionaryDataSourcePointer())
				return productID;
		}
		return null;
	}

	/**
	 * Attributes of a catalog product; an unknown product gets the defaults.
	 */
	public static ProductAttributes getProductAttributes(String productID) {
		// Static, so it goes through the shared instance; before initialize, every id gets the
		// defaults.
		ProductAttributes attributes = getSharedInstance().productAttributes.get(productID);
		return attributes != null ? attributes : new ProductAttributes();
	}

	/**
	 * An id outside the catalog, such as a dictionary found on disk but not listed, shows as the
	 * id itself; getProductShortTitle does the same.
	 */
	public String getProductTitle(String productID) {
		String title = productTitles.get(productID);
		return title != null ? title : productID;
	}

	public String getProductShortTitle(String productID) {
		String title = productShortTitles.get(productID);
		return title != null ? title : productID;
	}

	/**
	 * "French" gives "fra"; a name that is no English language name, such as a code, is returned
	 * as it is.
	 */
	public static String getISO3ForLanguage(String language) {
		// The first locale whose English display name matches, ignoring case, wins; each call
		// walks every available locale.
		for (Locale locale : Locale.getAvailableLocales()) {
			if (locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language))
				return locale.getISO3Language();
		}
		return language;
	}

	/**
	 * An installed product for the pair in either direction, or null.
	 */
	public synchronized String getProductIDForLanguages(String searchLanguage, String translationLanguage) {
		// The first match in dataSources order wins, so a catalog product comes before one that
		// was only found on disk.
		for (String productID : dataSources.keySet()) {
			ULJDictionaryDataSource dataSource = dataSources.get(productID);
			String first = dataSource.getFirstLanguage();
			String second = dataSource.getSecondLanguage();
			if ((first.equals(searchLanguage) && second.equals(translationLanguage))
					|| (first.equals(translationLanguage) && second.equals(searchLanguage)))
				return productID;
		}
		return null;
	}

	public synchronized ULJDefiner getDefiner(ULJDictionaryDataSource dataSource, String language) {
		if (dataSource == null)
			return null;
		// The key holds only the data source, so one definer serves every language argument. A
		// language data source passed to the factory is null when that language has no .ull file.
		String key = "definer:" + dataSource.getULDictionaryDataSourcePointer();
		ULJDefiner definer = (ULJDefiner) engineObjects.get(key);
		if (definer == null) {
			definer = ULJFactory.getSharedFactory().getDefiner(dataSource,
					languageDataSources.get(dataSource.getFirstLanguage()),
					languageDataSources.get(dataSource.getSecondLanguage()));
			engineObjects.put(key, definer);
		}
		return definer;
	}

	/**
	 * Null when the data source is null or the language has no data.
	 */
	public synchronized ULJStemmer getStemmer(ULJDictionaryDataSource dataSource, String language) {
		ULJLanguageDataSource languageDataSource = languageDataSources.get(language);
		if (dataSource == null || languageDataSource == null)
			return null;
		// Keyed by data source and language, so one dictionary can cache a stemmer for each of its
		// languages; initialize empties this cache.
		String key = "stemmer:" + dataSource.getULDictionaryDataSourcePointer() + ":" + language;
		ULJStemmer stemmer = (ULJStemmer) engineObjects.get(key);
		if (stemmer == null) {
			stemmer = ULJFactory.getSharedFactory().getStemmer(languageDataSource, dataSource);
			engineObjects.put(key, stemmer);
		}
		return stemmer;
	}

	/**
	 * Null when the data source is null or the language has no data.
	 */
	public synchronized ULJConjugator getConjugator(ULJDictionaryDataSource dataSource, String language) {
		ULJLanguageDataSource languageDataSource = languageDataSources.get(language);
		if (dataSource == null || languageDataSource == null)
			return null;
		// Cached the same way as the stemmer, but under its own prefix so the two kinds of key
		// never clash.
		String key = "conjugator:" + dataSource.getULDictionaryDataSourcePointer() + ":" + language;
		ULJConjugator conjugator = (ULJConjugator) engineObjects.get(key);
		if (conjugator == null) {
			conjugator = ULJFactory.getSharedFactory().getConjugator(languageDataSource, dataSource);
			engineObjects.put(key, conjugator);
		}
		return conjugator;
	}

	public synchronized boolean hasCollinsRobert() {
		for (ULJDictionaryDataSource dataSource : dataSources.values()) {
			if (dataSource.getForestType().equals("collinsrobert"))
				return true;
		}
		return false;
	}

	public ArrayList<String> getOwnedProductIDs() {
		// Mode 0 is MODE_PRIVATE. The stored set is copied and sorted, so callers get a stable
		// order and can change the list freely.
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
		ArrayList<String> owned = new ArrayList<String>(settings.getStringSet(OWNED_PRODUCTS_KEY, new HashSet<String>()));
		Collections.sort(owned);
		return owned;
	}

	public void addOwnedProductID(String productID) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
		// The set that SharedPreferences returns must not be modified, so a copy is changed and
		// stored. Adding an id that is already there leaves the set as it was, and apply writes it
		// in the background.
		Set<String> owned = new HashSet<String>(settings.getStringSet(OWNED_PRODUCTS_KEY, new HashSet<String>()));
		owned.add(productID);
		settings.edit().putStringSet(OWNED_PRODUCTS_KEY, owned).apply();
	}

	public ArrayList<String> getAvailableProductIDs() {
		// A copy, so callers can't change the catalog.
		return new ArrayList<String>(productIDs);
	}

	/**
	 * Sent with every request to the app's servers.
	 */
	public HashMap<String, String> getRequestHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Application", context.getPackageName());
		try {
			// When the package lookup fails, the version header is left out and the application
			// header is still sent.
			headers.put("X-Application-Version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(ULDictionaryActivity.LOG_TAG, "Couldn't read the version", e);
		}
		return headers;
	}

	public String getRedeemCodeCheckerURLTemplate() {
		return context.getString(R.string.redeem_code_checker_url_template);
	}
}
