/*
 * Wraps a list of strings as one history entry and reads the search text, search language,
 * translation language and forest type from positions 1 to 4, with a missing position read as an
 * empty string. encode returns the same list that was passed in, and decode wraps a list again,
 * returning null only for a null list.
 */
package com.obbelor.android.dictionary;

import java.util.ArrayList;

public class ULBackForwardItem {

	private ArrayList<String> encodedItem;

	public ULBackForwardItem(ArrayList<String> encodedForm) {
		encodedItem = encodedForm;
	}

	public String getSearchText() {
		return encodedItem.size() >= 2 ? encodedItem.get(1) : "";
	}

	public String getSearchLanguage() {
		return encodedItem.size() >= 3 ? encodedItem.get(2) : "";
	}

	public String getTranslationLanguage() {
		return encodedItem.size() >= 4 ? encodedItem.get(3) : "";
	}

	public String getForestType() {
		return encodedItem.size() >= 5 ? encodedItem.get(4) : "";
	}

	/**
	 * Compares all four fields, and unlike isSubsearchOf it requires the search texts to be equal.
	 */
	public boolean equals(ULBackForwardItem item) {
		return (getSearchLanguage().equals(item.getSearchLanguage())
				&& getTranslationLanguage().equals(item.getTranslationLanguage())
				&& getForestType().equals(item.getForestType()) && getSearchText().equals(
						item.getSearchText()));
	}

	/**
	 * True when the other fields match and this search text begins with the other's, for example
	 * "house" against "hou"; an empty search text in the other entry matches any text.
	 */
	public boolean isSubsearchOf(ULBackForwardItem item) {
		return (getSearchLanguage().equals(item.getSearchLanguage())
				&& getTranslationLanguage().equals(item.getTranslationLanguage())
				&& getForestType().equals(item.getForestType()) && getSearchText().startsWith(
						item.getSearchText()));
	}

	public ArrayList<String> encode() {
		return encodedItem;
	}

	public static ULBackForwardItem decode(ArrayList<String> strings) {
		return strings != null ? new ULBackForwardItem(strings) : null;
	}

}
