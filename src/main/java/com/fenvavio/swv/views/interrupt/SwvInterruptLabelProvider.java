package com.fenvavio.swv.views.interrupt;

import com.fenvavio.swv.model.SwvDataModelColumnLabelProvider;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptDataItem;

import org.eclipse.swt.graphics.Point;

public class SwvInterruptLabelProvider extends SwvDataModelColumnLabelProvider  {

  //
  // Constructor
  //
  public SwvInterruptLabelProvider ()
  {
    // NAME is the function column; the viewer uses this provider only for that type.
    super( SwvInterruptDataItem.NAME );
  }

  @Override
  public int    getToolTipDisplayDelayTime( Object object) { return 100; }
  @Override
  public Point  getToolTipShift           ( Object object) { return new Point( 10, -5); }
  @Override
  public int    getToolTipTimeDisplayed   ( Object object) { return 5000; }

  //
  // Return the specfic tooltip
  //
  @Override
  public String getToolTipText(Object element)
  {
    String tooltip = null;

    // Extract the function name if any
    String function = getText( element);
    // The tooltip is the text between the first ':' and the first '[', e.g. "3:Handler[2]" gives
    // "Handler". With no ':', or a '[' before the ':', the whole cell text is shown.
    int start = function.indexOf(':');
    if (start >= 0)
    {
      int end = function.indexOf('[');
      if (end > start)
      {
        tooltip = function.substring( start + 1, end);
      }
    }

    if (tooltip == null)
    {
      // No function name
      tooltip = function;
    }
    else
    {
      // Found function
      tooltip = "<a>" + tooltip + "</a> (click to view source)";
    }
    return tooltip;
  }
}
