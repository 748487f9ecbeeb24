/*
 * Supplies the text, background color and icon for one table column of host string rows. Each
 * instance is bound to one column type, and every call casts the row element to SwvHostStringItem.
 * The constructor fills two lookup tables once: colors indexed by the item's color value and icons
 * indexed by its type. The getters look values up in these tables after a range check, so an
 * out-of-range value falls back to null, which leaves the table's default.
 */
package com.fenvavio.swv.views.hoststrings;

import com.fenvavio.swv.views.hoststrings.model.SwvHostStringItem;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Colors and icons for a host string row, chosen by the item's color and type.
 */
public class SwvHostStringsColumnLabelProvider extends ColumnLabelProvider {
	/**
	 * Column type this provider renders, compared against the SwvHostStringItem column constants.
	 */
	private int index;
	Color[] colorTable;
	Image[] imageTable;

	public SwvHostStringsColumnLabelProvider(int idx) {
		index = idx;
		Display disp = PlatformUI.getWorkbench().getDisplay();
		colorTable = new Color[SwvHostStringItem.NUM_COLORS];
		// A slot left null, such as the default color, means no custom background. System colors
		// belong to the display and are not disposed here.
		colorTable[SwvHostStringItem.COLOR_DEFAULT] = null;
		colorTable[SwvHostStringItem.COLOR_RED] = disp.getSystemColor(SWT.COLOR_DARK_RED);
		colorTable[SwvHostStringItem.COLOR_GREEN] = disp.getSystemColor(SWT.COLOR_DARK_GREEN);
		colorTable[SwvHostStringItem.COLOR_GRAY] = disp.getSystemColor(SWT.COLOR_DARK_GRAY);
		colorTable[SwvHostStringItem.COLOR_BLACK] = disp.getSystemColor(SWT.COLOR_BLACK);
		colorTable[SwvHostStringItem.COLOR_BLUE] = disp.getSystemColor(SWT.COLOR_BLUE);
		colorTable[SwvHostStringItem.COLOR_BROWN] = disp.getSystemColor(SWT.COLOR_YELLOW);
		colorTable[SwvHostStringItem.COLOR_PURPLE] = disp.getSystemColor(SWT.COLOR_MAGENTA);

		imageTable = new Image[SwvHostStringItem.NUM_SEVERITY];
		// The default severity has no icon; the others are shared workbench images, which the
		// workbench owns.
		imageTable[SwvHostStringItem.SEV_DEFAULT] = null;
		ISharedImages msgimgs = PlatformUI.getWorkbench().getSharedImages();
		imageTable[SwvHostStringItem.SEV_ERROR] = msgimgs.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		imageTable[SwvHostStringItem.SEV_WARNING] = msgimgs.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
		imageTable[SwvHostStringItem.SEV_NOTE] = msgimgs.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
	}

	@Override
	public Color getBackground(Object element) {
		SwvHostStringItem item = (SwvHostStringItem) element;
		if (item.color >= 0 && item.color < SwvHostStringItem.NUM_COLORS) {
			return colorTable[item.color];
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		// Icons appear only in the text column, so a row shows one icon rather than one per cell.
		if (index == SwvHostStringItem.TEXT) {
			SwvHostStringItem item = (SwvHostStringItem) element;
			// Types outside 0 to 7 get no icon instead of indexing past the table.
			if (item.type >= 0 && item.type < SwvHostStringItem.NUM_SEVERITY) {
				return imageTable[item.type];
			}
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		String ret = null;
		SwvHostStringItem item = (SwvHostStringItem) element;
		// Only column types 0 to 5 get text; any other type shows an empty cell because ret stays
		// null.
		switch (index) {
		case SwvHostStringItem.TEXT:
		case SwvHostStringItem.TIME:
			ret = item.format(index);
			break;
		case SwvHostStringItem.TYPE:
		case SwvHostStringItem.COLOR:
		case SwvHostStringItem.REGISTER:
		case SwvHostStringItem.INDEX:
			ret = item.format(index);
			break;
		}
		return ret;
	}
}
