/*
 * Paints each profile cell as a bar whose width is the item's integer column value taken as a
 * percent of the cell width, then draws the formatted value over it. For each cell the viewer
 * calls erase and then paint. erase clears the foreground flag so the native text is not drawn,
 * which leaves paint to draw the text itself; measure does nothing. The method field picks either
 * a red-to-green gradient clipped to the bar width or a flat cyan rectangle, and any other value
 * draws text only. update gives the cell plain text from the same column.
 */
package com.fenvavio.swv.views.profile;

import com.fenvavio.swv.views.profile.model.SwvProfileDataItem;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;

/**
 * Owner drawn label provider that paints a percentage
 * bar behind the formatted value of a profile column
 */
public class SwvBarLabelProvider extends OwnerDrawLabelProvider {

	/**
	 * System colors shared by every instance; they belong to the display, and nothing here
	 * disposes them.
	 */
	static final Color cyan = Display.getDefault().getSystemColor(SWT.COLOR_CYAN);
	static final Color green = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
	static final Color red = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	/**
	 * Accepted values for the method argument; anything else skips the bar.
	 */
	public static final int METHOD_GRADIENT = 1;
	public static final int METHOD_BAR = 2;
	
	private Tree tree;
	/**
	 * Model column read from the item, separate from the widget column index that paint receives
	 * in event.index.
	 */
	private int column;
	private int method;

	public SwvBarLabelProvider(Tree tree, int column, int method) {
		super();
		this.tree = tree;
		this.column=column;
		this.method = method;
	}
	
	protected void measure(Event event, Object element) {}
	
	protected void paint(Event event, Object element) {
		if (element instanceof SwvProfileDataItem) {
			SwvProfileDataItem item = (SwvProfileDataItem)element;
			int percent = item.getInt(column);
			String text = item.format(column);
			// The width comes from the widget column, while percent and text come from the model
			// column, so the two indexes can differ.
			int cellWidth = tree.getColumn(event.index).getWidth();
			// Multiplying before dividing keeps precision: width 200 and percent 37 give 7400/100
			// = 74 px. Percent 0 still gives 1 px.
			int barSize = Math.max(1, (cellWidth * percent) / 100);
			int alpha;
			if ((event.detail & SWT.SELECTED) == 0) {
				alpha=255;
			} else {
				alpha=125; // translucent bar on selected rows
			}
			switch (method) {
			case METHOD_GRADIENT:
				GC gc = event.gc;
				// The GC is shared with the rest of the tree's painting, so colors, alpha and
				// clipping are saved here and restored below.
				Color oldForeground = gc.getForeground();
				Color oldBackground = gc.getBackground();
				gc.setForeground(red);
				gc.setBackground(green);
				int oldAlpha = gc.getAlpha();
				gc.setAlpha(alpha);
				Rectangle oldClipping = gc.getClipping();
				// limit the area to paint in
				Rectangle newClipping = gc.getClipping();
				// Only the width is narrowed. The gradient below still spans the whole cell, so a
				// 37% bar shows only the red-side 37% of a full red-to-green ramp.
				newClipping.width = barSize;
				gc.setClipping(newClipping);
				// paint the bar
				gc.fillGradientRectangle(event.x, event.y, cellWidth, event.height, false);
				gc.setClipping(oldClipping);
				// restore colors and alpha
				gc.setForeground(oldForeground);
				gc.setBackground(oldBackground);
				gc.setAlpha(oldAlpha);
				break;
			case METHOD_BAR:
				gc = event.gc;
				oldBackground = gc.getBackground();
				oldAlpha = gc.getAlpha();
				gc.setAlpha(alpha);
				gc.setBackground(cyan);
				// The flat bar is drawn at its real width, so no clipping is needed here.
				gc.fillRectangle(event.x, event.y, barSize, event.height);
				gc.setBackground(oldBackground);
				gc.setAlpha(oldAlpha);
				break;
			default:
			}
			// draw text on top of bar
			TextLayout layout = new TextLayout(event.display);
			layout.setText(text);
			// draw it 4 pixels in, left aligned
			layout.draw(event.gc, event.x + 4, event.y);
			layout.dispose();
		}

	}

	protected void erase(Event event, Object element) {
		if (element instanceof SwvProfileDataItem) {
		// Only profile items suppress native text; other elements keep the default drawing.
		event.detail &= ~SWT.FOREGROUND;
		}
	}

	public void update(ViewerCell cell) {
		Object element = cell.getElement();

		// Other elements are left untouched.
		if (!(element instanceof SwvProfileDataItem)) {
			return;
		}
		SwvProfileDataItem item = (SwvProfileDataItem)element;
		cell.setText(item.format(column));
		
	}

}
