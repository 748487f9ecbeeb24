package com.fenvavio.utils.gui;

/**
 * Told when a link in a {@link LinkToolTip} is chosen.
 */
public interface ILinkToolTipListener {

	/**
	 * @param text
	 *            the link's href, or its text when it has none
	 */
	void linkSelected(String text);
}
