/*
 * A cell model made of an ordered list of child models with a cursor into that list. Stepping
 * within the list returns a copy with the cursor moved. Stepping past either end is handed to the
 * first or last child's own previous or next. The view comes from the child at the cursor. Copies
 * share the child list with the original, so adding a child through any copy changes all of them.
 */
package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;

import java.util.ArrayList;

public class ULCellModelGroup extends ULCellModel {

	private ArrayList<ULCellModel> cellModelList;
	/**
	 * Cursor into cellModelList; setCellModelIndex accepts any value, while moveTo ignores indexes
	 * outside the list.
	 */
	private int cellModelIndex;

	public ULCellModelGroup(Context context, ULDictionaryNavigator dictionaryNavigator) {
		super(context, dictionaryNavigator);
		cellModelList = new ArrayList<ULCellModel>();
		cellModelIndex = 0;
	}

	public ULCellModelGroup(ULCellModelGroup other) {
		super(other.getContext(), other.getDictionaryNavigator());
		cellModelIndex = other.cellModelIndex;
		// Shares the list rather than copying it, so clones made by next and previous see the same
		// children.
		cellModelList = other.cellModelList;
	}

	public void add(ULCellModel cellModel) {
		cellModelList.add(cellModel);
	}

	public void add(int index, ULCellModel cellModel) {
		cellModelList.add(index, cellModel);
	}

	public ULCellModel getModel(int index) {
		return cellModelList.get(index);
	}

	public ULCellModel getCurrentModel() {
		return (cellModelIndex >= 0 && cellModelIndex < cellModelList.size()) ? cellModelList
				.get(cellModelIndex) : null;
	}

	public int getCellModelIndex() {
		return cellModelIndex;
	}

	public void setCellModelIndex(int cellModelIndex) {
		this.cellModelIndex = cellModelIndex;
	}

	public int getCellModelCount() {
		return cellModelList.size();
	}

	public void moveTo(int movementIndex) {
		if (movementIndex >= 0 && movementIndex < cellModelList.size()) {
			cellModelIndex = movementIndex;
		}
	}

	public void moveToBeginning() {
		moveTo(0);
	}

	public void moveToEnd() {
		// On an empty group this asks for index -1, which moveTo ignores.
		moveTo(size() - 1);
	}

	public int size() {
		return cellModelList.size();
	}

	@Override
	public boolean equals(ULCellModel other) {
		boolean result = false;
		if (other != null && other instanceof ULCellModelGroup) {
			ULCellModelGroup otherGroup = (ULCellModelGroup) other;
			if (otherGroup.size() == this.size()) {
				result = true;
				for (int i = 0; i < size(); ++i) {
					if (!otherGroup.getModel(i).equals(this.getModel(i))) {
						result = false;
						break;
					}
				}
				// Two groups with identical children are equal only if their cursors are also at
				// the same position.
				result = result && (cellModelIndex == otherGroup.cellModelIndex);
			}
		}
		return result;
	}

	@Override
	public ULCellModel cloneCellModel() {
		return new ULCellModelGroup(this);
	}

	@Override
	public boolean hasPrevious() {
		boolean result = false;
		int nCellModels = cellModelList.size();
		if (nCellModels > 0) {
			// At the first child, the group has a previous item only if that child has one.
			if (cellModelIndex == 0) {
				result = cellModelList.get(0).hasPrevious();
			} else if (cellModelIndex > 0 && cellModelIndex < nCellModels) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public ULCellModel previous() {
		int nCellModels = cellModelList.size();
		if (nCellModels > 0) {
			if (cellModelIndex == 0) {
				return cellModelList.get(0).previous();
			} else if (cellModelIndex > 0 && cellModelIndex < nCellModels) {
				// For example, cursor 2 in a group of 3 gives a copy with cursor 1 and leaves this
				// group unchanged.
				ULCellModelGroup newCellModel = (ULCellModelGroup) cloneCellModel();
				newCellModel.cellModelIndex -= 1;
				return newCellModel;
			}
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		int nCellModels = cellModelList.size();
		if (nCellModels > 0) {
			if (cellModelIndex + 1 < nCellModels) {
				return true;
			} else if (cellModelIndex + 1 == nCellModels) {
				return cellModelList.get(nCellModels - 1).hasNext();
			}
		}
		return false;
	}

	@Override
	public ULCellModel next() {
		int nCellModels = cellModelList.size();
		if (nCellModels > 0) {
			if (cellModelIndex + 1 < nCellModels) {
				ULCellModelGroup newCellModel = (ULCellModelGroup) cloneCellModel();
				newCellModel.cellModelIndex += 1;
				return newCellModel;
			} else if (cellModelIndex + 1 == nCellModels) {
				return cellModelList.get(nCellModels - 1).next();
			}
		}
		return null;
	}

	@Override
	protected ULCellView createView() {
		// Returns null when the cursor is outside the list, which includes every empty group.
		return (cellModelIndex >= 0 && cellModelIndex < cellModelList.size()) ? cellModelList.get(
				cellModelIndex).createView() : null;
	}

}
