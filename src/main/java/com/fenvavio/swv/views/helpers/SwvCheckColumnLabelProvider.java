/*
 * Renders a check box column that is checked only when the row is an SwvExpressionItem that is
 * tracing, shows no text, and is never enabled for toggling.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.utils.gui.EmulatedNativeCheckBoxLabelProvider;

import org.eclipse.jface.viewers.ColumnViewer;

public class SwvCheckColumnLabelProvider extends EmulatedNativeCheckBoxLabelProvider {

	public SwvCheckColumnLabelProvider(ColumnViewer viewer)
	{
		super(viewer);
	}

	@Override
	public String getText(Object element)
	{
		return null;
	}
	
	@Override
	public boolean isChecked(Object element)
	{
		if ( element instanceof SwvExpressionItem) {
			return ((SwvExpressionItem)element).isTracing();
		}
		return false;
	}

	@Override
	public boolean isEnabled(Object element)
	{
		return false;
	}

}
