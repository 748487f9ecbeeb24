/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException (CDT is not served): an
 * MIException passed on to the debugger interface, its log message as the detail.
 */
package org.eclipse.cdt.debug.mi.core.cdi;

import org.eclipse.cdt.debug.mi.core.MIException;

public class MI2CDIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String detailMessage;

	public MI2CDIException(MIException e) {
		super(e.getMessage(), e);
		detailMessage = e.getLogMessage();
	}

	public String getDetailMessage() {
		return detailMessage;
	}
}
