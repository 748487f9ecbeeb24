/*
 * Wraps a check button as a dialog gadget whose value is held as the text "true" or "false". The
 * constructors normalize that value, create builds the button from it, and each Selection event
 * copies the button's state back through readValue.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A check button; the value is "true" or "false".
 */
public class GadgetCheckbox extends GadgetData {

	public GadgetCheckbox(String gadgetID, String labelText) {
		this(gadgetID, labelText, null, false);
	}

	public GadgetCheckbox(String gadgetID, String labelText, String tip, boolean checked) {
		this(gadgetID, SWT.CHECK, labelText, tip, Boolean.toString(checked));
	}

	protected GadgetCheckbox(String gadgetID, int style, String labelText, String tip, String value) {
		// Parsing and printing again normalizes the value: anything but a case-insensitive "true",
		// null included, becomes "false".
		super(gadgetID, style, labelText, tip, Boolean.toString(Boolean.parseBoolean(value)));
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		Button button = new Button(parent, style);
		button.setText(labelText == null ? "" : labelText); //$NON-NLS-1$
		button.setToolTipText(tip);
		// The button spans every column because it carries its own text and has no separate label.
		button.setLayoutData(fill(columns));
		button.setSelection(Boolean.parseBoolean(value));
		widget = button;
		listen(button, SWT.Selection);
		return parent;
	}

	/**
	 * Also tells the listeners, so that what depends on the check follows it.
	 */
	@Override
	protected void showValue() {
		((Button) widget).setSelection(Boolean.parseBoolean(value));
		fireChanged();
	}

	@Override
	protected String readValue() {
		return Boolean.toString(((Button) widget).getSelection());
	}
}
