package com.fenvavio.swv.views.interrupt.model;

import com.fenvavio.swv.model.SwvDataModel;

/**
 * Interrupt version of the tree model data holder ala swvDataGroup
 * 
 *
 */
public class SwvInterruptDataGroup extends SwvDataModel {
	public byte index;
	public byte depth;
	public short rows;
	public byte lost;
	public long totalCount = 0;
	public double currentTime;
	public double overheadTime;
	public double sleepTime;

	@Override
	public String format(int what) {
		return null;
	}

	double getCurrentTime() {
		return currentTime;
	}

	@Override
	public Object[] getData() {
		return new Object[0];
	}

	/**
	 * get the model child for the data represented by the provided name
	 * @param name name of the interrupt
	 * @return a SwvInterruptDataItem that can be modified or added
	 */
	public SwvInterruptDataItem getDataItem(String name) {
		SwvDataModel[] stuff = getChildren();
		for (int i = 0; i < stuff.length; i++) {
			// Every child is cast without a check, so all children of a group are taken to be
			// SwvInterruptDataItem.
			SwvInterruptDataItem irq = (SwvInterruptDataItem) stuff[i];
			if (irq.intName.equals(name))
				return irq;
		}
		// A new item is added with intName unset, so callers must set it; until they do, a later
		// lookup through this loop calls equals on a null name and throws.
		SwvInterruptDataItem irq = new SwvInterruptDataItem();
		addChild(irq);
		return irq;
	}

	double getOverheadTime() {
		return overheadTime;
	}

	double getSleepTime() {
		return sleepTime;
	}

	@Override
	public int postFixup() {
		int status = 0;
		SwvDataModel[] stuff = getChildren();
		for (int i = 0; i < stuff.length; i++) {
			if (stuff[i] instanceof SwvInterruptDataItem) {
				SwvInterruptDataItem irq = (SwvInterruptDataItem) stuff[i];
				// Each item gets the group's total before its own postFixup runs, so the item can
				// work with the current value.
				irq.totalCount = totalCount;
				status |= irq.postFixup();
			}
		}
		// lost bits 4 and 8 map to status bits 1 and 2
		if ((lost & SwvInterruptHeader.FlagSleepIncluded) != 0)
			status |= 1;
		// Bit 8 of lost has no named flag in SwvInterruptHeader; a set bit raises status bit 2.
		if ((lost & 8) != 0)
			status |= 2;
		return status;
	}

	@Override
	public int preFixup() {
		int status = 0;
		SwvDataModel[] stuff = getChildren();
		for (int i = 0; i < stuff.length; i++) {
			if (stuff[i] instanceof SwvInterruptDataItem) {
				SwvInterruptDataItem irq = (SwvInterruptDataItem) stuff[i];
				status |= irq.preFixup();
			}
		}
		return status;
	}
}
