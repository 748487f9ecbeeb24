/*
 * Starts gdb in MI mode on the launch's program and wraps it in a GDBProcess. It then connects SWV
 * to the debug stub, and only after that builds the CRTCDebugTarget, adds it to the launch, makes
 * it the current session and starts it. A failed SWV connect ends the gdb session and fails the
 * launch.
 */
package com.fenvavio.debugmgr;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

import com.fenvavio.debugcommon.swv.SwvManager;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;

/**
 * Starts an SWV debug session: gdb on the program's ELF (the GDBProcess and its MI session), SWV
 * connected to the debug stub, and the CRTCDebugTarget, made current in CRTDebugManager.
 */
public class CRTLaunchDelegate implements ILaunchConfigurationDelegate {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// Null when the configuration names no program, which gives the message "Program not
		// found: null". A relative path is resolved against the project location: "bin/blink.elf"
		// in a project at "/work/p" gives "/work/p/bin/blink.elf".
		String program = CRTDebugUtils.getProgramName(launch);
		if (program == null || !new File(program).isFile()) {
			throw new CoreException(Status.error("Program not found: " + program)); //$NON-NLS-1$
		}
		String host = configuration.getAttribute(CRTDebugUtils.ATTR_STUB_HOST, CRTDebugUtils.DEFAULT_STUB_HOST);
		int port = configuration.getAttribute(CRTDebugUtils.ATTR_STUB_PORT, CRTDebugUtils.DEFAULT_STUB_PORT);
		Process gdb;
		try {
			// Error output is merged into the standard output that the MI session reads.
			gdb = new ProcessBuilder("gdb", "--interpreter=mi2", "-nx", "-q", program).redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} catch (IOException e) {
			throw new CoreException(Status.error("Cannot start gdb: " + e.getMessage(), e)); //$NON-NLS-1$
		}
		String name = new File(program).getName();
		GDBProcess gdbProcess = new GDBProcess(new Target(new MISession(gdb)), launch, gdb, "gdb (" + name + ")", null); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// Registers the manager for this launch and as the current one, which SwvPacket.post
			// sends through.
			SwvManager.connect(launch, host, port);
		} catch (Exception e) {
			// Ends the gdb session just started, so the failed launch does not leave gdb behind.
			gdbProcess.getTarget().getMISession().terminate();
			throw new CoreException(Status.error(e.getMessage(), e));
		}
		CRTCDebugTarget target = new CRTCDebugTarget(launch, gdbProcess, name);
		launch.addDebugTarget(target);
		// Made current before start, so listeners that receive the CREATE events can already read
		// this session from CRTDebugManager.
		CRTDebugManager.getDefault().setCurrentSession(launch, target);
		target.start();
	}
}
