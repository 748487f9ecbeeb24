package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * A link text ({@code <a href="...">...</a>}), with a label in front unless the label is null;
 * the listener gets the Selection events, whose text is the chosen link's href.
 */
public class GadgetLink extends GadgetData {

	private final String text;

	private final Listener listener;

	public GadgetLink(int style, String labelText, String text, Listener listener) {
		super(null, style, labelText, null, null);
		this.text = text;
		this.listener = listener;
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		if (labelText != null) {
			createLabel(parent);
		}
		Link link = new Link(parent, style);
		link.setText(text == null ? "" : text); //$NON-NLS-1$
		// Without a label the link takes the whole row; with one, it takes the columns left after
		// the label.
		link.setLayoutData(fill(labelText != null ? columns - 1 : columns));
		link.addListener(SWT.Selection, listener);
		widget = link;
		// Returns the parent, so the gadgets after it go into the same composite.
		return parent;
	}
}
