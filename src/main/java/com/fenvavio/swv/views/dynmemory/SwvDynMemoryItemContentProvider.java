/*
 * Supplies a structured viewer's rows from the expression items of the SwvExpTraceManager last set
 * as input, dropping any null entries; until such a manager arrives the viewer gets an empty
 * array.
 */
package com.fenvavio.swv.views.dynmemory;

import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SwvDynMemoryItemContentProvider implements IStructuredContentProvider
{
    /**
     * Set only by inputChanged; input of any other type, including null, leaves the previous
     * manager in place.
     */
    private SwvExpTraceManager watchManager;
    
    public void               dispose()  {}
    
    public Object[]           getElements(Object inputElement)
    {
        if (watchManager != null)
        {
            // The inputElement argument is ignored; rows always come from the stored manager,
            // copied into a fresh typed array on each call.
            SwvExpressionItem[] items = watchManager.getWatchItems();
            ArrayList<SwvExpressionItem> itemlist = new ArrayList<SwvExpressionItem>();
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] != null)
                {
                    itemlist.add(items[i]);
                }
            }
            
            SwvExpressionItem[] elements = new SwvExpressionItem[itemlist.size()];
            itemlist.toArray(elements);
            return elements;
        }
        return new Object[0];
    }
    
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        if (newInput instanceof SwvExpTraceManager)
        {
            watchManager = (SwvExpTraceManager)newInput;
        }
    }
}
