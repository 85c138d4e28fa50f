/*
 * Wraps one verb derivation together with the iterator position of the entry it came from.
 * Navigation doesn't use the verb: next, hasNext, previous and hasPrevious each build a fresh
 * ULDictionaryCellModel on the same iterator and ask it, so they answer as the entry's own cell
 * would. The view comes from ULVerbCellView.
 */
package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryIterator;

/**
 * Cell model for a verb of a dictionary entry; it opens the verb's conjugation. It sits in the
 * entry's group, so it keeps the entry's iterator and steps to the neighbouring entries as the
 * entry's own cell does.
 */
public class ULVerbCellModel extends ULCellModel {

	public static ULCellModel create(Context context, ULJDictionaryIterator dictionaryIterator, ULDictionaryNavigator dictionaryNavigator, ULJDerivation verb) {
		return new ULVerbCellModel(context, dictionaryIterator, dictionaryNavigator, verb);
	}

	private ULJDictionaryIterator dictionaryIterator;
	private ULJDerivation verb;

	public ULVerbCellModel(Context context, ULJDictionaryIterator dictionaryIterator, ULDictionaryNavigator dictionaryNavigator, ULJDerivation verb) {
		super(context, dictionaryNavigator);
		this.dictionaryIterator = dictionaryIterator;
		this.verb = verb;
	}

	public ULJDerivation getVerb() {
		return verb;
	}

	private ULDictionaryCellModel getEntryCellModel() {
		// Built anew on every call, and it shares this model's iterator instead of taking a copy.
		return new ULDictionaryCellModel(getContext(), dictionaryIterator, getDictionaryNavigator());
	}

	@Override
	public boolean equals(ULCellModel other) {
		if (other == null || !(other instanceof ULVerbCellModel))
			return false;
		ULVerbCellModel otherVerbModel = (ULVerbCellModel) other;
		// Two verb cells are equal when their iterators are equal and their verbs have the same
		// root; no other part of the derivation is compared.
		return dictionaryIterator.equals(otherVerbModel.dictionaryIterator)
				&& verb.getRoot().equals(otherVerbModel.verb.getRoot());
	}

	@Override
	public ULCellModel cloneCellModel() {
		// The clone gets new iterator and derivation objects built from the current ones, so the
		// two models don't share them.
		return new ULVerbCellModel(getContext(), new ULJDictionaryIterator(dictionaryIterator), getDictionaryNavigator(), new ULJDerivation(verb));
	}

	@Override
	protected ULCellView createView() {
		return ULVerbCellView.create(getContext());
	}

	@Override
	public ULCellModel next() {
		return getEntryCellModel().next();
	}

	@Override
	public boolean hasNext() {
		return getEntryCellModel().hasNext();
	}

	@Override
	public ULCellModel previous() {
		return getEntryCellModel().previous();
	}

	@Override
	public boolean hasPrevious() {
		return getEntryCellModel().hasPrevious();
	}
}
