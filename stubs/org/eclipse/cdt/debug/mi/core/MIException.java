/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.MIException (CDT is not served): an error of
 * the MI session, with a message and a detail (log) message.
 */
package org.eclipse.cdt.debug.mi.core;

public class MIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String log;

	public MIException(String msg, String log) {
		super(msg);
		this.log = log;
	}

	public String getLogMessage() {
		return log;
	}
}
