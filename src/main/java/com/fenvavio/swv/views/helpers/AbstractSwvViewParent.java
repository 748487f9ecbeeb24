/*
 * Interface through which SWV views reach the shared debug session (launch, target, project, MI
 * session), the SWV properties and manager, and a shared refresh timer. AbstractSwvViewPart asks
 * it canConfigure and then commonConfigure before running its own traceConfigure, and starts and
 * stops its timer through startTimer and stopTimer.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.debugcommon.swv.SwvManager;
import com.fenvavio.swv.views.master.ISwvTimerListener;

import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public interface AbstractSwvViewParent {

	public ILaunch getCurrentLaunch();
	public boolean isTargetRunning();
	public boolean isTargetSuspended();
	public boolean isPaused();

	public SwvProperties getSwvProperties();
	public boolean isSwvConnected();

	public IDebugTarget getDebugTarget();
	public IProject getProject(ILaunch currentLaunch);
	public String getProgramName(ILaunch currentLaunch);
	public CommandFactory getCommandFactory(ILaunch currentLaunch);
	public MISession getMISession(ILaunch currentLaunch);
	public IPath getLocation();
	
	/**
	 * AbstractSwvViewPart passes its manual flag as timerImmed and the "refresh" preference as
	 * timerMsecs, then expects timerEventOccured callbacks on the listener.
	 */
	public void startTimer(ISwvTimerListener listener, boolean timerImmed, int timerMsecs);
	public void stopTimer(ISwvTimerListener listener);

	public boolean isTimerRunning();
	/**
	 * The requestor is the view asking; its getType value is passed as traceType.
	 */
	public boolean canConfigure(int traceType, AbstractSwvViewPart requestor);
	public boolean commonConfigure(int traceType, SwvProperties props,AbstractSwvViewPart requestor);
	public boolean commonUnconfigure(int traceType);
	public SwvManager getSwvManager();
}
