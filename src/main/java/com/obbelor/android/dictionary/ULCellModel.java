/*
 * Base for cell models that link to neighbouring models through next and previous and hold at most
 * one lazily built view. Subclasses supply the view through createView. getCellView builds it on
 * first use, binds this model to it and calls initialize, then returns that same view on later
 * calls.
 */
package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;

public abstract class ULCellModel {
	private Context context;
	ULDictionaryNavigator dictionaryNavigator;
	private ULCellView cellView;

	public ULCellModel(Context context, ULDictionaryNavigator dictionaryNavigator) {
		this.context = context;
		this.dictionaryNavigator = dictionaryNavigator;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ULDictionaryNavigator getDictionaryNavigator() {
		return dictionaryNavigator;
	}

	public void setDictionaryNavigator(ULDictionaryNavigator dictionaryNavigator) {
		this.dictionaryNavigator = dictionaryNavigator;
	}

	public abstract boolean equals(ULCellModel other);

	public abstract ULCellModel cloneCellModel();

	protected abstract ULCellView createView();

	public ULCellView getCellView() {
		// setCellView can replace or clear the cached view; after it is set to null, the next call
		// builds a new one.
		if (cellView == null) {
			cellView = createView();
			cellView.setCellModel(this);
			cellView.initialize();
		}
		return cellView;
	}

	public void setCellView(ULCellView cellView) {
		this.cellView = cellView;
	}

	public abstract ULCellModel next();

	public abstract boolean hasNext();

	public abstract ULCellModel previous();

	public abstract boolean hasPrevious();
}
