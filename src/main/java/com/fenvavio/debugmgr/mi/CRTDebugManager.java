package com.fenvavio.debugmgr.mi;

import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.ui.PlatformUI;

import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;

/**
 * The debug manager: knows the current debug session (its launch and CRTCDebugTarget) and passes
 * every Eclipse debug event on to its listeners as event 1.
 */
public class CRTDebugManager implements IDebugEventSetListener {

	/**
	 * Created on first use by getDefault, under the class lock.
	 */
	private static CRTDebugManager debugManager;

	/**
	 * ListenerList ignores duplicate adds and can be iterated while listeners are added or
	 * removed.
	 */
	private final ListenerList<ICRTDebugListener> listeners = new ListenerList<>();
	private final StubCommandHandler stubCommandHandler = new StubCommandHandler();
	private ILaunch currentLaunch;
	private CRTCDebugTarget debugTarget;

	/**
	 * The commands of the debug stub. The stub is not asked; no extra capability is reported, so
	 * the licence decides what trace is allowed.
	 */
	public static class StubCommandHandler {
		private static final char NO_EXTRA_CAPABILITIES = '-';

		public char getExtraCapabilities() {
			return NO_EXTRA_CAPABILITIES;
		}
	}

	public static synchronized CRTDebugManager getDefault() {
		if (debugManager == null) {
			debugManager = new CRTDebugManager();
			// Registered once, on first use. Events from before that are never forwarded.
			DebugPlugin.getDefault().addDebugEventListener(debugManager);
		}
		return debugManager;
	}

	public void addListener(ICRTDebugListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ICRTDebugListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Makes a started session the current one.
	 */
	public synchronized void setCurrentSession(ILaunch launch, CRTCDebugTarget target) {
		// Replaces any previous session without terminating it.
		currentLaunch = launch;
		debugTarget = target;
	}

	public synchronized ILaunch getCurrentLaunch() {
		return currentLaunch;
	}

	public synchronized IDebugTarget getDebugTarget() {
		return debugTarget;
	}

	/**
	 * @return the gdb process of the launch, or null when it has none
	 */
	public GDBProcess getGdbProcess(ILaunch launch) {
		// Returns the first GDBProcess. CRTLaunchDelegate adds one per launch.
		for (IProcess process : launch.getProcesses()) {
			if (process instanceof GDBProcess) {
				return (GDBProcess) process;
			}
		}
		return null;
	}

	public synchronized boolean isRunning() {
		// No current session counts as neither running nor suspended.
		return debugTarget != null && !debugTarget.isTerminated() && !debugTarget.isSuspended();
	}

	public synchronized boolean isSuspended() {
		return debugTarget != null && debugTarget.isSuspended();
	}

	/**
	 * @return true while a session is current and not terminated
	 */
	public synchronized boolean isSwvRunning() {
		// Unlike isRunning, this stays true while the session is suspended.
		return debugTarget != null && !debugTarget.isTerminated();
	}

	public StubCommandHandler getStubCommandHandler() {
		return stubCommandHandler;
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			for (ICRTDebugListener listener : listeners) {
				// Every event goes to the listeners, including events of other debug models and
				// sessions.
				listener.debugEventOccured(1, event.getKind(), event);
			}
			// Only the current target's TERMINATE clears the session. The cast holds because
			// debugTarget is always a CRTCDebugTarget.
			if (event.getKind() == DebugEvent.TERMINATE && event.getSource() == getDebugTarget()) {
				sessionTerminated((CRTCDebugTarget) event.getSource());
			}
		}
	}

	/**
	 * Clears the session of the target unless another one has become current. Listeners finish
	 * their teardown on the UI thread and still read the session there, so while the workbench runs
	 * it is cleared after the work they have queued.
	 */
	private void sessionTerminated(CRTCDebugTarget target) {
		Runnable clear = () -> {
			synchronized (this) {
				// A session made current since the termination is left alone.
				if (debugTarget == target) {
					currentLaunch = null;
					debugTarget = null;
				}
			}
		};
		// Without a workbench no UI work is queued, so the session is cleared at once.
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(clear);
		} else {
			clear.run();
		}
	}
}
