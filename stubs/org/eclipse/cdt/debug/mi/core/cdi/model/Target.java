/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.cdi.model.Target (CDT is not served): the
 * debugger-interface target of a GDBProcess, giving its MI session.
 */
package org.eclipse.cdt.debug.mi.core.cdi.model;

import org.eclipse.cdt.debug.mi.core.MISession;

public class Target {

	private final MISession miSession;

	public Target(MISession miSession) {
		this.miSession = miSession;
	}

	public MISession getMISession() {
		return miSession;
	}
}
