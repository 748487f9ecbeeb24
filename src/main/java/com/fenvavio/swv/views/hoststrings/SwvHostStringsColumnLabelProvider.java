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
	private int index;
	Color[] colorTable;
	Image[] imageTable;

	/**
	 * idx is the column type from the view's column table; it picks which field getText formats
	 * and whether getImage returns an icon.
	 */
	public SwvHostStringsColumnLabelProvider(int idx) {
		index = idx;
		Display disp = PlatformUI.getWorkbench().getDisplay();
		// Both tables have eight slots; slot 0 is null, meaning no background and no icon.
		colorTable = new Color[8];
		colorTable[0] = null;
		colorTable[2] = disp.getSystemColor(SWT.COLOR_DARK_RED);
		colorTable[3] = disp.getSystemColor(SWT.COLOR_DARK_GREEN);
		colorTable[7] = disp.getSystemColor(SWT.COLOR_DARK_GRAY);
		colorTable[1] = disp.getSystemColor(SWT.COLOR_BLACK);
		colorTable[4] = disp.getSystemColor(SWT.COLOR_BLUE);
		colorTable[6] = disp.getSystemColor(SWT.COLOR_YELLOW);
		colorTable[5] = disp.getSystemColor(SWT.COLOR_MAGENTA);

		// Only slots 1 to 3 get an icon (info, warning, error); slots 4 to 7 stay null.
		imageTable = new Image[8];
		imageTable[0] = null;
		ISharedImages msgimgs = PlatformUI.getWorkbench().getSharedImages();
		imageTable[3] = msgimgs.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		imageTable[2] = msgimgs.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
		imageTable[1] = msgimgs.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
	}

	@Override
	public Color getBackground(Object element) {
		SwvHostStringItem models = (SwvHostStringItem) element;
		// Colors outside 0 to 7 fall back to the default background instead of indexing past the
		// table.
		if (models.color >= 0 && models.color < 8) {
			return colorTable[models.color];
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		if (index == 0) {
			SwvHostStringItem models = (SwvHostStringItem) element;
			// Types outside 0 to 7 get no icon instead of indexing past the table.
			if (models.type >= 0 && models.type < 8) {
				return imageTable[models.type];
			}
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		String ret = null;
		SwvHostStringItem models = (SwvHostStringItem) element;
		// Only column types 0 to 5 get text; any other type shows an empty cell because ret stays
		// null.
		switch (index) {
		case 0:
		case 5:
			ret = models.format(index);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			ret = models.format(index);
			break;
		}
		return ret;
	}
}
