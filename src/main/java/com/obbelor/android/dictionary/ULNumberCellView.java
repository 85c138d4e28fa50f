package com.obbelor.android.dictionary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULJRendererCollins;
import com.obbelor.android.ulapi.ULJRendererStandard;

/**
 * A view that represents a ULNumberCellModel. This CellView
 * has two parts - the number text view and an optional
 * number translation text view, shown only when there is a translation.
 * Clicking on it has no effect
 * 
 *
 */
public class ULNumberCellView extends ULCellView
{
	/**
	 * Factory method for creating new views
	 * @param context The context where this view is being created
	 * @return The new CellView.
	 */
	public static ULNumberCellView create(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the root layout params of number_cell apply only once
		// the view is added to a parent. The cast requires that layout's root to be a
		// ULNumberCellView.
		return (ULNumberCellView) inflater.inflate(R.layout.number_cell, null);
	}
	
	/**
	 * Constructor - you should not create views directly, especially
	 * not using this constructor. Instead, use the static factory method
	 * {@link #create}
	 * @param context The context where this CellView was created.
	 */
	public ULNumberCellView(Context context)
	{
		super(context);
	}
	
	/**
	 * Constructor - you should not create views directly, especially
	 * not using this constructor. Instead, use the static factory method
	 * {@link #create}
	 * @param context The context where this CellView was created.
	 * @param attrs The AttributeSet that defines how this view should look.
	 */
	public ULNumberCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Constructor - you should not create views directly, especially
	 * not using this constructor. Instead, use the static factory method
	 * {@link #create}
	 * @param context The context where this CellView was created.
	 * @param attrs The AttributeSet that defines how this view should look.
	 * @param defStyle An additional style to use, for when this view is created
	 * programmatically.
	 */
	public ULNumberCellView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/* Documentation copied from parent */
	@Override
	public void initialize()
	{
		// Assumes the cell model is already set and is a ULNumberCellModel; otherwise the cast
		// throws.
		ULNumberCellModel numberCellModel = (ULNumberCellModel) getCellModel();
		int headwordColor = ULJRendererStandard.HEADWORD_COLOR;
		int definitionColor = ULJRendererStandard.DEFINITION_COLOR;
		String forestType = numberCellModel.getDictionaryNavigator().getForestType();
		// These forest types use the Collins colors, and any other value keeps the standard ones.
		// getForestType must not return null here.
		if (forestType.equals("collinsxml") ||
				forestType.equals("cxml") ||
				forestType.equals("collinsrobert") ||
				forestType.equals("collinstagged"))
		{
			headwordColor = ULJRendererCollins.HEADWORD_COLOR;
			definitionColor = ULJRendererCollins.DEFINITION_COLOR;
		}

		// Get and set up the number text view
		TextView numberTextView = (TextView) findViewById(R.id.number_text_view);
		numberTextView.setText(numberCellModel.getNumberText());
		numberTextView.setBackgroundColor(Color.WHITE);
		numberTextView.setTextColor(headwordColor);
		final int paddingInDP = 10;
		float scale = getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels, rounding to nearest. At density 1.5, 10 * 1.5 + 0.5 = 15.5
		// becomes 15. At 2.0 the result is 20.
		int paddingInPX = (int) (paddingInDP * scale + 0.5f);

		// Get and set up the translation text view
		TextView numberTranslationTextView = (TextView) findViewById(R.id.number_translation_view);
		String translation = numberCellModel.getNumberTranslation();
		// The translation must be non-null, and an empty string means there is no translation. In
		// that case the view is GONE and the number text gets bottom padding as well.
		if (translation.length() > 0)
		{
			numberTranslationTextView.setText(translation);
			numberTranslationTextView.setBackgroundColor(Color.WHITE);
			numberTranslationTextView.setTextColor(definitionColor);
			// Bottom padding is 0 so the translation sits directly under the number.
			numberTextView.setPadding(paddingInPX, paddingInPX, paddingInPX, 0);
			numberTranslationTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			numberTextView.setPadding(paddingInPX, paddingInPX, paddingInPX, paddingInPX);
			numberTranslationTextView.setVisibility(View.GONE);
		}
	}

	/* Documentation copied from parent */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false leaves the touch unconsumed, so the cell reacts to nothing.
		return false;
	}
	
}
