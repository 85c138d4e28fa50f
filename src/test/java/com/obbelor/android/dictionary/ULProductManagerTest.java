/*
 * Checks how ULProductManager picks a data source once initialize has read the installed products.
 * It runs first with the bundled ones only, then again after a Spanish-English file is copied into
 * the app's files directory.
 */
package com.obbelor.android.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obbelor.android.ulapi.ULJDictionaryDataSource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the dictionary choice rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ULProductManagerTest {

	/**
	 * Asks the shared manager for its best data source and maps that back to a product ID.
	 */
	private static String best(String searchLanguage, String translationLanguage, String forestType, boolean isThesaurus) {
		ULProductManager manager = ULProductManager.getSharedInstance();
		ULJDictionaryDataSource dataSource = manager.findBestMatchingDataSource(searchLanguage, translationLanguage, forestType, isThesaurus);
		return manager.getProductIDFromDataSource(dataSource);
	}

	@Test
	public void theBestMatchWeighsThePairThenTheForestThenTheKind() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ULProductManager manager = ULProductManager.getSharedInstance();
		manager.initialize(context);
		// Empty criteria give engfra or engthes by kind; fra and eng give engfra even when a
		// thesaurus is asked for; spa with eng, not yet installed, gives engthes.
		assertEquals("engfra", best("", "", "", false));
		assertEquals("engthes", best("", "", "", true));
		assertEquals("engfra", best("fra", "eng", "standard", true));
		assertEquals("engthes", best("spa", "eng", "standard", false));
		assertNull(manager.getProductIDForLanguages("spa", "eng"));

		// With spaeng.uld installed, the reversed pair eng and spa finds it, and three titles are
		// listed.
		Files.copy(new File("stubs/products/spaeng.uld").toPath(), new File(context.getFilesDir(), "spaeng.uld").toPath());
		manager.initialize(context);
		assertEquals("spaeng", best("eng", "spa", "standard", false));
		assertEquals("spaeng", manager.getProductIDForLanguages("eng", "spa"));
		assertEquals(3, manager.getDictionaryTitles().size());
	}

	@Test
	public void languageNamesBecomeCodes() {
		// Names match regardless of case, and a three-letter code comes back unchanged.
		assertEquals("fra", ULProductManager.getISO3ForLanguage("French"));
		assertEquals("spa", ULProductManager.getISO3ForLanguage("spanish"));
		assertEquals("eng", ULProductManager.getISO3ForLanguage("eng"));
	}
}
