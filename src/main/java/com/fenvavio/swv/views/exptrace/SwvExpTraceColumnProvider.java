/*
 * Labels one column of the expression trace table, chosen by index, for rows that are either
 * SwvExpTraceData or SwvExpTraceDataItem. A trace data item carries only a watch unit, so the
 * value and expression columns look up the matching SwvExpressionItem through the view's
 * SwvExpTraceManager. The value column formats the raw int with that item's format string and
 * stores the text back on the item with setFormattedValue, where the expression item table's value
 * column reads it.
 */
package com.fenvavio.swv.views.exptrace;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.exptrace.model.SwvExpTraceData;
import com.fenvavio.swv.views.exptrace.model.SwvExpTraceDataItem;
import com.fenvavio.swv.views.helpers.SwvColorProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

public class SwvExpTraceColumnProvider extends ColumnLabelProvider
{
    /**
     * Column this instance labels, compared against the SwvExpTraceDataItem column constants.
     */
    private int                       index;
    private SwvExpTraceView           view;
    private SwvColorProvider          colorProvider;
  
    // These are what we use to see if a format is a floating point
    private static final Pattern      formatPattern = Pattern.compile("(.*)\\%(\\d+\\$)?([-#+ 0,\\(])?(\\d+)?(\\.(\\d+))?(\\w)"); //$NON-NLS-1$
    /**
     * These are the floating point conversions accepted by java.util.Formatter.
     */
    private static final Pattern      floatFormat   = Pattern.compile("[eEfgGaA]"); //$NON-NLS-1$
    
    public SwvExpTraceColumnProvider(SwvExpTraceView view, int index)
    {
        this.view  = view;
        this.index = index;
        colorProvider = new SwvColorProvider();
    }

    /**
     * Returns null when there is no view, no manager, or no item with the data item's watch unit,
     * for example after that expression was deleted from the manager.
     */
    private SwvExpressionItem findExpressionItem(SwvExpTraceDataItem dataItem)
    {
        if (view != null)
        {
            SwvExpTraceManager mgr = view.getExpTraceManager();
            if (mgr != null)
            {
                return mgr.findExpTraceItem(dataItem.getWatchUnit());
            }
        }
        return null;
    }

    
    public Color getBackground(Object element)
    {
        if (element instanceof SwvExpTraceDataItem)
        {
            SwvExpTraceDataItem item = (SwvExpTraceDataItem)element;
            // Only the expression column is coloured, keyed by watch unit, so rows of one watch
            // unit share a colour.
            if (index == SwvExpTraceDataItem.EXPRESSION)
            {
                int unit = item.getWatchUnit();
                return colorProvider.getColor(unit);
            }
        }
        return null;
    }

    
    private String getExpression(SwvExpTraceDataItem dataItem)
    {
        String exp = null;
        SwvExpressionItem item = findExpressionItem(dataItem);
        if (item != null)
        {
            exp = item.getExpression();
        }
            
        if (exp == null)
        {
            // A trace row whose watch unit no longer matches any expression item shows this
            // placeholder instead of null.
            exp = "<removed>"; //$NON-NLS-1$
        }
        
        return exp;
    }

    
    private String getFormattedValue(SwvExpTraceDataItem dataItem)
    {
        String valString = null;
        SwvExpressionItem item = findExpressionItem(dataItem);
        if (item != null)
        {
            String formatString = item.getFormatString();
            int value = dataItem.getValue();
            
            // Only data read and write accesses use the user's format string. Every other type is
            // printed as eight hex digits, so -1 becomes "0xffffffff".
            if (dataItem.getAccessType() != SwvExpTraceDataItem.TYPE_DATA_READ &&
                dataItem.getAccessType() != SwvExpTraceDataItem.TYPE_DATA_WRITE)
            {
                // Other access types are shown in HEX, not in the format requested
                valString = String.format("0x%08x", value); //$NON-NLS-1$
            }
            else if (isFloatFormat(formatString))
            {
                // The 32 bits are reinterpreted, not converted: value 0x3f800000 becomes 1.0f
                // before formatting.
                valString = String.format(formatString, Float.intBitsToFloat(value));
            }
            else
            {
                valString = String.format(formatString, value);
            }
            
            // The trace line is value=text:format, so 255 with "%d" gives "255=255:%d".
            Activator.getDefault().trace("" + value + "=" + valString + ":" + formatString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            
            // Stored so the expression item table can show the latest value; when no item matched,
            // nothing is stored and null is returned.
            item.setFormattedValue(valString);
        }
        return valString;
    }
    
    /**
     * The greedy (.*) lets the last % that fits decide: "%d and %f" gives group 7 "f" and returns
     * true, "%x" returns false, and a null format throws inside the try and yields false.
     */
    private boolean isFloatFormat(String format)
    {
        try
        {
            // find() lets text follow the conversion, as in "%f V".
            Matcher m = formatPattern.matcher(format);
            if (m.find())
            {
                if (m.group(7) != null)
                {
                    return floatFormat.matcher(m.group(7)).matches();
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public String getText(Object element)
    {
        if (element instanceof SwvExpTraceData)
        {
            SwvExpTraceData item = (SwvExpTraceData)element;
            // Summary rows format themselves for any column index.
            return item.format(index);
        }
        else if (element instanceof SwvExpTraceDataItem)
        {
            SwvExpTraceDataItem item = (SwvExpTraceDataItem)element;
            switch (index)
            {
            case SwvExpTraceDataItem.VALUE:
                return getFormattedValue(item);
                
            case SwvExpTraceDataItem.EXPRESSION:
                return getExpression(item);
                
            default:
                // Columns other than value and expression use the data item's own formatting.
                return item.format(index);
            }
        }
        
        return null;
    }
}
