/*
 * Installs tool tip support on a column viewer whose tip content is an SWT Link built from the
 * cell's tool tip text, so anchors in that text can be clicked. Choosing a link hides the tip and
 * passes the event's text to the listener.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;

/**
 * Cell tool tips whose {@code <a>...</a>} parts can be clicked; a click hides the tool tip and
 * tells the listener.
 */
public class LinkToolTip extends ColumnViewerToolTipSupport {

	private final ILinkToolTipListener listener;

	protected LinkToolTip(ColumnViewer viewer, int style, ILinkToolTipListener listener) {
		super(viewer, style, false);
		this.listener = listener;
		// The tip stays open on mouse down, so the user can press on a link inside it without the
		// tip closing first.
		setHideOnMouseDown(false);
	}

	/**
	 * @param style
	 *            style of org.eclipse.jface.window.ToolTip, such as NO_RECREATE
	 */
	public static void enableFor(ColumnViewer viewer, int style, ILinkToolTipListener listener) {
		// The constructor hooks the support into the viewer, so the new object does not need to be
		// kept.
		new LinkToolTip(viewer, style, listener);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		// The composite and the link both take the cell's tool tip background, so the tip looks
		// uniform.
		composite.setBackground(getBackgroundColor(event));
		Link link = new Link(composite, SWT.NONE);
		link.setText(getText(event));
		link.setBackground(getBackgroundColor(event));
		link.addListener(SWT.Selection, selection -> {
			hide();
			listener.linkSelected(selection.text);
		});
		return composite;
	}
}
