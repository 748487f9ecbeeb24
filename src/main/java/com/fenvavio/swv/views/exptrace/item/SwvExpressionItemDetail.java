/*
 * Holds an expression item's persisted settings (expression, format, access-type name, trace-type
 * name and tracing flag) and moves them between a SwvExpressionItem and an IMemento. save writes
 * one "Item" child, and loadDetail reads those attributes back, returning null if any of them is
 * absent. load rebuilds the item through the trace manager, applies the type names, and restarts
 * tracing if it was on, reporting errors instead of throwing them.
 */
package com.fenvavio.swv.views.exptrace.item;

import com.fenvavio.swv.Activator;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.ui.IMemento;

public class SwvExpressionItemDetail {

	protected String expression;
	protected String formatString;
	protected String accessType;
	protected String traceType;
	protected boolean isTracing = false;

	public static final String TAG_ITEM = "Item"; //$NON-NLS-1$
	private static final String TAG_EXPRESSION = "Expression"; //$NON-NLS-1$
	private static final String TAG_FORMAT = "Format"; //$NON-NLS-1$
	private static final String TAG_ACCESS = "Access"; //$NON-NLS-1$
	private static final String TAG_TRACETYPE = "TraceType"; //$NON-NLS-1$
	private static final String TAG_TRACING = "Tracing"; //$NON-NLS-1$
	
	public SwvExpressionItemDetail(String expression, String formatString, String accessType, String traceType, boolean isTracing)
	{
		this.expression = expression;
		this.formatString = formatString;
		this.accessType = accessType;
		this.traceType = traceType;
		this.isTracing = isTracing;
	}
	
	/**
	 * Stores display names, which load sends back through the name setters; a name that no longer
	 * matches falls back to the first entry.
	 */
	public SwvExpressionItemDetail(SwvExpressionItem expItem)
	{
		expression = expItem.getExpression();
		formatString = expItem.getFormatString();
		accessType = expItem.getAccessTypeString();
		traceType = expItem.getTraceTypeString();
		isTracing = expItem.isTracing();
	}
	
	
	public void save(IMemento memento)
	{
		// Writes under a new child; loadDetail must be given that child, not the parent.
		IMemento child = memento.createChild(TAG_ITEM);
		child.putString(TAG_EXPRESSION, expression);
		child.putString(TAG_FORMAT, formatString);
		child.putString(TAG_ACCESS, accessType);
		child.putString(TAG_TRACETYPE, traceType);
		child.putBoolean(TAG_TRACING, isTracing);
	}
	
	public static SwvExpressionItemDetail loadDetail(IMemento memento)
	{
		if (memento == null) return null;
		
		String loadedExp = memento.getString(TAG_EXPRESSION);
		String loadedFormat = memento.getString(TAG_FORMAT);
		String loadedAccess = memento.getString(TAG_ACCESS);
		String loadedTraceType = memento.getString(TAG_TRACETYPE);
		Boolean loadedTracing = memento.getBoolean(TAG_TRACING);
		
		// All five attributes are required; when loadDetail returns null, load does nothing.
		if ((loadedExp != null) && (loadedFormat != null) && (loadedAccess != null) && (loadedTraceType != null) && (loadedTracing != null))
		{
			return new SwvExpressionItemDetail(loadedExp, loadedFormat, loadedAccess, loadedTraceType, loadedTracing.booleanValue());
		}
		else
			return null;
	}
	
	public static void load(IMemento memento, SwvExpTraceManager expTraceManager, ColumnViewer expressionItemViewer)
	{
		SwvExpressionItemDetail detail = SwvExpressionItemDetail.loadDetail(memento);
		SwvExpressionItemDetail.load(detail, expTraceManager, expressionItemViewer);
	}
	
	public static void load(SwvExpressionItemDetail detail, SwvExpTraceManager expTraceManager, ColumnViewer expressionItemViewer)
	{
		if (detail == null) return;
		
    	SwvExpressionItem item = null;
		try 
		{
			item = expTraceManager.createExpressionItem(expressionItemViewer, detail.getExpression(), detail.getFormat());

			// The types must be set before addTrace, because the no-argument addTrace uses the
			// stored values.
			item.setTraceType(detail.getTraceType());
			item.setAccessType(detail.getAccessType());
			
			if (detail.isTracing())
			{
				try 
				{
					// A trace failure, such as no free watch unit, is reported but leaves the
					// created item in place.
					item.addTrace();
				} 
				catch (Exception e)
				{
					Activator.getDefault().reportError(e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			// An MI2CDIException, such as the one variable resolution throws, is reported with the
			// expression and its detail message; other exceptions go to reportException.
			if (e instanceof MI2CDIException)
	    	{
	    		Reporter.reportError("SwvExpressionItemDetail", String.format(com.fenvavio.swv.views.exptrace.Messages.getString("SwvExpTraceView.26"),  //$NON-NLS-1$ //$NON-NLS-2$
	    				detail.getExpression(), ((MI2CDIException)e).getDetailMessage()));
	    	}
	    	else
	    	{
	    		Activator.getDefault().reportException(e);
	    	}
		}
	}
	
	public String getExpression()
	{
		return expression;
	}

	public String getFormat()
	{
		return formatString;
	}

	public String getAccessType()
	{
		return accessType;
	}

	public String getTraceType()
	{
		return traceType;
	}

	public boolean isTracing()
	{
		return isTracing;
	}
}
