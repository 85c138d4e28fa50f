package com.obbelor.android.dictionary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * Colours and styled texts shared by several screens.
 */
public class ULTheme {
	/**
	 * The light grey the renderers use for secondary text.
	 */
	public static final int LIGHT_TEXT_COLOR = Color.rgb(120, 120, 120);

	/**
	 * For example "English → French", from the language names kept as string resources named by
	 * ISO 639-3 code; a language without one shows its code.
	 */
	public static SpannableString getLanguageDirectionText(Context context, String fromLanguage, String toLanguage) {
		SpannableString text = new SpannableString(String.format("%s \u2192 %s",
				getLanguageName(context, fromLanguage), getLanguageName(context, toLanguage)));
		text.setSpan(new ForegroundColorSpan(LIGHT_TEXT_COLOR), 0, text.length(), 0);
		return text;
	}

	private static String getLanguageName(Context context, String language) {
		int languageID = context.getResources().getIdentifier(language, "string", context.getPackageName());
		return languageID != 0 ? context.getString(languageID) : language;
	}
}
