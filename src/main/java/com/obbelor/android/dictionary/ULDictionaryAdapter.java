/*
 * Supplies list rows for the dictionary screen from a sliding window of cell models that grows and
 * shrinks as the user scrolls. The window is seeded around a browsing anchor built from search
 * results. Number and stem cells are spliced in just above that anchor. Each model knows its
 * neighbours, so the window is extended lazily at either end and trimmed far from the visible
 * rows. The list is then repositioned so the content does not jump. The top of the window can be
 * saved as a list of strings and later restored, for back and forward navigation.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obbelor.android.ulapi.ULDictionaryNavigator;
import com.obbelor.android.ulapi.ULJCollator;
import com.obbelor.android.ulapi.ULJDerivation;
import com.obbelor.android.ulapi.ULJDictionaryIterator;

import java.util.ArrayList;

public class ULDictionaryAdapter extends BaseAdapter
	 implements AbsListView.OnScrollListener {

	/**
	 * @return ArrayList<ULJDerivation>
	 */
	private ArrayList<ULJDerivation> filteredDerivations(ArrayList<ULJDerivation> a_derivations, String a_searchText) {
		// Keeps one derivation per root iterator, in first-seen order, and drops derivations with
		// no root or whose root text equals a_searchText. With a null text nothing is dropped by
		// text, since String.equals(null) is false. Example: roots A, null, A, B with text "B"
		// give only the first A.
		ArrayList<ULJDerivation> newDerivations = new ArrayList<ULJDerivation>();
		for (ULJDerivation derivation : a_derivations) {
			ULJDictionaryIterator it1 = derivation.getRootDictionaryIterator();
			if (it1 == null) {
				continue;
			}
			if (it1.getText().equals(a_searchText)) {
				continue;
			}
			
			int k;
			// Linear scan over the kept list; k reaching the size means no equal root was found.
			for (k = 0; k < newDerivations.size(); k++) {
				ULJDerivation derivation2 = newDerivations.get(k);
				ULJDictionaryIterator it2 = derivation2.getRootDictionaryIterator();
				if (it1.equals(it2)) {
					break;
				}
			}
			
			if (k >= newDerivations.size()) {
				newDerivations.add(derivation);
			}
		}
		
		return newDerivations;
	}

	private final Context context;
	private final ULDictionaryNavigator dictionaryNavigator;
	private final ListView listView;

    /**
     * The search's browsing position. Neighbours are rebuilt as new objects while walking, so the
     * fill and extend methods find the anchor with equals rather than identity.
     */
    private ULCellModel browsingAnchorCellModel;
    /**
     * Models backing the rows, where row index equals list position; onScroll grows and trims it
     * at both ends.
     */
    private ArrayList<ULCellModel> cellModelList;
    /**
     * Number and stem cells shown just above the anchor, linked to each other by setSearchResults.
     */
    private ArrayList<ULSpecialCellModel> specialCellModels;
    /**
     * onScroll trims rows once more than this many sit below the last visible one.
     */
    private final int EXTRA_CELLS_ALLOWED_BELOW_BOTTOM = 10;
    /**
     * Used only to estimate how many rows fill a height, so fills may overshoot.
     */
    private final int MINIMUM_LINE_HEIGHT = 80;	//px
    
    public ULDictionaryAdapter(Context a_context, ULDictionaryNavigator a_navigator, ListView a_listView) {
        
        context = a_context;
        dictionaryNavigator = a_navigator;
        listView = a_listView;

        cellModelList = new ArrayList<ULCellModel>();
        specialCellModels = new ArrayList<ULSpecialCellModel>();
    }

    /**
     * Null results leave the adapter untouched. Without a list view the models are rebuilt but the
     * window stays empty, because setSearchResults clears it and nothing refills it.
     */
    public void reset(ULDictionaryActivity.ULSearchResults a_searchResults) {
        
        if (a_searchResults == null) {
        	return;
        }
        
        setSearchResults(a_searchResults);
        
        if (listView == null) {
        	return;
        }

		int firstVisibleIndex = fillDownFrom(browsingAnchorCellModel);
        // The returned index is put at the top, so the extra row kept above it sits just off
        // screen.
        listView.setSelectionFromTop(firstVisibleIndex, 0);

        // With no collator for the language, every dictionary cell in the window is marked for
        // auto-expansion; otherwise only those whose text compares equal to the search text.
        ULJCollator collator = ULJCollator.create(a_searchResults.searchLanguage);
        for (ULCellModel model : cellModelList) {
        	if ((model instanceof ULDictionaryCellModel) || (model instanceof ULCellModelGroup)) {
        		ULDictionaryCellModel dictionaryCellModel = null;
	        	if (model instanceof ULDictionaryCellModel) {
	        		dictionaryCellModel = (ULDictionaryCellModel)model;
        		} else {
	        		ULCellModelGroup group = (ULCellModelGroup)model;
	        		// For a group only its currently shown model is tested.
	        		if (!(group.getCurrentModel() instanceof ULDictionaryCellModel)) {
	        			continue;
	        		}
	        		dictionaryCellModel = (ULDictionaryCellModel)group.getCurrentModel();
	    		}
        		
    			String modelText = dictionaryCellModel.getDictionaryIterator().getText();
    			if ((collator == null) || (collator.compare(a_searchResults.searchText, modelText, true, true) == 0)) {
    				dictionaryCellModel.setShouldAutoExpandView(true);
    			}
   			}
        }
	}
    
    /**
     * Clears the window without refilling it, so a fillDownFrom call must follow. Specials are
     * added in this order: number cell, stems, then reverse stems.
     */
    private void setSearchResults(ULDictionaryActivity.ULSearchResults a_searchResults) {
        assert(a_searchResults != null) : "Null searchResults";

        String searchText = a_searchResults.searchText;

        // Main cell models
        cellModelList.clear();
        browsingAnchorCellModel = ULDictionaryCellModel.create(context, a_searchResults.browsingIterator, dictionaryNavigator);
        
        // Special cell models
        specialCellModels.clear();
        
        // Special cell model: search for numbers
        if (a_searchResults.numberText != null) {
            specialCellModels.add(ULNumberCellModel.create(context, dictionaryNavigator, a_searchResults.numberText, a_searchResults.numberTranslation));
        }
        
        // Special cell model: stem lookup
        if (a_searchResults.stemList != null) {
            ArrayList<ULJDerivation> stemTable = filteredDerivations(a_searchResults.stemList, searchText);
            for (ULJDerivation derivation : stemTable) {
            	specialCellModels.add(ULStemCellModel.create(context, dictionaryNavigator, derivation));
            }
        }

        // Special cell model: reverse stem lookup
        if (a_searchResults.reverseStemList != null) {
            // Reverse stems pass null text, so they only lose duplicates and null roots.
            ArrayList<ULJDerivation> reverseStemTable = filteredDerivations(a_searchResults.reverseStemList, null);
            for (ULJDerivation derivation : reverseStemTable) {
                specialCellModels.add(ULStemCellModel.create(context, dictionaryNavigator, derivation));
            }
        }
        
        // Connect special cell models with each other in a double-linked list
        ULSpecialCellModel previousSpecialModel = null;
        for (ULSpecialCellModel currentSpecialModel : specialCellModels) {
        	currentSpecialModel.setPreviousCellModel(previousSpecialModel);
        	if (previousSpecialModel != null) {
        		previousSpecialModel.setNextCellModel(currentSpecialModel);
        	}
        	previousSpecialModel = currentSpecialModel;
        }

        // Join special cell models with main cell models at the anchor
        if (specialCellModels.size() > 0) {
        	// The anchor itself is not relinked. The first special points back to a new model for
        	// the entry above the anchor, and the last points forward to the anchor. extendBottom
        	// and extendTop make the same splice when walking from main models.
        	if (browsingAnchorCellModel.hasPrevious()) {
        		specialCellModels.get(0).setPreviousCellModel(browsingAnchorCellModel.previous());
        	}
        	specialCellModels.get(specialCellModels.size() - 1).setNextCellModel(browsingAnchorCellModel);
        }
    }
    
	private int fillDownFrom(ULCellModel a_cellModel) {
        // For example, an 800 px list gives 800 / 80 + 1 = 11 extension attempts.
        int nCellsToAdd = listView.getHeight() / MINIMUM_LINE_HEIGHT + 1;
	    int firstVisibleIndex = 0;
	    
        ULCellModel cellModel = a_cellModel;
    	// Starting one entry above leaves a row to scroll up into, and returning 1 puts the next
    	// row on top. With nothing above, the window starts at the first special cell, if any,
    	// regardless of the start model.
    	if (cellModel.hasPrevious()) {
    		cellModel = cellModel.previous();
            firstVisibleIndex = 1;
        } else if (specialCellModels.size() > 0) {
        	cellModel = specialCellModels.get(0);
        }

        // Relies on the window being empty, as setSearchResults leaves it.
        cellModelList.add(cellModel);
	    for (int k=0; k<nCellsToAdd; k++) {
	        if (!extendBottom()) {
	            break;
	        }
	    }

	    notifyDataSetChanged();

	    return firstVisibleIndex;
	}
	
	/**
	 * Appends the successor of the last row. It returns false when the window is empty or the
	 * chain ends.
	 */
	private boolean extendBottom() {
        boolean success = false;
	    
        int nCellModels = cellModelList.size();
    	if (nCellModels > 0) {
    		ULCellModel cellModel = cellModelList.get(nCellModels - 1);
    		if (cellModel.hasNext()) {
    			ULCellModel newCellModel = cellModel.next();
                // When a main model's successor is the anchor, the specials go in first. The
                // non-special test keeps the last special's own link to the anchor from being
                // redirected again.
                if (specialCellModels.size() > 0 && !(cellModel instanceof ULSpecialCellModel)
            			&& (newCellModel != null) && newCellModel.equals(browsingAnchorCellModel)) {
                    newCellModel = specialCellModels.get(0);
                }
    			
                if (newCellModel != null) {
                	cellModelList.add(newCellModel);
                    success = true;
                } 
            } 
    	}
    	
	    return success;
	}
	
	/**
	 * Mirror of extendBottom. With the anchor on top and specials present, the last special goes
	 * above it; otherwise the top row's predecessor does.
	 */
	private boolean extendTop() {
        boolean success = false;

        if (cellModelList.size() > 0) {
        	ULCellModel cellModel = cellModelList.get(0);
        	ULCellModel newModel = null;
	    	
        	if (cellModel != null) {
                if (specialCellModels.size() > 0 && cellModel.equals(browsingAnchorCellModel)) {
                    newModel = specialCellModels.get(specialCellModels.size() - 1);
        		}

                if (newModel == null) {
                    if (cellModel.hasPrevious()) {
                        newModel = cellModel.previous();
            		}
                }
	    	}
    		
	    	if (newModel != null) {
	        	cellModelList.add(0, newModel);
	            success = true;
	    	}
    	}
    	
	    return success;
	}
	
	/**
	 * Returns null when the context is not the activity, the window is empty, or the top model's
	 * data is missing.
	 */
	public ULBackForwardItem getCurrentBackForwardState() {
        if (!(context instanceof ULDictionaryActivity)) {
        	return null;
        }

        ULCellModel topModel = null;
        if (cellModelList.size() > 0) {
            topModel = cellModelList.get(0);
        }
        
        if (topModel == null) {
            return null;
        }

        ULDictionaryActivity activity = (ULDictionaryActivity)context;
        ArrayList<String> backForwardStrings = new ArrayList<String>();

        backForwardStrings.add(ULBackForwardItem.class.getName());
        backForwardStrings.add(activity.getSearchText());
        backForwardStrings.add(activity.getSearchLanguage());
        backForwardStrings.add(activity.getTranslationLanguage());
        backForwardStrings.add(activity.getForestType());
        // Strings so far: class tag, four search settings, then the first visible position plus
        // one and the pixel top of the first child.
        backForwardStrings.add(Integer.toString(listView.getFirstVisiblePosition() + 1));
        View cellView = listView.getChildAt(0);
        int top = 0;
        if (cellView != null) {
        	top = cellView.getTop();
        }
        backForwardStrings.add(Integer.toString(top));

        // Tail depends on the top model's type. A special cell stores its index found by identity.
        // A group stores its current index and the iterator of its last model. A dictionary cell
        // stores its iterator. Any other type adds no tag, leaving seven strings, which
        // applyBackForwardItem rejects.
        if (topModel instanceof ULSpecialCellModel) {
        	backForwardStrings.add(ULSpecialCellModel.class.getName());
            int index = -1;
            int k = 0;
            for (ULSpecialCellModel specialCellModel : specialCellModels) {
                if (specialCellModel == topModel) {
                    index = k;
                    break;
                }
                k++;
            }
            if (index == -1) {
                return null;
            }
            backForwardStrings.add(Integer.toString(index));
        } else if (topModel instanceof ULCellModelGroup) {
        	backForwardStrings.add(ULCellModelGroup.class.getName());
        	ULCellModelGroup group = (ULCellModelGroup)topModel;
            if (group.getCellModelCount() == 0) {
    			return null;
    		}
        	ULCellModel cellModel = group.getModel(group.getCellModelCount() - 1);
            if ((cellModel == null) || !(cellModel instanceof ULDictionaryCellModel)) {
                return null;
            }
            ULDictionaryCellModel dictionaryCellModel = (ULDictionaryCellModel)cellModel;
            ULJDictionaryIterator dictionaryIterator = dictionaryCellModel.getDictionaryIterator();
            if (dictionaryIterator == null) {
                return null;
            }
            backForwardStrings.add(Integer.toString(group.getCellModelIndex()));
            backForwardStrings.addAll(dictionaryIterator.encode());
        } else if (topModel instanceof ULDictionaryCellModel) {
        	backForwardStrings.add(ULDictionaryCellModel.class.getName());
            ULDictionaryCellModel dictionaryCellModel = (ULDictionaryCellModel)topModel;
            ULJDictionaryIterator dictionaryIterator = dictionaryCellModel.getDictionaryIterator();
            if (dictionaryIterator == null) {
                return null;
            }
            backForwardStrings.addAll(dictionaryIterator.encode());
        }

        return new ULBackForwardItem(backForwardStrings);
	}

	/**
	 * Reads the fields in the order getCurrentBackForwardState writes them. It rebuilds from
	 * a_searchResults, refills the window from the stored top model, then restores the scroll
	 * position.
	 */
	public void applyBackForwardItem(ULBackForwardItem backForwardItem, ULDictionaryActivity.ULSearchResults a_searchResults) {
        ArrayList<String> backForwardStrings = backForwardItem.encode();
        if (backForwardStrings == null) {
            return;
        }

        // 8 is the class tag, the six fixed fields and the cell type tag read at index 7.
        if (backForwardStrings.size() < 8) {
            return;
        }

        if (!ULBackForwardItem.class.getName().equals(backForwardStrings.get(0))) {
            return;
        }

        int stringIndex = 1;
        String searchText = backForwardStrings.get(stringIndex++);
        String searchLanguage = backForwardStrings.get(stringIndex++);
        String translationLanguage = backForwardStrings.get(stringIndex++);
        String forestType = backForwardStrings.get(stringIndex++);

        int firstVisibleItem;
        int selectionTopOffset;
        try {
        	firstVisibleItem = Integer.parseInt(backForwardStrings.get(stringIndex++));
        	selectionTopOffset = Integer.parseInt(backForwardStrings.get(stringIndex++));
            // Checked after parsing, so bad numbers and null results both return before any model
            // is cleared.
            if (a_searchResults == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        
        setSearchResults(a_searchResults);

        String cellModelClassName = backForwardStrings.get(stringIndex++);
        if (ULSpecialCellModel.class.getName().equals(cellModelClassName)) {
            int specialCellIndex;
            try {
            	specialCellIndex = Integer.parseInt(backForwardStrings.get(stringIndex++));
            } catch (Exception e) {
                return;
            }
            // An index outside the rebuilt specials falls back to filling from the anchor.
            if ((specialCellIndex >= 0) && (specialCellIndex < specialCellModels.size())) {
                ULCellModel specialCellModel = specialCellModels.get(specialCellIndex);
                fillDownFrom(specialCellModel);
            } else {
            	fillDownFrom(browsingAnchorCellModel);
            }
        } else if (ULCellModelGroup.class.getName().equals(cellModelClassName)) {
            // An unparsable index leaves 0, the group's first model.
            int cellModelIndex = 0;
            try {
            	cellModelIndex = Integer.parseInt(backForwardStrings.get(stringIndex++));
            } catch (Exception e) {
            	System.out.println("Bad back/forward item");
            }
            // The encoded iterator starts right after the group index.
            ULJDictionaryIterator dictionaryIterator = getDictionaryIterator(backForwardStrings, stringIndex++);
            if (dictionaryIterator != null) {
            	ULCellModel cellModel = ULDictionaryCellModel.create(context, dictionaryIterator, dictionaryNavigator);
            	assert ((cellModel != null) && (cellModel instanceof ULCellModelGroup)) : "Corrupted back/forward item should have ULCellModelGroup";
            	ULCellModelGroup group = (ULCellModelGroup)cellModel;
            	assert ((cellModelIndex >= 0) && (cellModelIndex < group.getCellModelCount())) : "Corrupted back/forward item has wrong cell model index";
            	group.setCellModelIndex(cellModelIndex);
            	fillDownFrom(group);
            }
        } else if (ULDictionaryCellModel.class.getName().equals(cellModelClassName)) {
            ULJDictionaryIterator dictionaryIterator = getDictionaryIterator(backForwardStrings, stringIndex++);
        	ULCellModel cellModel = ULDictionaryCellModel.create(context, dictionaryIterator, dictionaryNavigator);
        	assert ((cellModel != null) && (cellModel instanceof ULDictionaryCellModel)) : "Corrupted back/forward item should have ULDictionaryCellModel";
            fillDownFrom(cellModel);
        }

        // The offset is restored only if the stored row exists in the refilled window.
        if ((firstVisibleItem >= 0) && (firstVisibleItem < cellModelList.size())) {
        	listView.setSelectionFromTop(firstVisibleItem, selectionTopOffset);
        }
	}
    
    /**
     * Casts the context to the activity and decodes the iterator from startingIndex using the
     * activity's definer.
     */
    private ULJDictionaryIterator getDictionaryIterator(ArrayList<String> backForwardStrings, int startingIndex) {
        ULDictionaryActivity activity = (ULDictionaryActivity)context;
        return ULJDictionaryIterator.decode(backForwardStrings, startingIndex, activity.getDefiner());
    }

    
    //
    // BaseAdapter overridden methods
    //
    
	@Override
	public int getCount() {
		return cellModelList.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		// Positions outside the window give null.
		if ((position >= 0) && (position < cellModelList.size())) {
			item = cellModelList.get(position);
		}
		return item; 
	}

	@Override
	public long getItemId(int position) {
		// Ids follow positions, so a row's id shifts when rows are trimmed from the top.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row reports the same view type.
		return R.layout.dictionary_cell;
	}

	@Override
	public View getView(int position, View a_convertView, ViewGroup parent) {
		// The list may ask past the window's end; rows are appended until the position exists or
		// the chain ends.
		while (position >= cellModelList.size()) {
			if (!extendBottom()) {
				break;
			}
		}
		
		ULCellView cellView;
		if ((position >= 0) && (position < cellModelList.size())) {
			ULCellModel model = cellModelList.get(position);
			// The view comes from the model, so a_convertView is not reused.
			cellView = model.getCellView();
		} else {
			if (position < 0) {
				Log.d(ULDictionaryActivity.LOG_TAG, "Whoa! Negative position.");
			}
			String s = String.format("Position out of range: %d, (%d, %d)", position, 0, cellModelList.size());
			Log.d(ULDictionaryActivity.LOG_TAG, s);
			// Positions still out of range get a blank cell view.
			cellView = ULDictionaryCellView.create(context);
		}

		return cellView; 
	}

    
    //
    // OnScrollListener overridden methods
    //
    
	@Override
	public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Uses at most one of three branches (grow bottom, grow top, trim bottom), then separately
        // trims the top.
        if (cellModelList.size() == 0) {
        	return;
        }

        int viewHeight = view.getHeight();
        ULCellModel bottomCellModel = cellModelList.get(cellModelList.size() - 1);
        ULCellView bottomCellView = bottomCellModel.getCellView();
        int bottomCellBottom = bottomCellView.getBottom();
        
        boolean cellModelListHasChanged = false;
        boolean topIndexHasChanged = false;
        int newIndex = 0;
        int newTop = 0;
        
        // At or near the bottom with more entries after it.
        if (((visibleItemCount == 0) || (firstVisibleItem + visibleItemCount >= totalItemCount)) && bottomCellModel.hasNext()) {
            // For example, an 800 px view whose last row ends at 500 px appends up to 300 / 80 + 1
            // = 4 rows.
            int nCellsToAdd = (viewHeight - bottomCellBottom) / MINIMUM_LINE_HEIGHT + 1;
    		for (int k=0; k<nCellsToAdd; k++) {
    			if (extendBottom()) {
        			cellModelListHasChanged = true;
    			} else {
    				break;
    			}
    		}
        } else if ((visibleItemCount > 0) && (firstVisibleItem == 0)) {
        	// On reaching the top, one row is prepended. Selection moves to index 1 at the old
        	// first child's top, so the content stays still.
        	if (extendTop()) {
                cellModelListHasChanged = true;
                topIndexHasChanged = true;
                newIndex = firstVisibleItem + 1;
                ULCellView topCellView = (ULCellView)view.getChildAt(0);
                if (topCellView == null) {
                	newTop = 0;
                } else {
                    newTop = topCellView.getTop();
                }
        	}
        } else if ((visibleItemCount > 0) &&
                (firstVisibleItem + visibleItemCount + EXTRA_CELLS_ALLOWED_BELOW_BOTTOM < totalItemCount)) {
            // More than EXTRA_CELLS_ALLOWED_BELOW_BOTTOM cells exist below the visible
            // ones;  delete excess cells
			for (int k=totalItemCount-1; k>(firstVisibleItem + visibleItemCount + EXTRA_CELLS_ALLOWED_BELOW_BOTTOM); k--) {
        		// For example, with first 5, 6 visible and 30 total, this removes indices 29 down
        		// to 22, leaving 22 rows.
        		cellModelList.remove(k);
        		cellModelListHasChanged = true;
			}
        }

        // Keeps exactly one row above the first visible one. For example, first visible 4 removes
        // 3 rows, and that row becomes index 1 at its old top.
        if ((visibleItemCount > 0) && (firstVisibleItem > 1)) {
            ULCellView topCellView = (ULCellView)view.getChildAt(0);
            if (topCellView == null) {
            	newTop = 0;
            } else {
                newTop = topCellView.getTop();
            }
            for (int k=0; k<firstVisibleItem-1 && cellModelList.size() > 0; k++) {
            	cellModelList.remove(0);
        		cellModelListHasChanged = true;
            }
            topIndexHasChanged = true;
            if (cellModelList.size() > 1) {
            	newIndex = 1;
            } else {
            	newIndex = 0;
            }
        }
        
        // The adapter is notified before reselecting, so the list sees the new count.
        if (cellModelListHasChanged) {
        	notifyDataSetChanged();
        }
        if (topIndexHasChanged) {
        	ListView listView = (ListView)view;
        	listView.setSelectionFromTop(newIndex, newTop);
        }
	}
	
	@Override
	public void onScrollStateChanged (AbsListView view, int scrollState) {
		// Do nothing
	}

}
