/*
 * Text cell editing for SwvExpressionItem rows. The format string column edits the item's format
 * string. Every other column shows the formatted value and passes the typed text to
 * setValueInTarget. Only the enable-trace and access-type columns are locked while the item is
 * tracing.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.views.exptrace.SwvExpressionItemColumnProvider;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SwvExpressionEditingSupport extends EditingSupport
{

	CellEditor textEditor;
	int type;
	
	public SwvExpressionEditingSupport(ColumnViewer viewer,int type)
	{
		super(viewer);
		this.type = type;
		Composite comp = null;
		Control control =viewer.getControl();
		// If the viewer's control is not a Composite, the text editor gets a null parent.
		if ( control instanceof Composite) comp = (Composite)control;
		textEditor = new TextCellEditor(comp);
	}
	
	@Override
	protected boolean canEdit(Object element)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			// The enable trace and access type columns are only editable while not tracing
			if ( type == SwvExpressionItemColumnProvider.COL_TYPE_ENABLE_TRACE || type == SwvExpressionItemColumnProvider.COL_TYPE_ACCESS_TYPE) {
				return !item.isTracing();
			} else return true;
		}
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return textEditor;
	}

	@Override
	protected Object getValue(Object element)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			// Format string column
			return (type == SwvExpressionItemColumnProvider.COL_TYPE_FORMAT_STRING) ? item.getFormatString() : item.getFormattedValue();
		}
		// For a row that is not an SwvExpressionItem, the editor gets null.
		return null;
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			switch ( type ) {
			case SwvExpressionItemColumnProvider.COL_TYPE_FORMAT_STRING:
				// Every type other than the format string writes the entered text to the target.
				item.setFormatString((String) value);
				break;
			default:
				item.setValueInTarget((String)value);
				break;
			}
			// The row is refreshed so its labels show the value just stored.
			getViewer().update(element,null);
		}
	}

}
