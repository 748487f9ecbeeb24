package com.fenvavio.utils.dialogs;

/**
 * Checks the values of a gadget dialog when OK is pressed.
 */
public interface IGadgetValidator {

	/**
	 * @param data
	 *            the dialog's gadgets, their values taken from the widgets
	 * @return null when the values are valid, else the error message to show
	 */
	String validate(GadgetData[] data);
}
