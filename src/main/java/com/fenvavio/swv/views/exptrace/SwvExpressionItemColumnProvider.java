/*
 * Labels one column of the expression item table, chosen by the type constant: text, tooltips,
 * background and foreground colours, and an arrow image for the trace type and access type
 * columns. Expression cells are coloured by watch unit and value cells are highlighted while the
 * item reports a change. The arrow image is a static field shared by every instance; it is created
 * on first use and disposed and cleared by whichever instance is disposed, after which the next
 * request loads it again.
 */
package com.fenvavio.swv.views.exptrace;

import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.helpers.SwvColorProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SwvExpressionItemColumnProvider extends ColumnLabelProvider
{
    /**
     * Values for type; getText handles only some of them, so COL_TYPE_WATCH_UNIT and
     * COL_TYPE_BUTTON cells get null text.
     */
    public static final int         COL_TYPE_EXPRESSION  = 0;
    public static final int         COL_TYPE_ADDRESS     = 1;
    public static final int         COL_TYPE_WATCH_UNIT  = 3;
    public static final int         COL_TYPE_ACCESS_TYPE = 4;
    public static final int         COL_TYPE_SIZE        = 5;
    public static final int         COL_TYPE_VALUE       = 6;
    public static final int         COL_TYPE_FORMAT_STRING = 7;
    public static final int         COL_TYPE_ENABLE_TRACE = 8;
    public static final int         COL_TYPE_BUTTON = 9;
    public static final int         COL_TYPE_TRACE_TYPE = 10;

    private static final String     HEX_PREFIX = "0x"; //$NON-NLS-1$
    
    private int                     type;
    private SwvColorProvider        colorProvider;
    
    /**
     * Shared across all instances and created lazily by getArrowCached; see dispose.
     */
    private static Image            arrows = null;

    public SwvExpressionItemColumnProvider(int type)
    {
        this.type = type;
        colorProvider = new SwvColorProvider();
    }
    
    public Color getBackground(Object element)
    {
        if (element instanceof SwvExpressionItem )
        {
            SwvExpressionItem item = (SwvExpressionItem) element;
            // Expression cells use the per-watch-unit colour; value cells use the changed colour
            // only while hasChanged is true and otherwise keep the default background.
            if (type == COL_TYPE_EXPRESSION)
            {
                int unit = item.getWatchUnit();
                return colorProvider.getColor(unit);
            }
            else if (type == COL_TYPE_VALUE)
            {
                // Mark with some highlight if the value has changed
                if (item.hasChanged()) {
                    return colorProvider.getChangedColor();
                }
            }
        }
        
        return null;
    }
    
    public Color getForeground(Object element)
    {
        if (element instanceof SwvExpressionItem )
        {
            SwvExpressionItem item = (SwvExpressionItem) element;
            // While an item is tracing, its trace type and access type cells are greyed, matching
            // the tooltip that tells the user to disable trace first. Display.getCurrent() is
            // non-null only on the UI thread, where the viewer calls label providers.
            if (item.isTracing() && (type == COL_TYPE_TRACE_TYPE || type == COL_TYPE_ACCESS_TYPE))
            {
                return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
            }
        }
        return null;
    }
    
    public Image getImage(Object element)
    {
        if (type == COL_TYPE_TRACE_TYPE)
        {
            return getArrowCached();
        }
        else if (type == COL_TYPE_ACCESS_TYPE)
        {
            return getArrowCached();
        }

        return null;
    }
    
    /**
     * Loads the icon from the com.fenvavio.swv bundle once; later calls return the same Image
     * until dispose clears the field.
     */
    private Image getArrowCached()
    {
        if (arrows == null)
        {
            ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.swv", "icons/arrows_2.gif"); //$NON-NLS-1$ //$NON-NLS-2$
            arrows = descriptor.createImage();
        }
        return arrows;
    }
    
    public String getText(Object element)
    {
        if (element instanceof SwvExpressionItem)
        {
            SwvExpressionItem item = (SwvExpressionItem)element;
            
            switch (type)
            {
            case COL_TYPE_ADDRESS:
                // No zero padding: address 255 shows as "0xff", and a negative int shows as the
                // eight hex digits of its two's complement.
                return HEX_PREFIX + Integer.toHexString(item.getAddress());
            case COL_TYPE_SIZE:
                return Integer.toString(item.getSizeofExpression());
            case COL_TYPE_VALUE:
                // Shows the text stored on the item by setFormattedValue, which
                // SwvExpTraceColumnProvider calls when it labels a trace value.
                return item.getFormattedValue();
            case COL_TYPE_EXPRESSION:
                return item.getExpression();
            case COL_TYPE_ACCESS_TYPE:
                return item.getAccessTypeString();
            case COL_TYPE_FORMAT_STRING:
                return item.getFormatString();
            case COL_TYPE_ENABLE_TRACE:
                return null;            // Always return null
            case COL_TYPE_TRACE_TYPE:
                return item.getTraceTypeString();
            }
        }
        
        return null;
    }
    
    public String getToolTipText(Object element)
    {
        if (element instanceof SwvExpressionItem)
        {
            SwvExpressionItem item = (SwvExpressionItem) element;
            
            switch (type)
            {
            case COL_TYPE_EXPRESSION:
                // The localized pattern receives the address and the size of the expression as its
                // two arguments.
                return String.format (Messages.getString("SwvExpressionItemColumnProvider.0"),  //$NON-NLS-1$
                                      new Object[] { item.getAddress(), item.getSizeofExpression() });
            case COL_TYPE_TRACE_TYPE:
                if (item.isTracing())
                {
                    return "Trace type - disable trace on this item and click here to change trace type"; //$NON-NLS-1$
                }
                else
                {
                    return "Trace type - click here to change trace type"; //$NON-NLS-1$
                }
            }
        }
        return null;
    }
    
    public void dispose()
    {
        // Disposing any one column provider frees the image for all of them; resetting to null
        // makes a later getImage create a fresh Image instead of returning a disposed one.
        if (arrows != null)
        {
            arrows.dispose();
            arrows = null;
        }
    }    
}
