/*
 * Models one dictionary entry as a list row and walks the dictionary through its iterator. When
 * the search language's conjugator finds a verb or reflexive verb, create wraps the entry in a
 * group with verb cells. The neighbour methods build new models on new iterators, so the adapter
 * can walk lazily without moving existing cells.
 */
package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJConjugator;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryIterator;

public class ULDictionaryCellModel extends ULCellModel {

	/**
	 * Returns null for a null iterator or navigator. Group order is verb, reflexive verb, then the
	 * plain dictionary cell last, which the adapter's saved state reads from a group.
	 */
	public static ULCellModel create(Context a_context, ULJDictionaryIterator a_dictionaryIterator, ULDictionaryNavigator a_dictionaryNavigator) {
		ULCellModel model = null;

		if ((a_dictionaryIterator == null) || (a_dictionaryNavigator == null)) {
			return null;
		}
		
		ULJDerivation verb = null;
		ULJDerivation reflexiveVerb = null;
		ULJConjugator conjugator = a_dictionaryNavigator.getConjugator(a_dictionaryIterator.getSearchLanguage());
		if (conjugator != null) {
			verb = conjugator.getVerb(a_dictionaryIterator);
			reflexiveVerb = conjugator.getReflexiveVerb(a_dictionaryIterator);
		}
		
		if (verb != null || reflexiveVerb != null) {
			ULCellModelGroup group = new ULCellModelGroup(a_context, a_dictionaryNavigator);
			if (verb != null) {
				group.add(ULVerbCellModel.create(a_context, a_dictionaryIterator, a_dictionaryNavigator, verb));
			}
			if (reflexiveVerb != null) {
				group.add(ULVerbCellModel.create(a_context, a_dictionaryIterator, a_dictionaryNavigator, reflexiveVerb));
			}
			group.add(new ULDictionaryCellModel(a_context, a_dictionaryIterator, a_dictionaryNavigator));
			model = group;
		} else {
			model = new ULDictionaryCellModel(a_context, a_dictionaryIterator, a_dictionaryNavigator);
		}
		
		return model;
	}

	/**
	 * When null, hasPrevious and hasNext are false and previous and next return null.
	 */
	ULJDictionaryIterator dictionaryIterator;
	/**
	 * Starts false; the adapter's reset sets it for rows matching the search text.
	 */
	boolean shouldAutoExpandView;

	public ULDictionaryCellModel(Context a_context, ULJDictionaryIterator a_dictionaryIterator, ULDictionaryNavigator a_dictionaryNavigator) {
    	super(a_context, a_dictionaryNavigator);
    	setDictionaryIterator(a_dictionaryIterator);
    	shouldAutoExpandView = false;
    }

	public ULJDictionaryIterator getDictionaryIterator() {
		return dictionaryIterator;
	}

	public void setDictionaryIterator(ULJDictionaryIterator a_dictionaryIterator) {
		dictionaryIterator = a_dictionaryIterator;
	}

    public boolean shouldAutoExpandView() {
        return shouldAutoExpandView;
    }

    public void setShouldAutoExpandView(boolean a_shouldAutoExpandView) {
    	shouldAutoExpandView = a_shouldAutoExpandView;
    }
    
    /**
     * True only for another dictionary cell with an equal iterator. The adapter uses this to
     * recognise the anchor among freshly built neighbours.
     */
    @Override
    public boolean equals(ULCellModel a_cellModel) {
    	if (a_cellModel == null || !(a_cellModel instanceof ULDictionaryCellModel)) {
            return false;
    	}
        ULDictionaryCellModel otherDictionaryModel = (ULDictionaryCellModel)a_cellModel;
        ULJDictionaryIterator otherIterator = otherDictionaryModel.getDictionaryIterator();
        if ((otherIterator == null) || !dictionaryIterator.equals(otherIterator)) {
            return false;
        }
        return true;
    }
    
    //
    // ULCellModel overridden methods
    //
    
    @Override
    public ULCellModel cloneCellModel() {
    	// Like previous and next, the clone gets its own iterator constructed from this one.
    	ULJDictionaryIterator newDictionaryIterator = new ULJDictionaryIterator(dictionaryIterator); 
        return new ULDictionaryCellModel(getContext(), newDictionaryIterator, dictionaryNavigator);
    }

    @Override
    public boolean hasPrevious() {
    	return ((dictionaryIterator != null) && dictionaryIterator.canDecrement());
    }
    
    @Override
    public boolean hasNext() {
    	return ((dictionaryIterator != null) && dictionaryIterator.canIncrement());
    }

    @Override
    public ULCellModel previous() {
        ULCellModel model = null;
        if (dictionaryIterator != null) {
        	ULJDictionaryIterator newIterator = new ULJDictionaryIterator(dictionaryIterator);
        	newIterator.decrement();
            model = ULDictionaryCellModel.create(getContext(), newIterator, getDictionaryNavigator());
            // Moved to its end, so scrolling upward enters a group at its last model.
            if (model instanceof ULCellModelGroup) {
            	ULCellModelGroup group = (ULCellModelGroup)model;
            	group.moveToEnd();
            }
        }
    	return model;
    }

    @Override
    public ULCellModel next() {
        ULCellModel model = null;
        if (dictionaryIterator != null) {
        	ULJDictionaryIterator newIterator = new ULJDictionaryIterator(dictionaryIterator);
        	newIterator.increment();
            model = ULDictionaryCellModel.create(getContext(), newIterator, getDictionaryNavigator());
            // Moved to its beginning, so scrolling downward enters a group at its first model.
            if (model instanceof ULCellModelGroup) {
            	ULCellModelGroup group = (ULCellModelGroup)model;
            	group.moveToBeginning();
            }
        }
    	return model;
    }

	@Override
	protected ULCellView createView() {
        // Each call builds a new view from the model's context.
        return ULDictionaryCellView.create(getContext());
	}

}
