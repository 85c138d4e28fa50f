/*
 * Turns the names of Collins entry attributes into arrays of Android text styling objects: colour,
 * relative size, typeface style, font family, underline, superscript, subscript and paragraph
 * indent. The base renderer is asked first, and the name chain here runs only when it gives null,
 * so a base mapping always beats a same-named branch below. The three colour getters override base
 * methods with this class's fixed constants, which the span arrays also reuse. Names that match no
 * branch come back as null, as do the paragraph names set to null.
 */
package com.obbelor.android.ulapi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

/**
 *  Renderer that maps the attributes of Collins entries to text spans.
 *  Attributes without styling here yield null.
 */
public class ULJRendererCollins extends ULJRenderer {

	/**
	 * Color.rgb packs an opaque ARGB int, so (0, 79, 176) gives 0xFF004FB0; besides headwords it
	 * colours preview headwords, numbers, subentries and the blue variants.
	 */
	public static final int HEADWORD_COLOR = Color.rgb(0, 79, 176);
	/**
	 * Same value as STANDARD_COLOR, 0xFF333333; the getter and preview definitions use it.
	 */
	public static final int DEFINITION_COLOR = Color.rgb(51, 51, 51);//0x333333; 
	/**
	 * Grey 0xFF787878, equal to LIGHT_COLOR; used for parts of speech and small caps.
	 */
	public static final int POSP_COLOR = Color.rgb(120, 120, 120);
	/**
	 * Body colour for standard text, phrases and most metadata styles.
	 */
	public static final int STANDARD_COLOR = Color.rgb(51, 51, 51);//0x333333; 
	/**
	 * Grey for secondary text such as pronunciation, light metadata and the gray variants.
	 */
	public static final int LIGHT_COLOR = Color.rgb(120, 120, 120);
	/**
	 * Hands the base renderer this class's headword colour; the other two getters follow the same
	 * pattern.
	 */
	@Override
	public int getHeadwordColor() {
		return HEADWORD_COLOR;
	}

	@Override
	public int getDefinitionColor() {
		return DEFINITION_COLOR;
	}

	@Override
	public int getPOSPColor() {
		return POSP_COLOR;
	}
	
	/**
	 * Returns the style objects for one attribute, or null when it gets none. Some branches assign
	 * spans and fall through to the final return, while others return at once; both give the same
	 * result. Sizes are relative: 1.36f turns 20px text into 27.2px, and 0.73f turns it into
	 * 14.6px.
	 */
	protected Object[] getSpansForAttribute(ULJRendererAttribute attribute) {
		// Any non-null base array is returned unchanged, and then no name here is checked.
		Object [] spans = super.getSpansForAttribute(attribute);
		if (spans == null) {
			// Names are compared exactly and case-sensitively, so "Headword" matches nothing, and
			// a null name throws NullPointerException here. The headword array opens with the
			// plain string "headword" before its spans, so the result is not always spans alone.
			// The "register" branch returns an empty array, which is a different result from null.
			if (attribute.getName().equals("headword"))
				spans = (new Object[] {
					"headword",
					new ForegroundColorSpan(HEADWORD_COLOR),
					new RelativeSizeSpan(1.36f)
				});
			else if (attribute.getName().equals("posp"))
				spans = (new Object[] { 
					new ForegroundColorSpan(POSP_COLOR),
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("small_caps"))
				spans = (new Object[] { 
					new ForegroundColorSpan(POSP_COLOR),
					new RelativeSizeSpan(0.73f)
				});
			
			else if (attribute.getName().equals("preview_headword"))
				spans = (new Object[] {
					new ForegroundColorSpan(HEADWORD_COLOR)
				});
			else if (attribute.getName().equals("preview_headword_paragraph") || attribute.getName().equals("headword_paragraph"))
				spans = null;
			else if (attribute.getName().equals("preview_definition_paragraph"))
				return (new Object[] {
					new LeadingMarginSpan.Standard(20)
				});
			else if (attribute.getName().equals("collins_entry_paragraph"))
				return null;
			else if (attribute.getName().equals("preview_definition"))
				return (new Object[] {
					new ForegroundColorSpan(DEFINITION_COLOR),
					new StyleSpan(Typeface.NORMAL),
					new RelativeSizeSpan(0.82f)
				});
			else if (attribute.getName().equals("preview_definition_posp"))
				return (new Object[] {
					new ForegroundColorSpan(POSP_COLOR),
					new StyleSpan(Typeface.ITALIC),
					new RelativeSizeSpan(0.82f)
				});
			else if (attribute.getName().equals("standard"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR)
				});
			else if (attribute.getName().equals("phrase"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR),
					new StyleSpan(Typeface.BOLD),
					new RelativeSizeSpan(0.91f)
				});
			else if (attribute.getName().equals("phrase_translation"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR),
					new RelativeSizeSpan(0.91f)
				});
			else if (attribute.getName().equals("small"))
				return (new Object[] {
					new RelativeSizeSpan(0.91f)
				});
			else if (attribute.getName().equals("tiny"))
				return (new Object[] {
					new RelativeSizeSpan(0.4f)
				});
			else if (attribute.getName().equals("italic"))
				return (new Object[] {
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("italic_gray"))
				return (new Object[] {
					new StyleSpan(Typeface.ITALIC),
					new ForegroundColorSpan(LIGHT_COLOR)
						
				});
			else if (attribute.getName().equals("italic_blue"))
				return (new Object[] {
					new StyleSpan(Typeface.ITALIC),
					new ForegroundColorSpan(HEADWORD_COLOR)
				});
			else if (attribute.getName().equals("bold"))
				return (new Object[] {
					new StyleSpan(Typeface.BOLD)
				});
			else if (attribute.getName().equals("bold_italic"))
				return (new Object[] {
					new StyleSpan(Typeface.BOLD),
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("bold_blue"))
				return (new Object[] {
					new StyleSpan(Typeface.BOLD),
					new ForegroundColorSpan(HEADWORD_COLOR)
				});
			else if (attribute.getName().equals("underline"))
				return (new Object[] {
					new UnderlineSpan()
				});
			else if (attribute.getName().equals("blue"))
				return (new Object[] {
					new ForegroundColorSpan(HEADWORD_COLOR)
				});
			else if (attribute.getName().equals("light"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_COLOR)
				});
			else if (attribute.getName().equals("bold_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR),
					new StyleSpan(Typeface.BOLD)
				});
			else if (attribute.getName().equals("italic_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR),
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("light_italic_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_COLOR),
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("small_caps_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR),
					new RelativeSizeSpan(0.73f)
				});
			else if (attribute.getName().equals("light_small_caps_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_COLOR),
					new RelativeSizeSpan(0.73f)
				});
			else if (attribute.getName().equals("metadata"))
				return (new Object[] {
					new ForegroundColorSpan(STANDARD_COLOR),
				});
			else if (attribute.getName().equals("pronunciation"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_COLOR),
					new TypefaceSpan("sans-serif-condensed")
				});
			else if (attribute.getName().equals("pronunciation_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_COLOR),
					new TypefaceSpan("sans-serif-condensed"),
					new RelativeSizeSpan(0.82f)
				});
			else if (attribute.getName().equals("number"))
				return (new Object[] {
					new ForegroundColorSpan(HEADWORD_COLOR),
					new StyleSpan(Typeface.BOLD)
				});
			else if (attribute.getName().equals("sup"))
				return (new Object[] { 
					new SuperscriptSpan() 
				});
			else if (attribute.getName().equals("sub"))
				return (new Object[] { 
					new SubscriptSpan()
				});
			else if (attribute.getName().equals("register"))
				return (new Object[] {
				});
			else if (attribute.getName().equals("unicode_shape"))
				return (new Object[] { 
					new RelativeSizeSpan(0.73f)
				});
			else if (attribute.getName().equals("small_caps"))
				return (new Object[] {
					new RelativeSizeSpan(0.73f)
				});
			else if (attribute.getName().equals("small_caps_gray"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_COLOR),
					new RelativeSizeSpan(0.73f)
				});
			else if (attribute.getName().equals("small_unicode_shape"))
				return (new Object[] { 
					new RelativeSizeSpan(0.55f)
				});
			else if (attribute.getName().equals("blue_unicode_shape"))
				return (new Object[] { 
					new ForegroundColorSpan(HEADWORD_COLOR),
					new RelativeSizeSpan(0.73f)
				});
			else if (attribute.getName().equals("cxml_subentry"))
				return (new Object[] { 
					new ForegroundColorSpan(HEADWORD_COLOR),
					new StyleSpan(Typeface.BOLD)
				});
		}
		// Reached with the base result, with an assigned array, or with null when no name matched
		// or a branch set null.
		return spans;
	}
};
