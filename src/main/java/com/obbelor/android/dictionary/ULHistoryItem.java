/*
 * Holds one history entry: search language, translation language and search text. It can be
 * serialized two ways. encode and decode use a four-string list tagged with the class name. The
 * Parcelable methods carry it in Intent extras, as ULHistoryActivity expects. Both forms write and
 * read the fields in the same order.
 */
package com.obbelor.android.dictionary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ULHistoryItem implements Parcelable {
	private String searchLanguage;
	private String translationLanguage;
	private String searchText;

	public ULHistoryItem() {
		searchLanguage = "";
		translationLanguage = "";
		searchText = "";
	}

	public ULHistoryItem(String _searchLanguage, String _translationLanguage, String _searchText) {
		searchLanguage = _searchLanguage;
		translationLanguage = _translationLanguage;
		searchText = _searchText;
	}

	public String getSearchLanguage() {
		return searchLanguage;
	}

	public void setSearchLanguage(String _searchLanguage) {
		searchLanguage = _searchLanguage;
	}

	public String getTranslationLanguage() {
		return translationLanguage;
	}

	public void setTranslationLanguage(String _translationLanguage) {
		translationLanguage = _translationLanguage;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String _searchText) {
		searchText = _searchText;
	}

	/**
	 * The class name comes first as a type tag, for example [class name, "en", "de", "house"],
	 * which decode checks before it trusts the rest.
	 */
	public ArrayList<String> encode() {
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(ULHistoryItem.class.getName());
		arrayList.add(searchLanguage);
		arrayList.add(translationLanguage);
		arrayList.add(searchText);

		return arrayList;
	}

	/**
	 * Returns null unless the list has exactly four elements and the first matches the tag. A null
	 * first element makes the tag check throw.
	 */
	public static ULHistoryItem decode(ArrayList<String> arrayList) {
		ULHistoryItem historyItem = null;

		if ((arrayList != null) && (arrayList.size() == 4) && (arrayList.get(0).equals(ULHistoryItem.class.getName()))) {
			historyItem = new ULHistoryItem(arrayList.get(1), arrayList.get(2), arrayList.get(3));
		}

		return historyItem;
	}

	/**
	 * Two items are equal when all three strings match. This item's fields must be non-null, while
	 * a null field on the other item simply compares unequal.
	 */
	public boolean equals(Object otherObject) {
		boolean isEqual = false;

		if ((otherObject != null) && (otherObject instanceof ULHistoryItem)) {
			ULHistoryItem otherItem = (ULHistoryItem) otherObject;

			if ((searchLanguage.equals(otherItem.searchLanguage)) && (translationLanguage.equals(otherItem.translationLanguage)) && (searchText.equals(otherItem.searchText))) {
				isEqual = true;
			}
		}

		return isEqual;
	}

	/* ************************************************
	 * PARCELABLE DELEGATION
	 ************************************************ */

	public static final Parcelable.Creator<ULHistoryItem> CREATOR = new Parcelable.Creator<ULHistoryItem>() {
		public ULHistoryItem createFromParcel(Parcel in) {
			return new ULHistoryItem(in);
		}

		public ULHistoryItem[] newArray(int size) {
			return new ULHistoryItem[size];
		}
	};
	
	/**
	 * The read order must match the write order in writeToParcel, because Parcel fields are
	 * positional.
	 */
	public ULHistoryItem(Parcel in) {
		searchLanguage = in.readString();
		translationLanguage = in.readString();
		searchText = in.readString();
	}

	@Override
	public int describeContents() {
		// There are no file descriptors among the fields, so no special content flags are
		// reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(searchLanguage);
		out.writeString(translationLanguage);
		out.writeString(searchText);
	}
}
