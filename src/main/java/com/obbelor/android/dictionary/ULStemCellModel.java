/*
 * Cell model for a single derivation, which links a derived form back to its root dictionary
 * entry. It renders through a stem cell view and inherits explicit previous/next links for
 * navigation. Equality and the debug string both rely on the derivation's root dictionary
 * iterator.
 */
package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryIterator;

public class ULStemCellModel extends ULSpecialCellModel
{
	////////////////////////////////////////////////////////////
	/// Member Variables
	////////////////////////////////////////////////////////////
	
	private ULJDerivation derivation;

	////////////////////////////////////////////////////////////
	/// Factory Methods
	////////////////////////////////////////////////////////////
	
	public static ULSpecialCellModel create(Context context, ULDictionaryNavigator dictionaryNavigator, ULJDerivation derivation)
	{
		// Returns null instead of throwing when any argument is null. The public constructor does
		// no such check.
		ULSpecialCellModel cellModel = null;
		if(context != null && dictionaryNavigator != null && derivation != null)
		{
			cellModel = new ULStemCellModel(context, dictionaryNavigator, derivation);
		}
		return cellModel;
	}
	
	////////////////////////////////////////////////////////////
	/// Constructors, Getters, and Setters
	////////////////////////////////////////////////////////////
	
	public ULStemCellModel(Context context, ULDictionaryNavigator dictionaryNavigator, ULJDerivation derivation)
	{
		super(context, dictionaryNavigator);
		this.derivation = derivation;
	}

	public ULJDerivation getDerivation() 
	{
		return derivation;
	}

	public void setDerivation(ULJDerivation derivation) 
	{
		this.derivation = derivation;
	}

	////////////////////////////////////////////////////////////
	/// ULStemCellModel methods
	////////////////////////////////////////////////////////////
	
	@Override
	public boolean equals(ULCellModel other)
	{
		// Two stem cells are equal when their derivations' root iterators are equal, whatever
		// their derived forms. The result is false when the other model is not a stem cell or when
		// either derivation or iterator is null.
		boolean result = false;
		if(other != null && other instanceof ULStemCellModel)
		{
			ULStemCellModel otherStemModel = (ULStemCellModel) other;
			ULJDerivation otherDerivation = otherStemModel.getDerivation();
			if(otherDerivation != null && derivation != null)
			{
				ULJDictionaryIterator otherIterator = otherDerivation.getRootDictionaryIterator();
				ULJDictionaryIterator thisIterator = derivation.getRootDictionaryIterator();
				if(otherIterator != null && thisIterator != null && otherIterator.equals(thisIterator))
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	public ULCellModel cloneCellModel()
	{	
		// The clone gets a new ULJDerivation built from this one and shares the context and
		// navigator, so setDerivation on the clone leaves this model's field unchanged.
		return  new ULStemCellModel(getContext(), getDictionaryNavigator(), new ULJDerivation(derivation));
	}
	
	@Override
	protected ULCellView createView()
	{
		return ULStemCellView.create(getContext());
	}
	
	@Override
	public String toString()
	{
		String root = derivation.getRoot();
		String category = derivation.getRootPartOfSpeech().getPartOfSpeechCategory();
		String derivedForm = derivation.getDerivedForm();
		String derivedCategory = derivation.getDerivedFormPartOfSpeech().getPartOfSpeechCategory();
		ULJDictionaryIterator it = derivation.getRootDictionaryIterator();
		String indexKey = it.getIndexKey();
		long indexRank = it.getIndexRank();	
		
		// Produces, for example, "walk [verb] --> walker [noun]; (walk, 42)", where the final pair
		// is the root iterator's index key and rank.
		return String.format("%s [%s] --> %s [%s]; (%s, %d)", root, category, derivedForm, derivedCategory, indexKey, indexRank);
	}
}
