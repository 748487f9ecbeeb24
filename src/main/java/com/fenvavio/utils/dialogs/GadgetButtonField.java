package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A label, an editable combo and a button beside it. The combo's Modify and the button's
 * Selection events reach {@link #handleGadgetEvent}. A check button starts checked, with the combo
 * enabled, unless the value is "0".
 */
public class GadgetButtonField extends GadgetCombo {

	private final int buttonStyle;

	private final String buttonLabel;

	public GadgetButtonField(String gadgetID, int buttonStyle, String labelText, String tip, String buttonLabel,
			String value) {
		// No choices are passed, so the combo starts as a free text field.
		super(gadgetID, SWT.BORDER, labelText, tip, null, value);
		this.buttonStyle = buttonStyle;
		this.buttonLabel = buttonLabel;
	}

	/**
	 * Sets the combo's text, which reaches the gadget as a Modify event.
	 */
	public void setText(String text) {
		((CCombo) widget).setText(text);
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		// The combo gadget spans one column fewer, which leaves the last column for the button.
		super.create(parent, columns - 1);
		Button button = new Button(parent, buttonStyle);
		button.setText(buttonLabel);
		button.setToolTipText(tip);
		if ((buttonStyle & SWT.CHECK) != 0) {
			// Only "0", ignoring surrounding spaces, starts unchecked. A null value or any other
			// text starts checked, with the combo enabled.
			boolean on = value == null || !"0".equals(value.trim()); //$NON-NLS-1$
			button.setSelection(on);
			((CCombo) widget).setEnabled(on);
		}
		listen(button, SWT.Selection);
		return parent;
	}
}
