/*
 * Draws a 13-pixel check box image for each cell from the subclass's isChecked answer and the
 * overridable isEnabled answer. One image per combination is cached in a four-slot array, so a
 * provider holds at most four images. Images are made lazily on the display of the viewer's
 * control and released by dispose.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Shows a column cell as a check box image, checked or not and greyed when disabled. The images
 * are drawn once and disposed with the viewer.
 */
public abstract class EmulatedNativeCheckBoxLabelProvider extends ColumnLabelProvider {

	private static final int SIZE = 13;

	private final ColumnViewer viewer;

	/** Indexed by checked * 2 + enabled. */
	private final Image[] images = new Image[4];

	public EmulatedNativeCheckBoxLabelProvider(ColumnViewer viewer) {
		this.viewer = viewer;
	}

	public abstract boolean isChecked(Object element);

	public boolean isEnabled(Object element) {
		return true;
	}

	@Override
	public Image getImage(Object element) {
		boolean checked = isChecked(element);
		boolean enabled = isEnabled(element);
		// Example: checked and disabled gives 2 + 0 = 2; unchecked and enabled gives 0 + 1 = 1.
		int index = (checked ? 2 : 0) + (enabled ? 1 : 0);
		if (images[index] == null) {
			images[index] = draw(viewer.getControl().getDisplay(), checked, enabled);
		}
		return images[index];
	}

	private static Image draw(Display display, boolean checked, boolean enabled) {
		Image image = new Image(display, SIZE, SIZE);
		// The GC is disposed before returning; the image itself belongs to the cache.
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(enabled ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, 0, SIZE, SIZE);
		gc.setForeground(display.getSystemColor(enabled ? SWT.COLOR_WIDGET_FOREGROUND : SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRectangle(0, 0, SIZE - 1, SIZE - 1);
		if (checked) {
			gc.setLineWidth(2);
			// A two-pixel tick through the points (3,6), (5,9) and (10,3).
			gc.drawPolyline(new int[] { 3, 6, 5, 9, 10, 3 });
		}
		gc.dispose();
		return image;
	}

	private void disposeImages() {
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				images[i].dispose();
				// Slots are reset to null so a later getImage draws a new image instead of
				// returning a disposed one.
				images[i] = null;
			}
		}
	}

	@Override
	public void dispose() {
		disposeImages();
		super.dispose();
	}
}
