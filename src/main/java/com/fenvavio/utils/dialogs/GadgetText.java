/*
 * Wraps a labelled single-line SWT Text field as a gadget whose value is the text. Constructors
 * turn a null value into an empty string; create builds the label and the field in the given grid
 * columns; showValue and readValue move the value between the gadget and the field.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A label and a one-line text field; the value is the text.
 */
public class GadgetText extends GadgetData {

	public GadgetText(String gadgetID, int style, String labelText, String tip, String value) {
		super(gadgetID, style, labelText, tip, value == null ? "" : value); //$NON-NLS-1$
	}

	public GadgetText(String gadgetID, int style, String labelText, String value) {
		this(gadgetID, style, labelText, null, value);
	}

	public GadgetText(int style, String labelText, String tip, String value) {
		this(null, style, labelText, tip, value);
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		createLabel(parent);
		Text text = new Text(parent, SWT.SINGLE | style);
		// The field spans all but one of the row's columns; with columns 3 it gets fill(2).
		text.setLayoutData(fill(columns - 1));
		text.setToolTipText(tip);
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		// widget must be set here, because showValue and readValue cast it to Text.
		widget = text;
		listen(text, SWT.Modify);
		return parent;
	}

	@Override
	protected void showValue() {
		((Text) widget).setText(value == null ? "" : value); //$NON-NLS-1$
	}

	@Override
	protected String readValue() {
		return ((Text) widget).getText();
	}
}
