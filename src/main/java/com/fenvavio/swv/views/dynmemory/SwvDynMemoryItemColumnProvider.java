/*
 * Supplies the text, tooltip and background colour for one table column, chosen by the column type
 * given to the constructor. Text and colour are read from each SwvExpressionItem row.
 */
package com.fenvavio.swv.views.dynmemory;

import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.helpers.SwvColorProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class SwvDynMemoryItemColumnProvider extends ColumnLabelProvider
{
	/**
	 * Each column id is matched against the type passed to the constructor; ids without a case in
	 * getText give null text.
	 */
	public static final int COL_TYPE_EXPRESSION 	= 0;
	public static final int COL_TYPE_ADDRESS 		= 1;
	public static final int COL_TYPE_WATCH_UNIT	= 3;
	public static final int COL_TYPE_ACCESS_TYPE    = 4;
	public static final int COL_TYPE_SIZE 	= 5;
	public static final int COL_TYPE_VALUE 			= 6;
	public static final int COL_TYPE_FORMAT_STRING  = 7;  
	public static final int COL_TYPE_ENABLE_TRACE   = 8;
	public static final int COL_TYPE_BUTTON 		= 9;
	
	private static final String HEX_PREFIX = "0x";
	
	private int type;
	private SwvColorProvider colorProvider;
	
	public SwvDynMemoryItemColumnProvider( int type )		
	{
		this.type = type;
		this.colorProvider = new SwvColorProvider();
	}
	
	@Override
	public Color getBackground( Object element )
	{
		if ( element instanceof SwvExpressionItem )
		{
			SwvExpressionItem item = ( SwvExpressionItem ) element;
			// The expression cell takes a colour for the item's watch unit, so rows on the same
			// unit share a colour.
			if (type == COL_TYPE_EXPRESSION )
			{
				int watchUnit = item.getWatchUnit();
				return colorProvider.getColor( watchUnit );
			}
			else if(type == COL_TYPE_VALUE )
			{
				// The value cell is highlighted only while the item reports a change; otherwise
				// null keeps the table's default colour.
				if(item.hasChanged())
					return colorProvider.getChangedColor();
			}
		}
		return null;
	}

	public Image getImage(Object element)
	{
		return null;
	}

	public String getText(Object element)
	{
		String text = null;
		
		if ( element instanceof SwvExpressionItem )
		{
			SwvExpressionItem item = ( SwvExpressionItem ) element;			
			switch( type )
			{
				case COL_TYPE_EXPRESSION:
					text = item.getExpression();
					break;
				case COL_TYPE_ADDRESS:
					// The address is shown in hex, so 4096 appears as "0x1000".
					text = HEX_PREFIX + Integer.toHexString(item.getAddress());
					break;
				case COL_TYPE_SIZE:
					text = Integer.toString(item.getSizeofExpression());
					break;
				case COL_TYPE_VALUE:
					text = item.getFormattedValue();
					break;
				case COL_TYPE_FORMAT_STRING:
					text = item.getFormatString();
					break;
				case COL_TYPE_ENABLE_TRACE:
					text = null;
					break;
				// The watch unit, access type and button columns have no case here and show no
				// text.
				default:
					break;
			}
		}
		
		return text;
	}
	@Override
	public String getToolTipText(Object element)
	{
		String text = null;
		if ( element instanceof SwvExpressionItem )
		{
			SwvExpressionItem item = ( SwvExpressionItem ) element;			
			switch( type )
			{
				case COL_TYPE_EXPRESSION:
					// Only the expression column has a tooltip, for example "address=0x1000,
					// sizeof=4".
					text = String.format("address=0x%x, sizeof=%d",item.getAddress(), item.getSizeofExpression());
					break;
				default:
					break;
			}
		}		
		
		return text;
	}
}
