/*
 * Turns native rendering of dictionary entries and derivations into Android SpannableStrings. Each
 * render method passes a native handle and an empty attribute list to a native call; the call
 * returns plain text and fills the list with named ranges, and the Java side then attaches spans
 * over those ranges. create picks a concrete subclass from the dictionary type. Subclasses supply
 * colors and, by overriding getSpansForAttribute, the styling spans. render also turns lookup
 * ranges into clickable spans that report the clicked word to a ULDictionaryNavigator.
 */
package com.obbelor.android.ulapi;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;

public abstract class ULJRenderer
{
	private static native String jniULRendererRenderPreviewHeadword (long dictionaryIteratorPointer, ArrayList attributeList);
	private static native String jniULRendererRenderPreviewDefinitions(long dictionaryIteratorPointer, ArrayList attributeList);
	private static native String jniULRendererRenderDissectionHeadword(long derivationPointer, ArrayList attributeList);
	private static native String jniULRendererRenderVerbPreview(long derivationPointer, ArrayList attributeList);
	private static native String jniULRendererRender(long dictionaryIteratorPointer, ArrayList attributeList);

	/**
	 * Holds the word under the span and the language pair to look it up in; a click forwards these
	 * to the navigator, or does nothing if none was given.
	 */
	public static class ULClickableSpan extends ClickableSpan
	{
		final ULDictionaryNavigator dictionaryNavigator;
		final String word;
		final String searchLanguage;
		final String targetLanguage;

		public ULClickableSpan(ULDictionaryNavigator dictionaryNavigator, String word, String searchLanguage, String targetLanguage)
		{
			super();
			this.dictionaryNavigator = dictionaryNavigator;
			this.word = word;
			this.searchLanguage = searchLanguage;
			this.targetLanguage = targetLanguage;
		}

		@Override
		public void onClick(View widget)
		{
			if (this.dictionaryNavigator != null)
				this.dictionaryNavigator.onWordClick(word, searchLanguage, targetLanguage);
		}
		
		/**
		 * Overriding without calling super leaves the paint untouched, so the clickable text keeps
		 * the surrounding style instead of ClickableSpan's default underline and link color.
		 */
		public void updateDrawState(TextPaint ds)
		{
			// suppress underline
		}

	}

	/**
	 * A null type or any string other than the three listed falls back to ULJRendererStandard; the
	 * three listed strings all map to ULJRendererCollins.
	 */
	public static ULJRenderer create(String firstLanguage, String secondLanguage, String dictionaryType)
	{
		if (dictionaryType == null)
			return new ULJRendererStandard();
		if (dictionaryType.equals("collinsrobert"))
			return new ULJRendererCollins();
		else if (dictionaryType.equals("cxml"))
			return new ULJRendererCollins();
		else if (dictionaryType.equals("collinstagged"))
			return new ULJRendererCollins();
		else
			return new ULJRendererStandard();
	}
	
	/**
	 * Hook for subclasses; the base returns null, meaning the attribute adds no spans.
	 */
	protected Object[] getSpansForAttribute(ULJRendererAttribute attribute)
	{
		return null;
	}
	
	public abstract int getHeadwordColor();
	public abstract int getDefinitionColor();
	public abstract int getPOSPColor();

	/**
	 * Every span returned for an attribute covers that attribute's start-to-end range, with flags
	 * 0 passed to setSpan.
	 */
	private SpannableString makeSpannableString(String renderedText, ArrayList<ULJRendererAttribute> attributeList)
	{
		SpannableString styledText = new SpannableString(renderedText);
		for (ULJRendererAttribute attribute : attributeList) {
			Object[] spans = this.getSpansForAttribute(attribute);
			if (spans != null)
				for (Object span : spans)
					styledText.setSpan(span, attribute.getStartIndex(), attribute.getEndIndex(), 0);
		}
		return styledText;
	}

	/**
	 * Returns null when the iterator's handle is 0; otherwise the native call fills attributeList
	 * in place, so a fresh mutable list is passed each time.
	 */
	public SpannableString renderPreviewHeadword(ULJDictionaryIterator dictionaryIterator)
	{
		long ulDictionaryIteratorPointer = dictionaryIterator.getULDictionaryIteratorPointer();
		if (ulDictionaryIteratorPointer != 0) {
			ArrayList<ULJRendererAttribute> attributeList = new ArrayList<ULJRendererAttribute>();
			String renderedText = ULJRenderer.jniULRendererRenderPreviewHeadword(ulDictionaryIteratorPointer, attributeList);
			return this.makeSpannableString(renderedText, attributeList);
		} else
			return null;
	}

	public SpannableString renderPreviewDefinitions(ULJDictionaryIterator dictionaryIterator)
	{
		long ulDictionaryIteratorPointer = dictionaryIterator.getULDictionaryIteratorPointer();
		if (ulDictionaryIteratorPointer != 0) {
			ArrayList<ULJRendererAttribute> attributeList = new ArrayList<ULJRendererAttribute>();
			String renderedText = ULJRenderer.jniULRendererRenderPreviewDefinitions(ulDictionaryIteratorPointer, attributeList);
			return this.makeSpannableString(renderedText, attributeList);
		} else
			return null;
	}

	public SpannableString renderDissectionHeadword(ULJDerivation derivation)
	{
		long ulDerivationPointer = derivation.getULDerivationPointer();
		if (ulDerivationPointer != 0) {
			ArrayList<ULJRendererAttribute> attributeList = new ArrayList<ULJRendererAttribute>();
			String renderedText = ULJRenderer.jniULRendererRenderDissectionHeadword(ulDerivationPointer, attributeList);
			return this.makeSpannableString(renderedText, attributeList);
		} else
			return null;
	}

	public SpannableString renderVerbPreview(ULJDerivation derivation)
	{
		long ulDerivationPointer = derivation.getULDerivationPointer();
		if (ulDerivationPointer != 0) {
			ArrayList<ULJRendererAttribute> attributeList = new ArrayList<ULJRendererAttribute>();
			String renderedText = ULJRenderer.jniULRendererRenderVerbPreview(ulDerivationPointer, attributeList);
			return this.makeSpannableString(renderedText, attributeList);
		} else
			return null;
	}
	
	/**
	 * Like the preview methods, but lookup ranges become ULClickableSpans bound to
	 * dictionaryNavigator, and "box" ranges get a box span; other attributes go through
	 * getSpansForAttribute.
	 */
	public SpannableString render(ULJDictionaryIterator dictionaryIterator, ULDictionaryNavigator dictionaryNavigator)
	{
		long ulDictionaryIteratorPointer = dictionaryIterator.getULDictionaryIteratorPointer();
		if (ulDictionaryIteratorPointer != 0) {
			ArrayList<ULJRendererAttribute> attributeList = new ArrayList<ULJRendererAttribute>();
			String renderedText = ULJRenderer.jniULRendererRender(ulDictionaryIteratorPointer, attributeList);
			SpannableString styledText = new SpannableString(renderedText);
			String searchLanguage = dictionaryIterator.getSearchLanguage();
			String translationLanguage = dictionaryIterator.getTranslationLanguage();
			
			// Counts spans attached across all attribute kinds; once it reaches 2000, the
			// remaining ranges are left unstyled.
			int nSpans = 0;
			try {
				for (ULJRendererAttribute attribute : attributeList) {
					// The clicked word is the rendered text under the range, looked up from the
					// search language into the translation language.
					if (attribute.getName().equals("forward_lookup")) {
						String word = renderedText.substring(attribute.getStartIndex(), attribute.getEndIndex());
						ULClickableSpan span = new ULClickableSpan(dictionaryNavigator, word, searchLanguage, translationLanguage);
						if (nSpans < 2000) {
							styledText.setSpan(span, attribute.getStartIndex(), attribute.getEndIndex(), 0);
							nSpans++;
						}
					} else if (attribute.getName().equals("reverse_lookup")) {
						String word = renderedText.substring(attribute.getStartIndex(), attribute.getEndIndex());
						// Same as forward_lookup but with the languages swapped, so the word is
						// looked up from the translation language back into the search language.
						ULClickableSpan span = new ULClickableSpan(dictionaryNavigator, word, translationLanguage, searchLanguage);
						if (nSpans < 2000) {
							styledText.setSpan(span, attribute.getStartIndex(), attribute.getEndIndex(), 0);
							nSpans++;
						}
					} else if (attribute.getName().equals("box")) {
						if (nSpans < 2000) {
							styledText.setSpan(new ULBoxSpan("box"), attribute.getStartIndex(), attribute.getEndIndex(), 0);
							nSpans++;
						}
					} else {
						// Each span returned by the subclass hook counts separately toward the
						// 2000 cap.
						Object[] spans = this.getSpansForAttribute(attribute);
						if (spans != null) {
							for (Object span : spans)
								if (nSpans < 2000) {
									styledText.setSpan(span, attribute.getStartIndex(), attribute.getEndIndex(), 0);
									nSpans++;
								}
						}
					}
				}				
			} catch (java.lang.Exception exc) {
				// Any exception, such as substring getting a range outside the text, ends the loop
				// early; spans already attached stay and the styled text is still returned.
				System.out.println(exc);
			}
			return styledText;
		} else
			return null;
	}
}
