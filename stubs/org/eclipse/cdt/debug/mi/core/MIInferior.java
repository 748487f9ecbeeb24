/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.MIInferior (CDT is not served): the run state
 * of the program being debugged. The program runs on the target behind the debug stub, not under
 * gdb, so the debug target sets the state when it suspends, resumes or terminates it.
 */
package org.eclipse.cdt.debug.mi.core;

public class MIInferior {

	private static final int SUSPENDED = 0;
	private static final int RUNNING = 1;
	private static final int TERMINATED = 2;

	private int state = SUSPENDED;

	public synchronized boolean isRunning() {
		return state == RUNNING;
	}

	public synchronized boolean isSuspended() {
		return state == SUSPENDED;
	}

	public synchronized boolean isTerminated() {
		return state == TERMINATED;
	}

	public synchronized void setRunning() {
		if (state != TERMINATED) {
			state = RUNNING;
		}
	}

	public synchronized void setSuspended() {
		if (state != TERMINATED) {
			state = SUSPENDED;
		}
	}

	public synchronized void setTerminated() {
		state = TERMINATED;
	}
}
