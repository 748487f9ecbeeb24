package com.fenvavio.swv.views.exptrace.variables;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels the rows of the globals tree (SwvSimpleIVariable): the name column and the type column.
 */
public class SwvGlobalVariablesLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		SwvSimpleIVariable variable = (SwvSimpleIVariable) element;
		if (columnIndex == 0) {
			return variable.getName();
		} else if (columnIndex == 1) {
			return variable.getTypeString();
		}
		return null;
	}
}
