/*
 * Labels the function-name column from the model's NAME column and adds a quick tooltip that
 * offers a source link and the function's size.
 */
package com.fenvavio.swv.views.profile;

import com.fenvavio.swv.model.SwvDataModelColumnLabelProvider;
import com.fenvavio.swv.views.profile.model.SwvProfileDataItem;

import org.eclipse.swt.graphics.Point;

public class SwvFunctionLabelProvider extends SwvDataModelColumnLabelProvider {

	public SwvFunctionLabelProvider() {
		super(SwvProfileDataItem.NAME);
	}

	public int getToolTipDisplayDelayTime(Object object) {
		return 100;
	}

	public Point getToolTipShift(Object object) {
		return new Point(10, -5);
	}

	public String getFunctionSize(Object element) {
		if (element instanceof SwvProfileDataItem) {
			return ((SwvProfileDataItem)element).format(SwvProfileDataItem.FUNCTION_SIZE);
		}
		return "0"; //$NON-NLS-1$
	}

	public String getToolTipText(Object element) {

		String function = getText(element);
		StringBuilder tooltip= new StringBuilder();

		// A null name or one starting with '<' gets no link and no size. A null name is appended
		// as the text null.
		if (function==null || function.charAt(0)=='<') {
			tooltip.append(function);

		} else {
			//  Add the link
			tooltip.append("<a>"); //$NON-NLS-1$
			tooltip.append(function);
			tooltip.append("</a>"); //$NON-NLS-1$
			tooltip.append(" (click to view source)"); //$NON-NLS-1$
			tooltip.append(" size: ");//$NON-NLS-1$
			tooltip.append(getFunctionSize(element));
		}
		
		return tooltip.toString();
	}

	/**
	 * Tooltip stays up for 5000 ms after a 100 ms delay.
	 */
	public int getToolTipTimeDisplayed(Object object) {
		return 5000;
	}

}
