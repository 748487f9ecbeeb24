/*
 * Represents the program behind the debug stub as a debug target with a single CRTCThread, reading
 * its run state from the inferior of the GDBProcess's MI session. start, resume and suspend change
 * that state and then fire events for the thread and the target. terminate ends the MI session,
 * closes the launch's SWV link and fires TERMINATE, which lets CRTDebugManager clear the session.
 * Globals come from gdb's symbol table; breakpoints, memory retrieval and disconnecting are not
 * supported.
 */
package com.fenvavio.debugmgr.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fenvavio.debugcommon.swv.SwvManager;

import org.eclipse.cdt.debug.core.model.IExecFileInfo;
import org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIInferior;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * The debug target of an SWV debug session: the program on the target behind the debug stub, with
 * one thread. Its run state is that of the MI session's inferior; the program's globals come from
 * gdb on the program's ELF.
 */
public class CRTCDebugTarget extends DebugElement implements IDebugTarget, IExecFileInfo {

	public static final String MODEL_IDENTIFIER = "com.fenvavio.debugmgr"; //$NON-NLS-1$

	private final ILaunch launch;
	private final GDBProcess gdbProcess;
	private final String name;
	private final CRTCThread thread;

	public CRTCDebugTarget(ILaunch launch, GDBProcess gdbProcess, String name) {
		// The target has no parent target; getDebugTarget returns this instead.
		super(null);
		this.launch = launch;
		this.gdbProcess = gdbProcess;
		this.name = name;
		// The one thread, created once and kept for the target's whole life.
		thread = new CRTCThread(this);
	}

	/**
	 * Looked up through the GDBProcess on every call rather than stored.
	 */
	private MISession getMISession() {
		return gdbProcess.getTarget().getMISession();
	}

	private MIInferior getInferior() {
		return getMISession().getMIInferior();
	}

	/**
	 * Starts the session: the program runs, and the target and its thread are announced (CREATE).
	 */
	public void start() {
		// The state becomes running before the CREATE events fire, and the target is announced
		// before its thread.
		getInferior().setRunning();
		fireCreationEvent();
		thread.fireCreationEvent();
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public String getModelIdentifier() {
		return MODEL_IDENTIFIER;
	}

	@Override
	public IProcess getProcess() {
		return gdbProcess;
	}

	@Override
	public IThread[] getThreads() {
		// Empty once terminated, so the thread drops out of the views.
		return isTerminated() ? new IThread[0] : new IThread[] { thread };
	}

	@Override
	public boolean hasThreads() {
		return !isTerminated();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// No breakpoint is accepted, so the three breakpoint callbacks below have nothing to do.
		return false;
	}

	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		return getInferior().isTerminated();
	}

	/**
	 * Ends the session: gdb ends, and the thread and then the target report TERMINATE.
	 */
	@Override
	public void terminate() {
		// The check and the terminate happen under the lock, so concurrent callers run them one at
		// a time.
		synchronized (this) {
			if (isTerminated()) {
				return;
			}
			getMISession().terminate();
		}
		// Outside the lock: closes this launch's SWV manager and clears it as current if it was.
		SwvManager.disconnect(launch);
		// Thread first, target last: the target's TERMINATE is the one CRTDebugManager reacts to
		// by clearing the current session.
		thread.fireTerminateEvent();
		fireTerminateEvent();
	}

	@Override
	public boolean canResume() {
		return isSuspended();
	}

	@Override
	public boolean canSuspend() {
		return getInferior().isRunning();
	}

	@Override
	public boolean isSuspended() {
		return getInferior().isSuspended();
	}

	@Override
	public void resume() {
		// A call while not suspended does nothing and fires nothing.
		if (canResume()) {
			getInferior().setRunning();
			thread.fireResumeEvent(DebugEvent.CLIENT_REQUEST);
			fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		}
	}

	@Override
	public void suspend() {
		if (canSuspend()) {
			// The events carry CLIENT_REQUEST as detail and go thread before target, the same
			// order as in resume.
			getInferior().setSuspended();
			thread.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
			fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
		}
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {
		notSupported("disconnect", null); //$NON-NLS-1$
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		// notSupported throws a DebugException, so this return is never reached.
		notSupported("getMemoryBlock", null); //$NON-NLS-1$
		return null;
	}

	/**
	 * The program's variables with debug information (gdb's -symbol-info-variables), with the source
	 * file that defines each.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public IGlobalVariableDescriptor[] getGlobals() throws DebugException {
		Map<String, Object> symbols;
		try {
			// gdb's reply holds a "debug" list of files, each with a "fullname" and a "symbols"
			// list of entries with a "name".
			symbols = (Map<String, Object>) getMISession().postCommand("-symbol-info-variables").get("symbols"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (MIException e) {
			throw new DebugException(Status.error(e.getMessage(), e));
		}
		List<IGlobalVariableDescriptor> globals = new ArrayList<>();
		// No "debug" entry gives an empty array. A file "/src/main.c" listing counter and ticks
		// gives two descriptors that share that path.
		for (Object file : (List<Object>) symbols.getOrDefault("debug", List.of())) { //$NON-NLS-1$
			IPath path = new Path((String) ((Map<String, Object>) file).get("fullname")); //$NON-NLS-1$
			for (Object symbol : (List<Object>) ((Map<String, Object>) file).get("symbols")) { //$NON-NLS-1$
				// Captured by the descriptor below; the order of the result follows gdb's reply.
				String global = (String) ((Map<String, Object>) symbol).get("name"); //$NON-NLS-1$
				globals.add(new IGlobalVariableDescriptor() {
					@Override
					public String getName() {
						return global;
					}

					@Override
					public IPath getPath() {
						return path;
					}
				});
			}
		}
		return globals.toArray(new IGlobalVariableDescriptor[0]);
	}
}
