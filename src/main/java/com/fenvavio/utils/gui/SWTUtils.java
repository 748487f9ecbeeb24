/*
 * Static helpers for SWT GridLayout: one creates a composite that fills its parent, with a given
 * column count and the parent's font; the other attaches GridData with a style and a horizontal
 * span to a control.
 */
package com.fenvavio.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Grid layout helpers.
 */
public final class SWTUtils {

	private SWTUtils() {
	}

	/**
	 * @return a new composite filling its parent, with a GridLayout of the given columns
	 */
	public static Composite createStandardComposite(Composite parent, int numColumns) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(numColumns, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());
		return composite;
	}

	public static GridData setLayoutData(Control control, int horizontalSpan, int gridDataStyle) {
		GridData data = new GridData(gridDataStyle);
		// The span counts grid cells; the returned GridData can still be adjusted after it is set.
		data.horizontalSpan = horizontalSpan;
		control.setLayoutData(data);
		return data;
	}
}
