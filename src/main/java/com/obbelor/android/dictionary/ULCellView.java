/*
 * Base for the views that show a cell model: a LinearLayout that tracks an expanded flag and
 * leaves setup to subclasses through initialize. For a group model it reports the group's current
 * child as its model. It gets its renderer from the hosting dictionary activity, or null when the
 * view is hosted elsewhere.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obbelor.android.ulapi.ULJRenderer;

public abstract class ULCellView extends LinearLayout implements View.OnTouchListener {

	private ULCellModel cellModel;
	private final int MAX_CELL_HEIGHT = 20000;
	private boolean expanded;

	public ULCellView(Context context) {
		super(context);
		expanded = false;
	}

	public ULCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		expanded = false;
	}

	public ULCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		expanded = false;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public abstract void initialize();

	public ULCellModel getCellModel() {
		// The group's cursor can move after binding, so the current child is looked up on every
		// call rather than stored.
		return (cellModel instanceof ULCellModelGroup) ? ((ULCellModelGroup) cellModel)
				.getCurrentModel() : cellModel;
	}

	public void setCellModel(ULCellModel cellModel) {
		this.cellModel = cellModel;
	}

	public ULJRenderer getRenderer() {
		Context context = getContext();
		ULJRenderer renderer = null;
		if (context instanceof ULDictionaryActivity) {
			ULDictionaryActivity dictionaryActivity = (ULDictionaryActivity) context;
			renderer = dictionaryActivity.getRenderer();
		}
		return renderer;
	}

}
