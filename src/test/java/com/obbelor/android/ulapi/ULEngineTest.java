package com.obbelor.android.ulapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native engine stand-in on the bundled English-French data, through the Java wrappers.
 */
@RunWith(RobolectricTestRunner.class)
public class ULEngineTest {
	private ULJFactory factory;
	private ULJDictionaryDataSource engfra;
	private ULJLanguageDataSource eng, fra;
	private ULJDefiner definer;

	@Before
	public void loadData() {
		factory = new ULJFactory();
		engfra = factory.addDictionaryDataSource("src/main/assets/engfra.uld");
		eng = factory.addLanguageDataSource("src/main/assets/eng.ull");
		fra = factory.addLanguageDataSource("src/main/assets/fra.ull");
		definer = factory.getDefiner(engfra, eng, fra);
	}

	@Test
	public void dataSourcesDescribeTheirFiles() {
		assertEquals("com.obbelor.android.dds.eng.fra.collinsrobert", engfra.getUniqueProductID());
		assertEquals("src/main/assets/engfra.uld", engfra.getDataSourceIdentifier());
		assertEquals("fra", fra.getLanguage());
		assertNull(factory.addDictionaryDataSource("src/main/assets/missing.uld"));
	}

	@Test
	public void findAndBrowseBothWays() {
		ULJDictionaryIterator house = definer.find("House", "eng");
		assertEquals("house", house.getText());
		assertEquals("fra", house.getTranslationLanguage());
		house.increment();
		assertEquals("letter", house.getText());
		house.decrement();
		house.decrement();
		assertEquals("hose", house.getText());

		ULJDictionaryIterator first = definer.find("", "fra");
		assertEquals("ami", first.getText());
		assertFalse(first.canDecrement());
		ULJDictionaryIterator last = definer.find("zzz", "fra");
		assertEquals("voiture", last.getText());
		assertFalse(last.canIncrement());
		assertTrue(last.canDecrement());
		assertEquals("élève", definer.find("eleve", "fra").getText());
	}

	@Test
	public void homographsSurviveEncoding() {
		ULJDictionaryIterator bank = definer.find("bank", "eng");
		ULJDictionaryIterator second = new ULJDictionaryIterator(bank);
		second.increment();
		assertEquals(0, bank.getIndexRank());
		assertEquals(1, second.getIndexRank());
		assertFalse(bank.equals(second));

		ULJDictionaryIterator decoded = ULJDictionaryIterator.decode(second.encode(), definer);
		assertTrue(decoded.equals(second));

		ULJDictionaryIterator livre = definer.find("livre", "fra");
		livre.increment();
		ArrayList<String> encoded = livre.getPartOfSpeech().encode();
		ULJPartOfSpeech pos = ULJPartOfSpeech.decode(encoded);
		assertEquals("noun", pos.getPartOfSpeechCategory());
		assertEquals("feminine", pos.getFeatureValue("gender"));
		assertEquals(encoded, pos.encode());
	}

	@Test
	public void stemsOfInflectedForms() {
		ArrayList<ULJDerivation> houses = factory.getStemmer(eng, engfra).getStems("houses");
		assertEquals(1, houses.size());
		assertEquals("house", houses.get(0).getRoot());
		assertEquals("plural", houses.get(0).getFeatureValue("number"));
		assertEquals("house", houses.get(0).getRootDictionaryIterator().getText());

		ArrayList<ULJDerivation> mangeons = factory.getStemmer("fra", "eng").getStems("mangeons");
		assertEquals(1, mangeons.size());
		assertEquals("manger", mangeons.get(0).getRoot());
		assertEquals("présent", mangeons.get(0).getFeatureValue("tense"));
		assertEquals("4", mangeons.get(0).getFeatureValue("person"));

		assertTrue(factory.getStemmer(eng, engfra).getStems("hosue").isEmpty());
	}

	@Test
	public void fullConjugationOfAReflexiveVerb() {
		ULJConjugator conjugator = factory.getConjugator(fra, engfra);
		ULJDictionaryIterator laver = definer.find("laver", "fra");
		assertNull(conjugator.getVerb(definer.find("maison", "fra")));
		assertEquals("laver", conjugator.getVerb(laver).getRoot());
		ULJDerivation reflexive = conjugator.getReflexiveVerb(laver);
		assertEquals("se laver", reflexive.getRoot());

		ULJFullConjugation full = conjugator.getFullConjugation(reflexive, factory.getConjugator(eng, engfra));
		assertEquals("se laver", full.infinitive);
		assertEquals("wash", full.translationText);
		assertEquals("présent", full.tenseSections.get(0).tenseName);
		ULJFullConjugation.ULJConjugation nous = full.tenseSections.get(0).conjugations.get(3);
		assertEquals("nous", nous.pronouns);
		assertEquals("nous lavons", nous.verbForms);
		assertEquals("we", nous.translationPronouns);
		assertEquals("wash", nous.translationVerbForms);
		assertEquals("he/she washes", full.tenseSections.get(0).conjugations.get(2).translationPronouns
			+ " " + full.tenseSections.get(0).conjugations.get(2).translationVerbForms);
	}

	@Test
	public void approximateMatchesOfAMisspelling() {
		ArrayList<String> matches = definer.getApproximateMatches("hosue", "eng");
		assertTrue(matches.contains("house"));
		assertTrue(matches.size() <= 5);
		assertEquals("hose", matches.get(0));
	}

	@Test
	public void collatorFoldsCaseAndDiacriticsOnRequest() {
		ULJCollator collator = ULJCollator.create("fra");
		assertEquals(0, collator.compare("Élève", "eleve", false, false));
		assertNotEquals(0, collator.compare("Élève", "eleve", true, false));
		assertNotEquals(0, collator.compare("élève", "eleve", false, true));
		assertTrue(collator.compare("chat", "chien", true, true) < 0);
	}

	@Test
	public void numbersInTwoLanguages() {
		assertEquals("forty-two", ULJNumberTranslator.translateNumber("eng", "42"));
		assertEquals("quarante-deux", ULJNumberTranslator.translateNumber("fra", "42"));
		assertEquals("four hundred twenty-one", ULJNumberTranslator.translateNumber("eng", "421"));
		assertEquals("", ULJNumberTranslator.translateNumber("eng", "4a"));
	}

	@Test
	public void renderMarksHeadwordLookupsAndBox() {
		ULJRenderer renderer = ULJRenderer.create("eng", "fra", engfra.getForestType());
		SpannableString text = renderer.render(definer.find("house", "eng"), null);
		String plain = text.toString();

		String[] markers = text.getSpans(0, text.length(), String.class);
		assertEquals(1, markers.length);
		assertEquals("headword", markers[0]);
		assertEquals("house", cut(text, markers[0]));

		List<String> reverse = new ArrayList<String>();
		List<String> forward = new ArrayList<String>();
		// Each clickable span's word is the text its attribute's offsets cut out.
		for (ULJRenderer.ULClickableSpan span : text.getSpans(0, text.length(), ULJRenderer.ULClickableSpan.class))
			(span.searchLanguage.equals("fra") ? reverse : forward).add(span.word);
		assertTrue(reverse.contains("maison"));
		assertTrue(reverse.contains("domicile"));
		assertEquals(List.of("home"), forward);

		ULBoxSpan[] boxes = text.getSpans(0, text.length(), ULBoxSpan.class);
		assertEquals(1, boxes.length);
		assertEquals("see also home", cut(text, boxes[0]));
		assertFalse(plain.contains("["));
		assertNotNull(renderer.renderPreviewDefinitions(definer.find("maison", "fra")));
	}

	private static String cut(SpannableString text, Object span) {
		return text.toString().substring(text.getSpanStart(span), text.getSpanEnd(span));
	}
}
