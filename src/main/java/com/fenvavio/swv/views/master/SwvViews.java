package com.fenvavio.swv.views.master;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.swv.SwvManager;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.packets.SwvLoadELFSymbols;
import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.views.helpers.AbstractSwvViewParent;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.helpers.SwvTimerEventNotifier;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.license.LicenseManager;
import com.fenvavio.utils.license.types.AbstractLicense;
import com.fenvavio.utils.license.types.EVALUATION;
import com.fenvavio.utils.license.types.EVALUATION_Expired;
import com.fenvavio.utils.license.types.FULL;
import com.fenvavio.utils.license.types.UNREGISTERED;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.cdt.debug.core.model.ICThread;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/**
 * Main class of SWV view logic, used as a singleton.
 * 
 *
 */
public class SwvViews implements AbstractSwvViewParent,ICRTDebugListener {
	
	private static SwvViews viewsManager = null;
	private static StatusLineContributionItem traceStatusItem = null;
	private static final String SWV_LAUNCH_ATTRIBUTE = "SWV"; //$NON-NLS-1$
	private static final String SWV_TRACE_STATUS = "com.fenvavio.swv.trace"; //$NON-NLS-1$
	private static final String SWV_TRACE_STATUS_TOOLTIP_PREFIX = Messages.getString("SwvViews.17"); //$NON-NLS-1$
	private static final String SWV_TRACE_STATUS_TOOLTIP_SUFFIX = Messages.getString("SwvViews.18"); //$NON-NLS-1$

	private CRTDebugManager debugManager = null;
	private ListenerList listenerList = new ListenerList();
	private Timer refreshTimer = null;
	
	/**
	 * How many traces have been turned on for this session. We count how many times we've been launched so that in
	 * EVALUATION mode we'll only run the once and no more.
	 */
	private int traceCount;
	
	/**
	 * Main tab of active views.
	 */
	private CTabFolder tabFolder = null;
	
	/**
	 * Information composite if debugger is stopped.
	 */
	private Composite noSwvComp = null;
	
	/**
	 * Stack presenting the two above composites, only one visible at a time.
	 */
	private StackLayout viewerStack = null;
	
	/**
	 * Trace allowed for this session.
	 */
	public static final int TRACE_DISALLOWED = 0;
	public static final int TRACE_ALLOW_ONCE = 1;
	public static final int TRACE_ALLOWED = 2;

	/**
	 * List of all the views that are appearing under the SWV tab manager.
	 */
	private ArrayList<AbstractSwvViewPart> swvViewPartList;
	
	/**
	 * Flag to indicate if we have recieved the clock settings from the target.
	 */
	private boolean gotClockSettings = false;
	
	/**
	 * Constructor for singleton
	 */
	public SwvViews() {
		swvViewPartList = new ArrayList<AbstractSwvViewPart>();
		debugManager = CRTDebugManager.getDefault();
		debugManager.addListener(this);
		// traceCount is set only when SWV is already running. Otherwise it keeps the int default
		// of 0, so both paths start at zero.
		if(!debugManager.isSwvRunning())
			return;
		
		traceCount = 0;
	}
	
	/**
	 * Register an AbstractSwvViewPart as a child of the SwvViews object.
	 * @param view
	 */
	public void registerSwvViewPart(AbstractSwvViewPart view){
		// Duplicate registration is ignored, so each view appears once and gets one
		// configureChange per notification.
		if(!swvViewPartList.contains(view))
			swvViewPartList.add(view);
	}
	
	/**
	 * Unregister an AbstractSwvViewPart object as a child of the SwvViews object.
	 * 
	 * @param view
	 */
	public void unregisterSwvViewPart(AbstractSwvViewPart view){ 
			swvViewPartList.remove(view);
	}
	
	/**
	 * Informs the SwvViews object that the view has just been reconfigured, so
	 * all the other views should stop.
	 * 
	 * @param view
	 */
	public void notifyConfigureChange(AbstractSwvViewPart view){
		// Every other registered view is told about the change. The one that changed is skipped by
		// equals. A null view notifies all views and clears the status item.
		for(int i=0;i<swvViewPartList.size();i++){
			if(!swvViewPartList.get(i).equals(view))
				swvViewPartList.get(i).configureChange(view);
		}
		if(view==null)
			setTraceStatusItem(null);
		else
			setTraceStatusItem(view.getTitle());
	}
	
	/**
	 * 
	 * @param swvViewClass the class of the view to check
	 * @return boolean true is the view has been configured
	 */
	public boolean isConfigured(Class<?> swvViewClass){
		for(int i=0;i<swvViewPartList.size();i++){
			// The first registered instance of the class, including subclasses, decides the
			// answer. No match gives false.
			if(swvViewClass.isInstance(swvViewPartList.get(i)))
				return swvViewPartList.get(i).isConfigured();
		}
		return false;
	}
	
	/**
	 * 
	 * @param swvViewClass the class of the view to check
	 * @return the running type of the view
	 */
	public boolean isContinuous(Class<?> swvViewClass){
		for(int i=0;i<swvViewPartList.size();i++){
			if(swvViewClass.isInstance(swvViewPartList.get(i)))
				return swvViewPartList.get(i).isContinuous();
		}
		return false;
	}
	
	/**
	 * @param swvViewClass the class of the view to retrieve
	 * @return AbstractSwvViewPart which is the view part of the view called, or null if fails.
	 */
	public AbstractSwvViewPart getViewPart(Class<?> swvViewClass){
		for(int i=0;i<swvViewPartList.size();i++){
			if(swvViewClass.isInstance(swvViewPartList.get(i)))
				return swvViewPartList.get(i);
		}
		return null;
	}

	/**
	 * @param command
	 * @return boolean true is an ITM port can be configured
	 */
	public boolean canConfigure(int command,AbstractSwvViewPart view)
	{
		String traceMsg = null;
		
		if ((!isTargetRunning())&&(!isTargetSuspended()))
		{
			Activator.getDefault().reportError(Messages.getString("SwvViews.14")); //$NON-NLS-1$
			return false;
		}

		if (!isSwvConnected())
		{
			Activator.getDefault().reportError(Messages.getString("SwvViews.1")); //$NON-NLS-1$
			return false;
		}

		// In allow-once mode, only the first successful configure in a session passes. traceCount
		// is reset to 0 only in swvTerminate, so a second configure is refused until the session
		// ends or stop() terminates it.
		int allowed = getTraceAllowed();
		if (allowed==TRACE_DISALLOWED)
		{
			traceMsg = String.format(Messages.getString("SwvViews.19"),getLicenseName()); //$NON-NLS-1$
		}
		else if (allowed==TRACE_ALLOW_ONCE)
		{
			if (traceCount>=1)
			{
				traceMsg = String.format(Messages.getString("SwvViews.2"),getLicenseName()); //$NON-NLS-1$
			}
		}

		if (traceMsg!=null)
		{
			// The view is dereferenced here, so a refused configure needs a non-null view.
			Reporter.showMessageBox(1, view.getViewSite().getPart().getTitle(), traceMsg, 3);
			return false;
		}
		
		// The count goes up only after every check has passed, so refused attempts do not use up
		// the single allowed run.
		traceCount++;
		return true;
	}

	public boolean doSettingsDialog(SwvProperties props, AbstractSwvViewPart view)
	{

		SwvConfigureRedTraceDialog dialog = new SwvConfigureRedTraceDialog(view.getSite().getShell(), props, gotClockSettings);
		try
		{
			//User canceled dialog
			if (dialog.open() == Window.CANCEL)
				return false;
		}
		catch (Exception e)
		{
			Activator.getDefault().trace(e);
		}
		
		//Save properties so that settings can be used across runs
		saveSwvProperties(props);
		
		//Load symbols again when a new trace is set up
		loadSymbols();

		return true;
	}
	
	
	public boolean commonConfigure(int command, SwvProperties props, AbstractSwvViewPart view)
	{
		try {
			// Open settings dialog when we haven't got clock settings from the target
			if(!gotClockSettings && !doSettingsDialog(props, view))
				return false;
			
			saveSwvProperties(props);
			int clock = props.getIntProperty("clock");
			// Every view's traceInit runs here, so the information view listens before the first
			// packet of the trace.
			for (AbstractSwvViewPart part : swvViewPartList)
				part.traceInit();
			
			// The requested clock comes from the "clock" property, so the properties must be saved
			// and read after any dialog edits.
			SwvRequestBaudRateAndConnect req = new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.SET_BAUD, clock);
			req.post();
		} catch (SwvException e) {
			Activator.getDefault().reportException(e);
			return false;
		}
		
		return true;
	}
	
	public boolean commonUnconfigure(int command)
	{
		stop();
		return true;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.fenvavio.debugmgr.debug.ICRTDebugListener#debugEventOccured(int, int,
	 *      java.lang.Object)
	 */
	@Override
	public void debugEventOccured(int event, int detail, Object data) {
		switch (event) {
		// Only event kind 1 carries a DebugEvent in data. Other kinds are ignored.
		case 1:
			DebugEvent debugEvent = (DebugEvent) data;
			Object source = debugEvent.getSource();
			handleDebugEvent(debugEvent, source);
			break;
		default:
			break;
		}
	}

	/**
	 * Update visible tab
	 */
	private void doVisibilty() {
		if (viewerStack != null) {
			if (debugManager.isSwvRunning()) {
				viewerStack.topControl = tabFolder;
			} else {
				viewerStack.topControl = noSwvComp;
			}
			
			// Do widget update
			tabFolder.getDisplay().asyncExec(new Runnable() {
				public void run() {
					tabFolder.getParent().layout();
				}
			});
		}
	}

	/**
	 * Fires the timer event to the registered listeners, unless paused and not manual.
	 */
	private void fireTimerEvent(boolean dataAvailable, long timestamp) {

		// Timer ticks pass data-less events only while the target runs. A manual refresh
		// (dataAvailable true) always gets through, even when paused.
		if (dataAvailable || !isPaused())
			getNotifier().notifyTimerEvent(dataAvailable, timestamp);

	}
	
	/**
	 * @param launch
	 * @return CommandFactory
	 */
	public CommandFactory getCommandFactory(ILaunch launch) {
		if (debugManager == null)
			return null;
		// Callers must pass a launch that has a GDB process, because the result is dereferenced
		// without a check.
		GDBProcess gdbProcess = debugManager.getGdbProcess(launch);
		MISession miSession = gdbProcess.getTarget().getMISession();
		return miSession.getCommandFactory();
	}

	/**
	 * @return ILaunch
	 */
	public ILaunch getCurrentLaunch() {
		if (debugManager == null)
			return null;
		return debugManager.getCurrentLaunch();
	}

	public IDebugTarget getDebugTarget() {
		return debugManager.getDebugTarget();
	}

	/**
	 * Like getTraceAllowed, this reads the license from the exception that getLicense throws,
	 * using the exception's simple class name. If getLicense returns normally or throws something
	 * else, the name stays UNREGISTERED.
	 */
	private String getLicenseName() {
		String rv = UNREGISTERED.class.getSimpleName(); // in case errors occur while
								// finding out
		try {
			new LicenseManager().getLicense();
		} catch (AbstractLicense e) {
			rv = e.getClass().getSimpleName();
		} catch (Exception e) {
			// Unregistered
		}
		return rv;
	}

	/**
	 * @return IPath to project
	 */
	public IPath getLocation() {
		IProject project = getProject(getCurrentLaunch());
		IPath ipath = null;
		if (project != null)
			ipath = project.getLocation();
		return ipath;
	}

	/**
	 * @param launch
	 * @return MISession
	 */
	public MISession getMISession(ILaunch launch) {
		GDBProcess gdbProcess = debugManager.getGdbProcess(launch);
		return gdbProcess.getTarget().getMISession();
	}

	/**
	 * A new notifier wraps the shared listener list on every event, so listeners added or removed
	 * between ticks are seen on the next one.
	 */
	private SwvTimerEventNotifier getNotifier() {

		return new SwvTimerEventNotifier(
				listenerList);

	}

	/**
	 * @param launch
	 * @return String
	 */
	public String getProgramName(ILaunch launch) {
		return CRTDebugUtils.getProgramName(launch);
	}

	/**
	 * @param launch
	 * @return IProject
	 */
	public IProject getProject(ILaunch launch) {
		return CRTDebugUtils.getProject(launch);
	}

	/**
	 * @return SwvManager
	 */
	public SwvManager getSwvManager() {
		return SwvManager.getDefault(this.getCurrentLaunch());
	}

	/**
	 * Gets SWV properties stored with the launch.
	 * 
	 * @return
	 */
	public SwvProperties getSwvProperties() {
		SwvProperties properties = new SwvProperties();
		try {
			// The working copy is used only for reading here. If anything fails, such as no
			// current launch or no project location, the empty SwvProperties are returned and the
			// error is swallowed. hsFile is set only after a successful load.
			ILaunchConfigurationWorkingCopy config = this.getCurrentLaunch()
					.getLaunchConfiguration().getWorkingCopy();
			String props = config.getAttribute(SWV_LAUNCH_ATTRIBUTE, "");
			ByteArrayInputStream in = new ByteArrayInputStream(props.getBytes());
			properties.load(in);
			// The host strings file is always taken as hoststrings.xml in the project directory.
			properties.setProperty("hsFile", this.getLocation().append("hoststrings.xml").toString());
		} catch (Exception e) {
			// Do nothing
		}
		return properties;
	}

	/**
	 * The license manager reports the license kind by throwing it, so the catch order matters:
	 * EVALUATION_Expired must be caught before EVALUATION, or an expired evaluation would be
	 * treated as allow-once. Any other exception leaves TRACE_DISALLOWED.
	 */
	private int getTraceAllowed() {
		int allowed = TRACE_DISALLOWED;
		try {
			new LicenseManager().getLicense();
		} catch (FULL e) {
			allowed = TRACE_ALLOWED;
		} catch (EVALUATION_Expired e) {
			allowed = TRACE_DISALLOWED;
		} catch (EVALUATION e) {
			allowed = TRACE_ALLOW_ONCE;
		} catch (Exception e) {
			// Unregistered
		}
		// The stub's extra capability character overrides the license result: 'e' forces
		// allow-once and 'r' forces disallowed, even under a FULL license. Any other character
		// keeps the license decision.
		char info = this.debugManager.getStubCommandHandler()
				.getExtraCapabilities();
		switch (info) {
		case 'e':
			allowed = TRACE_ALLOW_ONCE;
			break;
		case 'r':
			allowed = TRACE_DISALLOWED;
			break;
		default:
			break;
		}
		return allowed;
	}

	/**
	 * @param data
	 * @param source
	 */
	public void handleDebugEvent(DebugEvent data, Object source) {
		switch (data.getKind()) {
		case DebugEvent.TERMINATE:
			if (source instanceof ICThread) {
				ICThread cThread = (ICThread) source;
				if (cThread.getDebugTarget() instanceof CRTCDebugTarget) {
					// Termination is handled on the UI thread because swvTerminate and doVisibilty
					// change status line items and widgets.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							swvTerminate();
							doVisibilty();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @return boolean true if the target is not running
	 */
	public boolean isPaused() {
		return !isTargetRunning();
	}

	/**
	 * does this launch support SWV?
	 * @return boolean isSwvConnected
	 */
	public boolean isSwvConnected() {
		SwvManager swvManager = this.getSwvManager();
		if (swvManager != null)
			if (swvManager.supportsSwv() && swvManager.isInitialized())
				return true;
		return false;
	}

	/**
	 * @return boolean true is the target is running
	 */
	public boolean isTargetRunning() {
		if (debugManager == null)
			return false;
		return debugManager.isRunning();
	}

	/**
	 * @return boolean true if target is suspended
	 */
	public boolean isTargetSuspended() {
		if (debugManager == null) {
			return false;
		}
		return debugManager.isSuspended();
	}

	/**
	 * @return boolean is refreshTimer running
	 */
	public boolean isTimerRunning() {
		if (refreshTimer != null) {
			return true;
		}
		return false;
	}

	private void loadSymbols() {
		try {
			
			ILaunch launch = getCurrentLaunch();
			String exe = getProgramName(launch);
			
			if (exe!=null) {
				// The file is left open after loading. The success result and the count are read
				// only after post() returns.
				SwvLoadELFSymbols load = new SwvLoadELFSymbols(SwvLoadELFSymbols.FnLoadFile, SwvLoadELFSymbols.FileStateLeaveOpen, exe);
				load.post();
				boolean success = load.getSuccess();
				int symbols = load.getSymbolCount();
				if (success == false) {
					Reporter.statusMessage(String.format(Messages.getString("SwvViews.15"),exe),true); //$NON-NLS-1$					
					Reporter.reportError(getClass().getSimpleName() , String.format(Messages.getString("SwvViews.15"),exe)); //$NON-NLS-1$					
				} else {
					Reporter.statusMessage(String.format(Messages.getString("SwvViews.16"),symbols,load.getElfFile()),false); //$NON-NLS-1$					
				}
				Activator.getDefault().trace(String.format(Messages.getString("SwvViews.16"),symbols,load.getElfFile())); //$NON-NLS-1$
				Activator.getDefault().trace(exe);
			}
		} catch (SwvException e) {
			Activator.getDefault().reportException(e);
		}
	}

	/**
	 * refresh the contents
	 */
	public void refresh() {
		fireTimerEvent(true, System.currentTimeMillis());
	}

	private void saveSwvProperties(Properties properties) {
		try {
			ILaunchConfigurationWorkingCopy config = this.getCurrentLaunch()
					.getLaunchConfiguration().getWorkingCopy();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The properties are serialized in Properties text form into one launch attribute,
			// which getSwvProperties parses back. Failures are swallowed, so a save can be lost
			// silently.
			properties.store(out, SWV_LAUNCH_ATTRIBUTE);
			config.setAttribute(SWV_LAUNCH_ATTRIBUTE, out.toString());
			config.doSave();
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * Start the refreshTimer for the red trace
	 * 
	 * @param timerRate
	 *            the timer refresh rate
	 */
	public synchronized void startTimer(ISwvTimerListener listener,
			boolean dataInterval, int timerRate) {

		// If continuous mode is enabled and the timer isn't running, create
		// and
		// start the timer task
		if (!dataInterval && timerRate > 0 && refreshTimer == null) {

			listenerList.clear();

			// The timer is a daemon thread, so it never keeps the JVM alive. It fires at once and
			// then every timerRate milliseconds.
			refreshTimer = new Timer(true);

			refreshTimer.schedule(new TimerTask() {
				public void run() {
					try {
						fireTimerEvent(false, System.currentTimeMillis());
					} catch (Exception e) {
						// Exceptions are caught inside the task because an uncaught one would
						// cancel the java.util.Timer for good.
						Activator.getDefault().trace(e.getMessage());
					}
				}
			}, 0, timerRate);
		}
		listenerList.add(listener);
	}

	/**
	 * Only allow-once sessions are torn down on stop. This resets traceCount, so an evaluation
	 * user can configure again after stopping. Full sessions keep their timer and state.
	 */
	public void stop() {
		int allowed = this.getTraceAllowed();
		if (allowed == TRACE_ALLOW_ONCE) {
			swvTerminate();
		}
		Reporter.statusMessage(null,true);
	}
	
	/**
	 * Stop the refreshTimer for the red trace
	 * 
	 * @param listener
	 *            the listener to remove from the notifier
	 */
	public synchronized void stopTimer(ISwvTimerListener listener) {

		if (listener != null)
			listenerList.remove(listener);

		// A null listener means stop everything: the timer is cancelled and all listeners are
		// cleared, whoever registered them. Otherwise the timer stops once the last listener is
		// gone.
		if (listenerList.isEmpty() || listener == null) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}

			listenerList.clear();

		}
	}
	
	/**
	 * This runs on terminate events and in allow-once stop. It resets the clock flag so the next
	 * configure shows the settings dialog again, and it resets the trace count.
	 */
	private void swvTerminate() {
		Reporter.traceMethod(null);
		setTraceStatusItem(null);
		Reporter.statusMessage(null,true);
		stopTimer(null);
		try {
			new SwvLoadELFSymbols(SwvLoadELFSymbols.FnUnloadFile, SwvLoadELFSymbols.FileStateMustClose, null).post();
		} catch (Exception e) {
		}
		gotClockSettings = false;
		traceCount = 0;
	}

	/**
	 * Lazy creation with no synchronization. It assumes the first call comes from a single thread,
	 * normally the UI thread.
	 */
	public static SwvViews getDefault() {
		if (viewsManager==null) {
			viewsManager = new SwvViews();
		}
		return viewsManager;
	}
	
	public void setTraceStatusItem(String text)
	{		
		// A null text removes the status item from the active window. A non-null text creates it
		// once and then only updates its text. The item is static, so it is shared by all windows.
		if (traceStatusItem!=null && text==null)
		{
			IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IStatusLineManager slm = ((WorkbenchWindow)workbenchWindow).getStatusLineManager();
			slm.remove(SWV_TRACE_STATUS);
			slm.update(false);
			traceStatusItem = null;
		}
		
        if (text!=null) 
        {
        	if (traceStatusItem==null)
        	{
        		// The width of 14 is in characters.
        		traceStatusItem = new StatusLineContributionItem(SWV_TRACE_STATUS,true,14);
        		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        		IStatusLineManager slm = ((WorkbenchWindow)workbenchWindow).getStatusLineManager();
        		slm.add(traceStatusItem);
        	}
			traceStatusItem.setErrorText(text);
			traceStatusItem.setToolTipText(SWV_TRACE_STATUS_TOOLTIP_PREFIX+" "+text+" "+SWV_TRACE_STATUS_TOOLTIP_SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
			traceStatusItem.getParent().update(false);
		}
	}
	
}
