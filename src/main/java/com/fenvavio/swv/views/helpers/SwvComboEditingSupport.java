/*
 * Edits an SwvExpressionItem's access type or trace type through a read-only drop-down, chosen by
 * the column type given at construction. The viewer gets an index from getValue to select in the
 * combo and hands the chosen index back to setValue. That index is mapped to a name from
 * SwvExpressionItem's name list, written to the item, and the row is refreshed. A row can be
 * edited only while its item is not tracing.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.views.exptrace.SwvExpressionItemColumnProvider;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SwvComboEditingSupport extends EditingSupport
{

	CellEditor comboEditor;
	int type;
	
	public SwvComboEditingSupport(ColumnViewer viewer,int type,String [] values)
	{
		super(viewer);
		this.type = type;
		Composite comp = null;
		Control control =viewer.getControl();
		// If the viewer's control is not a Composite, the cell editor is created with a null
		// parent.
		if ( control instanceof Composite) comp = (Composite)control;
		// The order of values must match the name list used in getValue and setValue, because only
		// indices pass between them.
		comboEditor = new ComboBoxCellEditor(comp,values,SWT.READ_ONLY | SWT.DROP_DOWN);
	}
	
	@Override
	protected boolean canEdit(Object element)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			return !item.isTracing();
		}
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return comboEditor;
	}

	@Override
	protected Object getValue(Object element)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			// Access type column, otherwise trace type
			if ( type == SwvExpressionItemColumnProvider.COL_TYPE_ACCESS_TYPE ) {
				String [] items = SwvExpressionItem.getAccessTypeNames();
				for ( int i = 0 ; i < items.length;i++) {
					// The returned index is the position of the item's current name in the name
					// list.
					if ( items[i].contentEquals(item.getAccessTypeString())) return i;
				}
			} else {
				String [] items = SwvExpressionItem.getTraceTypeNames();
				for ( int i = 0 ; i < items.length;i++) {
					if ( items[i].contentEquals(item.getTraceTypeString())) return i;
				}
			}
		}
		// A non-item row or a name not found in the list selects index 0, the first entry.
		return 0;
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		if ( element instanceof SwvExpressionItem) {
			SwvExpressionItem item = (SwvExpressionItem) element;
			if ( type == SwvExpressionItemColumnProvider.COL_TYPE_ACCESS_TYPE ) {
				// The value arrives as an Integer index into the name list and is turned back into
				// a name before it is stored.
				item.setAccessType(SwvExpressionItem.getAccessTypeNames()[((Integer)value).intValue()]);
			} else {
				item.setTraceType(SwvExpressionItem.getTraceTypeNames()[((Integer)value).intValue()]);
			}
			getViewer().update(element,null);
		}
	}

}
