package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.views.master.ISwvTimerListener;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;

/**
 * Notifies ISwvTimerListener's about timer event.
 */
public class SwvTimerEventNotifier implements ISafeRunnable {

	/**
	 * List of listeners to notify.
	 */
	private ListenerList listenerList;

	/**
	 * Current listener to notify.
	 */
	private ISwvTimerListener fListener;

	/**
	 * Value of manual flag passed to timerEventOccured().
	 */
	private boolean manual;

	/**
	 * Value of time passed to to timerEventOccured()
	 */
	private long time;

	/**
	 * Creates new notifier.
	 * @param list list of listeners to notify
	 */
	public SwvTimerEventNotifier(ListenerList list) {
		listenerList = list;
	}

	@Override
	public void handleException(Throwable exception) {
		DebugPlugin.log(exception);
	}

	/**
	 * Notifies all listeners from the list.
	 * @param isManual value of manual flag passed to to timerEventOccured()
	 * @param timerTime value of time passed to to timerEventOccured()
	 */
	public void notifyTimerEvent(boolean isManual, long timerTime) {
		// Arguments are held in fields because run() takes none; this makes the notifier unsafe
		// for overlapping calls.
		time = timerTime;
		manual = isManual;
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			fListener = (ISwvTimerListener) listeners[i];
			SafeRunner.run(this);
		}
		// Cleared so the last listener is not kept referenced between notifications.
		fListener = null;
	}

	@Override
	public void run() throws Exception {
		// Called only from notifyTimerEvent, while fListener is set.
		fListener.timerEventOccured(manual, time);
	}
}
