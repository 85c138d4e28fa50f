/*
 * Declares what a dictionary screen provides: navigating to a word or iterator, handling word
 * taps, and supplying its languages, forest type, definer, search text and conjugators.
 */
package com.obbelor.android.ulapi;

public interface ULDictionaryNavigator {
	public void navigateToWord(String word);
	public void navigateToIterator(ULJDictionaryIterator dictionaryIterator);
	public void onWordClick(String word, String searchLanguage, String translationLanguage);
	public String getSearchLanguage();
	public String getTranslationLanguage();
	public String getForestType();
	public ULJDefiner getDefiner();
	public String getSearchText();
	public ULJConjugator getConjugator(String language);
}
