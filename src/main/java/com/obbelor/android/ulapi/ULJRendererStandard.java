/*
 * Turns the names of standard entry attributes into arrays of Android text styling objects. The
 * base renderer is consulted first, and a name is styled here only when the base gives null.
 * Paragraph-level names get a 20-pixel leading margin, and inline names get colour, italic or
 * bold, and relative sizes. Headword paragraphs, preview headword paragraphs and plain definitions
 * get no style. The colour getters hand the base class this renderer's fixed constants.
 */
package com.obbelor.android.ulapi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/**
 *  Renderer that maps the attributes of standard entries to text spans.
 *  Attributes without styling here yield null.
 */
public class ULJRendererStandard extends ULJRenderer {

	/**
	 * Dark red 0xFF851605 built from hex components; this is the one palette colour that differs
	 * from the Collins renderer.
	 */
	public static final int HEADWORD_COLOR = Color.rgb(0x85, 0x16, 0x05);
	/**
	 * Also colours examples and their translations, not just preview definitions.
	 */
	public static final int DEFINITION_COLOR = Color.rgb(51, 51, 51);//0x333333; 
	public static final int POSP_COLOR = Color.rgb(120, 120, 120);
	/**
	 * Equal to DEFINITION_COLOR; only the "metadata" name uses it.
	 */
	public static final int METADATA_COLOR = Color.rgb(51, 51, 51);//0x333333; 
	/**
	 * Equal to POSP_COLOR; only the "light_metadata" name uses it.
	 */
	public static final int LIGHT_METADATA_COLOR = Color.rgb(120, 120, 120);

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
	 * Returns the styles for one attribute, or null for unstyled or unknown names.
	 * LeadingMarginSpan.Standard(20) indents every line of its paragraph by 20 pixels, so preview
	 * definitions, parts of speech, definitions, headings and notes share one indent. Relative
	 * sizes scale the surrounding size: 0.55f makes 20px text 11px.
	 */
	protected Object[] getSpansForAttribute(ULJRendererAttribute attribute) {
		// A non-null base result is returned unchanged, so names the base class styles never reach
		// the chain below.
		Object [] spans = super.getSpansForAttribute(attribute);
		if (spans == null) {
			// Matching is exact and case-sensitive, and a null name throws here. As in the
			// headword branch, a returned array can start with the plain string "headword" ahead
			// of its spans.
			if (attribute.getName().equals("preview_headword"))
				spans = (new Object[] {
					new ForegroundColorSpan(HEADWORD_COLOR)
				});
			else if (attribute.getName().equals("preview_headword_paragraph"))
				spans = null;
			else if (attribute.getName().equals("preview_definition_paragraph"))
				return (new Object[] {
					new LeadingMarginSpan.Standard(20)
				});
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

			else if (attribute.getName().equals("headword_paragraph"))
				spans = null;
			else if (attribute.getName().equals("posp_paragraph"))
				return (new Object[] {
					new LeadingMarginSpan.Standard(20)
				});
			else if (attribute.getName().equals("definition_paragraph"))
				return (new Object[] {
					new LeadingMarginSpan.Standard(20)
				});
			else if (attribute.getName().equals("heading_paragraph"))
				return (new Object[] {
					new LeadingMarginSpan.Standard(20)
				});
			else if (attribute.getName().equals("note_paragraph"))
				return (new Object[] {
					new LeadingMarginSpan.Standard(20)
				});
			else if (attribute.getName().equals("headword"))
				return (new Object[] {
					"headword",
					new ForegroundColorSpan(HEADWORD_COLOR),
					new RelativeSizeSpan(1.36f)
				});
			else if (attribute.getName().equals("posp"))
				return (new Object[] { 
					new ForegroundColorSpan(POSP_COLOR),
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("definition"))
				return null;
			else if (attribute.getName().equals("metadata"))
				return (new Object[] {
					new ForegroundColorSpan(METADATA_COLOR)
				});
			else if (attribute.getName().equals("light_metadata"))
				return (new Object[] {
					new ForegroundColorSpan(LIGHT_METADATA_COLOR)
				});
			else if (attribute.getName().equals("pronunciation"))
				return (new Object[] {
					new ForegroundColorSpan(POSP_COLOR),
					new TypefaceSpan("sans-serif-condensed")
				});
			else if (attribute.getName().equals("number"))
				return (new Object[] {
					new StyleSpan(Typeface.BOLD)
				});
			else if (attribute.getName().equals("italic"))
				return (new Object[] { new StyleSpan(Typeface.ITALIC) });
			else if (attribute.getName().equals("heading"))
				return (new Object[] { new RelativeSizeSpan(0.73f) });
			else if (attribute.getName().equals("small_heading"))
				return (new Object[] { new RelativeSizeSpan(0.64f) });
			else if (attribute.getName().equals("example"))
				return (new Object[] {
					new ForegroundColorSpan(DEFINITION_COLOR),
					new StyleSpan(Typeface.ITALIC)
				});
			else if (attribute.getName().equals("example_translation"))
				return (new Object[] {
					new ForegroundColorSpan(DEFINITION_COLOR)
				});
			else if (attribute.getName().equals("note"))
				return (new Object[] { new RelativeSizeSpan(0.82f) });
			else if (attribute.getName().equals("sm"))
				return (new Object[] { new RelativeSizeSpan(0.55f) });
		}
		// Holds the base result, the preview headword array, or null for the paragraph names set
		// to null and for unknown names.
		return spans;
	}
};
