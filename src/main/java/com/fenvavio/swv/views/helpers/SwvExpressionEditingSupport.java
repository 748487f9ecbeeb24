package com.fenvavio.swv.views.helpers;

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
		if ( control instanceof Composite) comp = (Composite)control;
		textEditor = new TextCellEditor(comp);
	}
	
	@Override
	protected boolean canEdit(Object element)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			// Columns 8 and 4 are only editable while not tracing
			if ( type == 8 || type == 4) {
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
			// 7 = format column
			return (type == 7) ? item.getFormatString() : item.getFormattedValue();
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			switch ( type ) {
			case 7:
				// Every type other than 7 writes the entered text to the target.
				item.setFormatString((String) value);
				break;
			default:
				item.setValueInTarget((String)value);
				break;
			}
			getViewer().update(element,null);
		}
	}

}
