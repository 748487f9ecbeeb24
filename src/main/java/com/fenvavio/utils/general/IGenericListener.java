package com.fenvavio.utils.general;

/**
 * Told of events of another object, such as a change of a dialog gadget's value.
 */
public interface IGenericListener {

	/**
	 * @param eventType
	 *            SWT event type; a changed gadget value is reported as SWT.Modify
	 * @param data
	 *            the object the event happened to
	 */
	void eventHappened(int eventType, Object data);
}
