/*
 * Supplies viewer column text by asking each SwvDataModel element to format itself with the column
 * type fixed at construction; any other element gets null text.
 */
package com.fenvavio.swv.model;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * This is the label provider for the view.
 * 
 */
public class SwvDataModelColumnLabelProvider extends ColumnLabelProvider {

	private int type;

	public SwvDataModelColumnLabelProvider (int type) {
		super ();
		this.type = type;
	}
	
	public String getText (Object element) {
		if (element instanceof SwvDataModel) {
			return ((SwvDataModel)element).format(getType());
		}
		return null;
	}

	public int getType() {
		return type;
	}

}
