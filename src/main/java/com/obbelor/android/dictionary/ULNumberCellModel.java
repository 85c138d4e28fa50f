package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;

/**
 * A CellModel for cells that show a number and an optional translation
 * of that number.
 *
 */
public class ULNumberCellModel extends ULSpecialCellModel
{

	/**
	 * Factory method
	 * @param context The context where this method is being called.
	 * @param dictionaryNavigator The DictionaryNavigator linked with this cell's translator
	 * @param numberText The number to display
	 * @param numberTranslation The translation of the number to display
	 * @return The created ULNumberCellModel, or null on error.
	 */
	public static ULSpecialCellModel create(Context context,
			ULDictionaryNavigator dictionaryNavigator,
			String numberText,
			String numberTranslation)
	{
		// Returns null instead of throwing when the context or navigator is missing, so callers
		// must check. The two strings are not checked here.
		return (context != null &&
				dictionaryNavigator != null) ?
				new ULNumberCellModel(context, dictionaryNavigator, numberText, numberTranslation) :
				null;
	}

	/**
	 * The number text
	 */
	private String numberText;

	/**
	 * Optional translation text, or ""
	 */
	private String numberTranslation;

	/**
	 * Constructor 
	 * @param context The context where this CellModel was created.
	 * @param dictionaryNavigator The DictionaryNavigator linked with this cell's translator
	 * @param numberText The number text
	 * @param numberTranslation An optional translation of the number text
	 */
	public ULNumberCellModel(Context context,
			ULDictionaryNavigator dictionaryNavigator,
			String numberText,
			String numberTranslation)
	{
		super(context, dictionaryNavigator);
		this.numberText = numberText;
		this.numberTranslation = numberTranslation;
    }

	/**
	 * Gets this cell's number text
	 * @return This cell's number text
	 */
	public String getNumberText()
	{
		return numberText;
	}
	
	/**
	 * Gets this cell's number translation text
	 * @return This cell's number translation
	 */
	public String getNumberTranslation()
	{
		return numberTranslation;
	}

	/* Documentation copied from parent. */
	@Override
	public boolean equals(ULCellModel otherCellModel)
	{
		// The instanceof test already rejects null.
		if (otherCellModel != null &&
			otherCellModel instanceof ULNumberCellModel)
		{
			ULNumberCellModel otherNumberModel = (ULNumberCellModel) otherCellModel;
			// A null on either side makes the models unequal, even when both hold null. The
			// translation is compared too, so the same number with different translations gives
			// distinct models.
			return (numberText != null &&
					otherNumberModel.numberText != null &&
					numberTranslation != null &&
					otherNumberModel.numberTranslation != null &&
					numberText.equals(otherNumberModel.numberText) &&
					numberTranslation.equals(otherNumberModel.numberTranslation));
		}
		else
		{
			return false;
		}
	}	
	
	/* Documentation copied from parent */
	@Override
	public ULCellModel cloneCellModel()
	{
		// The clone shares this model's context and navigator; only the two strings are carried
		// over.
		return new ULNumberCellModel(getContext(), getDictionaryNavigator(), numberText, numberTranslation);
	}
	
	/**
	 * Creates a view from this CellModel
	 * @return A view representing this CellModel
	 */
	@Override
	protected ULCellView createView()
	{
		return ULNumberCellView.create(getContext());
		
	}
}
