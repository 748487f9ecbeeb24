package com.fenvavio.debugmgr.debug;

/**
 * Listener of the debug manager (CRTDebugManager.addListener).
 */
public interface ICRTDebugListener {

	/**
	 * A debug event. Event 1 is an Eclipse debug event: data is the org.eclipse.debug.core.DebugEvent
	 * and detail its kind.
	 */
	public void debugEventOccured(int event, int detail, Object data);
}
