/*
 * Holds received host strings as child models. getData returns only the children that are
 * SwvHostStringItem, as a typed array, so other kinds of children never reach the table. New rows
 * are made through newDataItem, which creates an item and attaches it as a child before returning
 * it.
 */
package com.fenvavio.swv.views.hoststrings;

import com.fenvavio.swv.model.SwvDataModel;
import com.fenvavio.swv.views.hoststrings.model.SwvHostStringItem;

import java.util.ArrayList;

/**
 * HostStrings data container
 */
public class SwvHostStringList extends SwvDataModel {
	public double first_time;
	public double last_time;
	public int first_index;
	public int strings_count;
	public boolean returned_all;
	public int count;

	@Override
	public Object[] getData() {
		// return all but us, our children are the data
		ArrayList<SwvDataModel> array = new ArrayList<SwvDataModel>();
		SwvDataModel[] all = getChildren();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof SwvHostStringItem) {
				array.add(all[i]);
			}
		}
		SwvHostStringItem[] ret = new SwvHostStringItem[array.size()];
		array.toArray(ret);
		return ret;
	}

	/**
	 * The item is already attached when it is returned, so callers only fill in its fields.
	 */
	public SwvHostStringItem newDataItem() {
		SwvHostStringItem kid = new SwvHostStringItem();
		addChild(kid);
		return kid;
	}

	@Override
	public int postFixup() {
		return 0;
	}

	@Override
	public int preFixup() {
		return 0;
	}

	@Override
	public String format(int columnNum) {
		return null;
	}
}
