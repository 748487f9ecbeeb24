/*
 * Holds one static table of four pastel colors plus a yellow highlight color, created once when
 * the class loads on the workbench display. Only the four table colors are released by dispose,
 * since the yellow comes from the display's system colors.
 */
package com.fenvavio.swv.views.helpers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class SwvColorProvider
{
	static Color[] colorTable; 
	static Color changedColor;  
	static final int SATURATION = 187;
	static {
		Display display =  PlatformUI.getWorkbench().getDisplay();
		colorTable = new Color[]{
			new Color(display, SATURATION, 255, SATURATION),
			new Color(display, SATURATION, 255, 255),
			new Color(display, SATURATION, SATURATION, 255),
			new Color(display, 255, SATURATION, 255),
		}; 
		if (!display.isDisposed()) {
			changedColor = display.getSystemColor(SWT.COLOR_YELLOW);
		}
	};
	public static void dispose()
	{
		for (int n = 0;n < colorTable.length;n++)
		{
			colorTable[n].dispose();
		}
	}
	
	public SwvColorProvider()
	{
	}

	public Color getChangedColor()
	{
		return changedColor;
	}
	
	public Color getColor(int tableIndex)
	{
		// An index outside 0 to 3, for example 4 or -1, returns null rather than throwing.
		return (tableIndex < colorTable.length && tableIndex >= 0) ? colorTable[tableIndex] : null;
	}

}
