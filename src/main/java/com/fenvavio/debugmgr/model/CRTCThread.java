/*
 * Represents the single thread of a CRTCDebugTarget. It has no stack frames or breakpoints,
 * refuses stepping, and passes every state query and run-control call to its target, so thread and
 * target never disagree.
 */
package com.fenvavio.debugmgr.model;

import org.eclipse.cdt.debug.core.model.ICThread;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;

/**
 * The one thread of a CRTCDebugTarget; it suspends, resumes and terminates with its target.
 */
public class CRTCThread extends DebugElement implements ICThread {

	/**
	 * Only CRTCDebugTarget in this package creates it; the target passed here is what
	 * getDebugTarget returns.
	 */
	CRTCThread(CRTCDebugTarget target) {
		super(target);
	}

	@Override
	public String getModelIdentifier() {
		return CRTCDebugTarget.MODEL_IDENTIFIER;
	}

	@Override
	public IStackFrame[] getStackFrames() {
		// No frames are reported, which is why hasStackFrames is false and getTopStackFrame is
		// null.
		return new IStackFrame[0];
	}

	@Override
	public boolean hasStackFrames() {
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public IStackFrame getTopStackFrame() {
		return null;
	}

	@Override
	public String getName() {
		// Recomputed on each call from the target's state, so the name follows suspend and resume.
		return isSuspended() ? "Thread (Suspended)" : "Thread (Running)"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		return new IBreakpoint[0];
	}

	@Override
	public boolean canResume() {
		return getDebugTarget().canResume();
	}

	@Override
	public boolean canSuspend() {
		return getDebugTarget().canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return getDebugTarget().isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		// The target fires the resume events for this thread as well as for itself.
		getDebugTarget().resume();
	}

	@Override
	public void suspend() throws DebugException {
		getDebugTarget().suspend();
	}

	@Override
	public boolean canStepInto() {
		return false;
	}

	@Override
	public boolean canStepOver() {
		return false;
	}

	@Override
	public boolean canStepReturn() {
		return false;
	}

	@Override
	public boolean isStepping() {
		return false;
	}

	@Override
	public void stepInto() throws DebugException {
		// The three step methods throw a DebugException through notSupported, matching the canStep
		// methods that return false.
		notSupported("stepInto", null); //$NON-NLS-1$
	}

	@Override
	public void stepOver() throws DebugException {
		notSupported("stepOver", null); //$NON-NLS-1$
	}

	@Override
	public void stepReturn() throws DebugException {
		notSupported("stepReturn", null); //$NON-NLS-1$
	}

	@Override
	public boolean canTerminate() {
		return getDebugTarget().canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		// The target also fires this thread's TERMINATE event, before its own.
		getDebugTarget().terminate();
	}
}
