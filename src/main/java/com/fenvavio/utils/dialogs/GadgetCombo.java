package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

/**
 * A label and an editable combo; the value is the combo's text. With no choices the combo is a
 * free text field whose saved values become its choices.
 */
public class GadgetCombo extends GadgetData {

	private String[] valueArray;

	public GadgetCombo(String gadgetID, int style, String labelText, String tip, String[] choices,
			String initialValue) {
		super(gadgetID, style, labelText, tip, initialValue);
		valueArray = choices;
	}

	public GadgetCombo(int style, String labelText, String tip, String[] choices, String initialValue) {
		this(null, style, labelText, tip, choices, initialValue);
	}

	public void setValueArray(String[] choices) {
		valueArray = choices;
	}

	public String[] getValueArray() {
		return valueArray;
	}

	/**
	 * Puts the choices into the combo and shows the value.
	 */
	public void fillCombo() {
		if (isAlive()) {
			CCombo combo = (CCombo) widget;
			// A null choice array empties the combo instead of failing.
			combo.setItems(valueArray == null ? new String[0] : valueArray);
			showValue();
		}
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		createLabel(parent);
		CCombo combo = new CCombo(parent, style);
		combo.setLayoutData(fill(columns - 1));
		combo.setToolTipText(tip);
		combo.setVisibleItemCount(10);
		widget = combo;
		// The combo is filled before the listener is added, so showing the initial value sends no
		// Modify event to the gadget.
		fillCombo();
		listen(combo, SWT.Modify);
		return parent;
	}

	@Override
	protected void showValue() {
		((CCombo) widget).setText(value == null ? "" : value); //$NON-NLS-1$
	}

	@Override
	protected String readValue() {
		return ((CCombo) widget).getText();
	}

	@Override
	protected void loadSetting(String saved) {
		// With no choices, the saved value becomes the only choice and replaces the value only
		// when that is null or empty. With choices, the saved value always wins.
		if (valueArray == null || valueArray.length == 0) {
			valueArray = new String[] { saved };
			if (value == null || value.isEmpty()) {
				setValue(saved);
			}
		} else {
			setValue(saved);
		}
	}
}
