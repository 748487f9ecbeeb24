/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.GDBProcess (CDT is not served): the gdb process
 * of a debug session as the launch shows it, with the debugger-interface target that holds the MI
 * session. gdb's output belongs to the MI session, so the process has no console streams.
 */
package org.eclipse.cdt.debug.mi.core;

import java.util.Map;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;

public class GDBProcess extends RuntimeProcess {

	private final Target target;

	/**
	 * Adds the process to the launch.
	 */
	public GDBProcess(Target target, ILaunch launch, Process process, String name, Map<String, String> attributes) {
		super(launch, process, name, attributes);
		this.target = target;
	}

	public Target getTarget() {
		return target;
	}

	@Override
	protected IStreamsProxy createStreamsProxy() {
		return null;
	}

	/**
	 * gdb ends with the debug target, which terminates its MI session.
	 */
	@Override
	public boolean canTerminate() {
		return false;
	}
}
