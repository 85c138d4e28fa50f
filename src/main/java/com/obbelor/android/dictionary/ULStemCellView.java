package com.obbelor.android.dictionary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryIterator;
import com.obbelor.android.ulapi.ULJRenderer;

/**
 * Cell view for a stem or derivation; a release on any part of it jumps to the root entry.
 */
public class ULStemCellView extends ULCellView
{
	public static ULStemCellView create(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout's root element must be a ULStemCellView or this cast fails.
		return (ULStemCellView) inflater.inflate(R.layout.stem_cell, null);
	}

	////////////////////////////////////////////////////////////
	/// Constructors, Getters, and Setters
	////////////////////////////////////////////////////////////
	
	public ULStemCellView(Context context)
	{
		super(context);
 	}

	public ULStemCellView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public ULStemCellView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}	
	
	////////////////////////////////////////////////////////////
	/// ULStemCellView methods
	////////////////////////////////////////////////////////////
	
	public void showCurrentStyledText()
	{
		ULJRenderer renderer = getRenderer();
		
		// The cell model must be a ULStemCellModel with a derivation, since both are used before
		// the null checks below.
		ULStemCellModel stemCellModel = (ULStemCellModel) this.getCellModel();
		ULJDerivation derivation = stemCellModel.getDerivation();
		ULJDictionaryIterator dictionaryIterator = stemCellModel.getDerivation().getRootDictionaryIterator();
		ULDictionaryNavigator navigator = stemCellModel.getDictionaryNavigator();		
		
		TextView languageDirectionView = (TextView) findViewById(R.id.language_direction_view);
		TextView headwordTextView = (TextView) findViewById(R.id.stem_headword_view);
		TextView definitionTextView = (TextView) findViewById(R.id.stem_definition_view);
		
		if(renderer != null && derivation != null && 
		   headwordTextView != null && definitionTextView != null && languageDirectionView != null)
		{
			
			// If the language we are searching and translating from is the same it means
			// that we aren't actually running a search in the current context. This might
			// be a dissection in a foreign language, or a dissection in English of the English side.
			// Regardless, in this case we turn off the header which tells us what we are searching and
			// translating from.
			int padding_in_dp = 10;  
			// Converts 10 dp to pixels, rounded to the nearest pixel; at a density of 2.0 this
			// gives 20 px.
			int padding_in_px = (int) (padding_in_dp * getResources().getDisplayMetrics().density + 0.5f); 
			// The navigator is assumed non-null here.
			if(navigator.getSearchLanguage().equals(dictionaryIterator.getSearchLanguage()))
			{
				languageDirectionView.setVisibility(View.GONE);
				// With the header hidden, the headword takes the top padding instead.
				headwordTextView.setPadding(padding_in_px, padding_in_px, padding_in_px, 0);
				headwordTextView.setBackgroundColor(Color.WHITE);
				definitionTextView.setBackgroundColor(Color.WHITE);
			}
			else
			{
				languageDirectionView.setVisibility(View.VISIBLE);
				languageDirectionView.setPadding(padding_in_px, padding_in_px, padding_in_px, 0);
				languageDirectionView.setBackgroundColor(Color.WHITE);
				
				String translationLanguage = navigator.getTranslationLanguage();
				String searchLanguage = navigator.getSearchLanguage();
				languageDirectionView.setText(ULTheme.getLanguageDirectionText(getContext(), translationLanguage, searchLanguage));
				headwordTextView.setPadding(padding_in_px, 0, padding_in_px, 0);
				headwordTextView.setBackgroundColor(Color.WHITE);
				definitionTextView.setBackgroundColor(Color.WHITE);
			}
			
			SpannableString text = renderer.renderDissectionHeadword(derivation);
			if(text != null)
			{
				headwordTextView.setText(text);
			}
			
			// The preview shows the definitions of the root entry, not of the derived form.
			text = renderer.renderPreviewDefinitions(derivation.getRootDictionaryIterator());
			if(text != null)
			{
				definitionTextView.setText(text);
			}
		}
	}
	
	public void setStyledText(SpannableString text)
	{
		TextView textView = (TextView) findViewById(R.id.text_view);
		if(textView != null)
		{
			textView.setText(text);
		}
	}
	
	////////////////////////////////////////////////////////////
	/// ULCellView Methods
	////////////////////////////////////////////////////////////	
	
	@Override 
	public void initialize()
	{
		TextView languageDirectionView = (TextView) findViewById(R.id.language_direction_view);
		// The cell and each text view share this listener, so a touch anywhere in the cell
		// navigates.
		setOnTouchListener(this);
		if(languageDirectionView != null)
		{
			languageDirectionView.setOnTouchListener(this);
			// The default behavior is to move a cursor to the location of touch events, 
			// so we have to disable that by setting this movement method.
			languageDirectionView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		TextView headwordView = (TextView) findViewById(R.id.stem_headword_view);
		if(headwordView != null)
		{
			headwordView.setOnTouchListener(this);
			// The default behavior is to move a cursor to the location of touch events, 
			// so we have to disable that by setting this movement method.
			headwordView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		TextView definitionView = (TextView) findViewById(R.id.stem_definition_view);
		if(definitionView != null)
		{
			definitionView.setOnTouchListener(this);
			// The default behavior is to move a cursor to the location of touch events, 
			// so we have to disable that by setting this movement method.
			definitionView.setMovementMethod(LinkMovementMethod.getInstance());
		}	
		
		// Rendering happens here, so the cell model must be set before initialize is called.
		showCurrentStyledText();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Only ACTION_UP is consumed; earlier events return false, so the press is not claimed
		// until it is released.
		boolean result = true;
		
		int action = event.getAction();
		if(action == MotionEvent.ACTION_UP)
		{
			ULStemCellModel stemCellModel = (ULStemCellModel) getCellModel();		
			ULJDictionaryIterator dictionaryIterator = stemCellModel.getDerivation().getRootDictionaryIterator();
			ULDictionaryNavigator navigator = stemCellModel.getDictionaryNavigator();
	
			if(navigator != null && dictionaryIterator != null)
			{
				navigator.navigateToIterator(dictionaryIterator);
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
}
