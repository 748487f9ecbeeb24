/*
 * Feeds the expression item table the non-null items of the SwvExpTraceManager given as viewer
 * input, as a fresh array on each call; with no manager yet it returns an empty array.
 */
package com.fenvavio.swv.views.exptrace;

import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SwvExpressionItemContentProvider implements IStructuredContentProvider
{
    /**
     * Replaced only when the new input is a SwvExpTraceManager; setting the input to null keeps
     * the old manager.
     */
    private SwvExpTraceManager watchManager;
	
	public 	void               dispose()  {}

	public 	Object[]           getElements (Object inputElement)
	{
		if (watchManager != null)
		{
			SwvExpressionItem[] items = watchManager.getWatchItems();
			ArrayList<SwvExpressionItem> itemlist = new ArrayList<SwvExpressionItem>();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null)
				{
					itemlist.add(items[i]);
				}
			}

			SwvExpressionItem[] elements = new SwvExpressionItem [itemlist.size()];
			itemlist.toArray(elements);
			return elements;
		}
		return new Object[0];
	}

	public 	void               inputChanged (Viewer viewer, Object oldInput, Object newInput)
	{
		if (newInput instanceof SwvExpTraceManager)
		{
			watchManager = (SwvExpTraceManager)newInput;
		}
	}
}
