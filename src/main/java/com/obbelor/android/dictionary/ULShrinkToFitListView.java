/*
 * A ListView whose height can be set to fit its rows, capped at maxVisibleCount rows (3 by
 * default), by calling sizeToFit after the adapter is set. sizeToFit measures only the adapter's
 * first row and gives every row that height.
 */
package com.obbelor.android.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ULShrinkToFitListView extends ListView 
{
	////////////////////////////////////////////////////////////
	/// Member Variables
	////////////////////////////////////////////////////////////
	
	private int maxVisibleCount = 3;
	
	////////////////////////////////////////////////////////////
	/// Constructors, Getters, and Setters
	////////////////////////////////////////////////////////////
	
	public ULShrinkToFitListView(Context context)
	{
		super(context);
	}
	
	public ULShrinkToFitListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ULShrinkToFitListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}	
	
	public int getMaxVisibleCount() 
	{
		return maxVisibleCount;
	}

	public void setMaxVisibleCount(int maxVisibleCount) 
	{
		this.maxVisibleCount = maxVisibleCount;
	}
	
	////////////////////////////////////////////////////////////
	/// ULShrinkToFitListView methods
	////////////////////////////////////////////////////////////	
	
	public void sizeToFit()
	{
		// Nothing changes when there is no adapter, when the adapter is empty, or when the view
		// has no layout params yet.
		ListAdapter adapter = getAdapter();
		if(adapter != null)
		{
			int cellCount = adapter.getCount();
			if(cellCount > 0)
			{
				View firstChild = adapter.getView(0, null, this);
				ViewGroup.LayoutParams layoutParams =  getLayoutParams();
				if(firstChild != null && layoutParams != null)
				{
					// A measure spec of 0 means UNSPECIFIED with size 0, so the row reports its
					// natural height.
					firstChild.measure(0, 0);
					int cellHeight = firstChild.getMeasuredHeight();
					// Example: with 48 px rows, 5 rows and a cap of 3, the height is 3 × 48 = 144,
					// plus 48 / 5 = 9, giving 153 px. With 2 rows it is 96 px and nothing is
					// added.
					layoutParams.height = Math.min(cellCount, maxVisibleCount) * cellHeight;
					if(cellCount > maxVisibleCount)
					{
						// Show a fifth of the next cell to hint that the list scrolls.
						layoutParams.height += (cellHeight / 5);
					}
					setLayoutParams(layoutParams);
					requestLayout();
				}
			}
		}
	}
}
