/*
 * Base for cells whose neighbours are linked explicitly: previous and next return whatever models
 * the setters stored, and a null link ends navigation in that direction. Subclasses supply the
 * cell content and view.
 */
package com.obbelor.android.dictionary;

import android.content.Context;

import com.obbelor.android.ulapi.ULDictionaryNavigator;

public abstract class ULSpecialCellModel extends ULCellModel 
{
	////////////////////////////////////////////////////////////
	/// Member Variables
	////////////////////////////////////////////////////////////
	
	private ULCellModel previousCellModel = null;
	private ULCellModel nextCellModel = null;
	
	////////////////////////////////////////////////////////////
	/// Constructors, Getters, and Setters
	////////////////////////////////////////////////////////////
	
	public ULSpecialCellModel(Context context, ULDictionaryNavigator dictionaryNavigator)
	{
		super(context, dictionaryNavigator);
	}

	public ULCellModel getPreviousCellModel() 
	{
		return previousCellModel;
	}

	public void setPreviousCellModel(ULCellModel previousCellModel) 
	{
		this.previousCellModel = previousCellModel;
	}

	public ULCellModel getNextCellModel() 
	{
		return nextCellModel;
	}

	public void setNextCellModel(ULCellModel nextCellModel) 
	{
		this.nextCellModel = nextCellModel;
	}	
	
	////////////////////////////////////////////////////////////
	/// ULCellModel methods
	////////////////////////////////////////////////////////////	
	
	@Override
	public boolean hasPrevious()
	{
		// Both links start null, so a new cell reports no neighbours until it is linked. Each link
		// is one-way, and setting it does not update the other model.
		return previousCellModel != null;
	}
	
	@Override 
	public ULCellModel previous()
	{
		return previousCellModel;
	}
	
	@Override
	public boolean hasNext()
	{
		return nextCellModel != null;
	}
	
	@Override 
	public ULCellModel next()
	{
		return nextCellModel;
	}
}
