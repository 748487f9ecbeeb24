/*
 * Supplies the text of each cell in the globals table. It picks the variable's name or its type
 * string by comparing the column index with the ordinal positions of the dialog's column enum.
 */
package com.fenvavio.swv.views.exptrace.variables;

import com.fenvavio.swv.views.exptrace.SwvExpTraceAddDialog.globalTreeColumns;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels the rows of the globals tree (SwvSimpleIVariable): the name column and the type column.
 */
public class SwvGlobalVariablesLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// No column shows an icon.
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		SwvSimpleIVariable variable = (SwvSimpleIVariable) element;
		if (columnIndex == globalTreeColumns.NAME.ordinal()) {
			return variable.getName();
		} else if (columnIndex == globalTreeColumns.TYPE.ordinal()) {
			return variable.getTypeString();
		}
		// Any column other than those two gets no text.
		return null;
	}
}
