package com.fenvavio.swv.views.master;

/**
 * Callback interface for timer events
 *
 */
public interface ISwvTimerListener {
	/**
	 * Called when a timer event occurs
	 */
	void timerEventOccured(boolean manual, long time);
}
