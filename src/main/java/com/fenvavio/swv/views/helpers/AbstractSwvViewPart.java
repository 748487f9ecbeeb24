/*
 * Base Eclipse view for SWV trace displays. On construction it registers with the debug manager
 * and with the SwvViews singleton, which also serves as its parent; dispose undoes both.
 * configure() gates setup through the parent's canConfigure and commonConfigure and then the
 * subclass's traceConfigure, while unconfiguring stops the timer and calls traceUnconfigure. The
 * toolbar actions drive configure, traceStart and traceStop, and the parent's timer then calls
 * timerEventOccured. When a thread of a CRT debug target terminates, the view is unconfigured on
 * the UI thread.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.master.ISwvTimerListener;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.debug.core.model.ICThread;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.part.ViewPart;

/**
 * Abstract base class implementation of a view in the perspective
 */
public abstract class AbstractSwvViewPart extends ViewPart implements ISwvTimerListener, ICRTDebugListener
{
	/**
	 * Set to SwvViews.getDefault() in the constructor; all configuration and timer calls go
	 * through it via getParentView.
	 */
	AbstractSwvViewParent parentView;

	/**
	 * True only after both commonConfigure and traceConfigure succeed; cleared by
	 * configure(false).
	 */
	protected boolean configured = false;
    /**
     * Set by traceStart to the opposite of its manual flag and cleared by traceStop; enableActions
     * uses it to choose the Start/Stop trace label.
     */
    protected boolean continuous = false;
    protected boolean disposing = false;
    
	/* Properties */
	protected SwvFormatter swvFormatter;

	/* Actions */
	protected Action settingsAction;
	protected Action saveAction;
	protected Action continuousRefreshAction;
	protected Action refreshAction;
	protected Action aboutAction;
	
	/**
	 * Abstract view - cannot be constructed directly
	 */
	public AbstractSwvViewPart()
	{
		// Registering here lets debug events arrive before createPartControl runs; removeListener
		// in dispose is the matching call.
		CRTDebugManager.getDefault().addListener(this);

		parentView = SwvViews.getDefault();
		swvFormatter = new SwvFormatter();
		// Paired with unregisterSwvViewPart in dispose.
		SwvViews.getDefault().registerSwvViewPart(this);
	}
	
	public boolean canConfigure(int traceType)
	{
		return parentView.canConfigure(traceType,this);
	}
	
	public boolean commonConfigure(int traceType, SwvProperties props)
	{
		return parentView.commonConfigure(traceType,props,this);
	}
	
	/**
	 * Trace type passed to canConfigure, commonConfigure and traceConfigure.
	 */
	protected abstract int getType();
	
	/**
	 * Tries to configure the view.
	 * @param configure Reconfigure before starting trace.
	 * @return True if configured successfully.
	 */
	protected boolean configure(boolean configure)
	{
		// With configure true, a refused canConfigure leaves configured as it was, and a failed
		// commonConfigure returns false at once. With configure false, teardown runs only if the
		// view is configured; otherwise only enableActions runs.
		boolean res = false;
		if (configure)
		{
			/* Try to configure the trace system for this instance */
			SwvProperties props = getParentView().getSwvProperties();
			if (canConfigure(getType()))
			{			
				configured = commonConfigure(getType(),props);
				// This early return skips enableActions, so the action labels are not refreshed on
				// this path.
				if (!configured)
				{
					return res;
				}
				try
				{
					// A thrown SwvException is reported and leaves the view unconfigured.
					configured = traceConfigure(getType(),props);
				}
				catch( SwvException e)
				{
					configured = false;
					Activator.getDefault().reportException(e);
				}

			}
		}
		else if (configured)
		{
			/* Reset to stop previous configuration */
			traceStop();
			// traceStop has already cleared continuous and stopped this view's timer at the parent
			// before the subclass releases its trace setup.
			traceUnconfigure();
			configured = false;
		}
		// Needs createActions to have run, since enableActions dereferences the action fields.
		enableActions(configured);
		res = configured;
		return res;
	}
		
	public abstract void configureToolBar(IToolBarManager tbm);

	/**
	 * createActions must come first: the action fields stay null until it runs, and
	 * configureToolBar is called from initializeToolBar.
	 */
	public void createPartControl(Composite parent)
	{
		// Create actions
		createActions();
				
		// Populate toolbar
		initializeToolBar();
	}
	
	public abstract void debugContextChanged(Object oldInput, Object newInput);

	/**
	 * Adds and removes actions from the context menu depending on current view state.
	 * @param manager context menu manager
	 */
	public abstract void fillContextMenu(IMenuManager manager);

	public abstract void fillLocalPullDown(IMenuManager manager);
	
	public abstract Composite getControl();

	public abstract int getDialogType();
	
	public abstract String getIconName();

	public IPath getLocation()
	{
		return getParentView().getLocation();
	}
	
	protected AbstractSwvViewParent getParentView()
	{
		return parentView;
	}
	
	public abstract String getTitle();
	
	/**
	 * Subclasses return the save dialog's filter patterns; the value is passed to
	 * FileDialog.setFilterExtensions unchanged.
	 */
	public String[] getSaveExtensions()
	{
		return null;
	}
	
	public void getViewProperties(IMemento memento)
	{

	}

	public abstract void modelUpdated(Object object) throws SwvException;
		
	/**
	 * Display.findDisplay returns non-null only on a thread that owns a display, so off that
	 * thread the update is posted with asyncExec and runs later. In both cases an SwvException is
	 * traced, not reported to the user.
	 */
	public void reportModelUpdated(final Object object)
	{
		Display display = Display.findDisplay(Thread.currentThread());
		if ( display == null )
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						modelUpdated(object);
					}
					catch (SwvException e)
					{
						Activator.getDefault().trace(e);
					}
				}
			});
		}
		else
		{
			try
			{
				modelUpdated(object);
			}
			catch (SwvException e)
			{
				Activator.getDefault().trace(e);
			}
		}
	}
	
	public abstract void setFocus();
	
	public void setViewProperties(IMemento memento)
	{
	}
	
	public abstract void setVisible(boolean visible);

	public abstract void timerEventOccured(boolean manual, long time);
	
	/**
	 * With this default a subclass that does not override it can never become configured, because
	 * configure stores this result.
	 */
	public boolean traceConfigure(int traceType, SwvProperties props)
		throws SwvException
	{
		return false;
	}
	
	public void traceInit()
	{
		
	}
	
	protected abstract void traceUnconfigure();

	public void traceStop()
	{
		continuous = false;
		getParentView().stopTimer(this);
	}

	public void tracePause()
	{
	}
	
	public void traceResume()
	{
	}
	
	public boolean traceSave(String filename)
	{
		return false;
	}
	
	/**
	 * The manual flag is also passed as timerImmed, so a manual refresh asks the parent for an
	 * immediate timer.
	 */
	private void traceStart(boolean manual, int refresh)
	{
		continuous = !manual;
		getParentView().startTimer(this,manual,refresh);
	}
	
	/**
	 * props is not used, and callers in this class pass null; the interval comes from the
	 * "refresh" preference.
	 */
	public void traceStart(SwvProperties props, boolean manual)
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		traceStart(manual,store.getInt("refresh")); //$NON-NLS-1$
	}

	public void traceTerminate()
	{
	}

	protected void traceClear()
	{		
	}
	
	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar()
	{
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		configureToolBar(tbm);
	}

	/**
	 * Only id 1 is handled, and for it the object must be a DebugEvent.
	 */
	public void debugEventOccured(int id, int kind, Object object)
	{
		// 1 = debug event notification
		if ( id == 1 )
		{
			DebugEvent event = (DebugEvent) object;
			Object source = event.getSource();
			handleDebugEvent(event,source);
		}		
	}

	public void handleDebugEvent(DebugEvent event, Object source)
	{
		// Termination is posted with asyncExec, so traceTerminate and then configure(false) run on
		// the UI thread whatever thread delivered the event.
		if ( event.getKind() == DebugEvent.TERMINATE )
		{
			if ( source instanceof ICThread )
			{
				if ( ((ICThread)source).getDebugTarget() instanceof CRTCDebugTarget)
				{
					Display.getDefault().asyncExec(new Runnable()
					{
						public void run()
						{
							traceTerminate();
							configure(false);						
						}
					});
				}
			}
		}
		else if ( event.getKind() == DebugEvent.CREATE )
		{
			if ( source instanceof CRTCDebugTarget )
			{
				// A newly created CRT debug target clears trace data left from the previous
				// session.
				traceClear();
			}
		}		
	}
		
	/**
	 * Saves the current view to a file.
	 * Views can override traceSave to provide specific save implementations. 
	 */
	public void doSave()
	{
		// The default folder and name come from the program path: for "/work/app/Debug/app.elf"
		// the filter path is "/work/app/Debug" and the file name is "app". A cancelled dialog
		// returns null and nothing is saved; a false traceSave only shows a status message.
		FileDialog dialog = new FileDialog(getViewSite().getShell(), SWT.SAVE);
		dialog.setText(Messages.getString("AbstractSwvViewPart.2")); //$NON-NLS-1$
		dialog.setFilterExtensions(getSaveExtensions());
		
		String programName = CRTDebugUtils.getProgramName(CRTDebugManager.getDefault().getCurrentLaunch());
		IPath path = new Path(programName);

		dialog.setFilterPath(path.removeLastSegments(1).toOSString());
		dialog.setFileName(path.removeFileExtension().lastSegment());
		
		String filename = dialog.open();
		boolean saved = false;
		if (filename != null)
		{
			saved = traceSave(filename);	    
			
			if ( !saved )
			{
				Reporter.statusMessage(Messages.getString("AbstractSwvViewPart.3"),false); //$NON-NLS-1$
			}
		}
	}

	public void doAbout()
	{		
		SwvRedTraceInfoDialog dialog = new SwvRedTraceInfoDialog(getViewSite().getShell());
		dialog.open();
	}
	
	public void dispose()
	{
		disposing = true;
		configure(false);
		SwvViews.getDefault().unregisterSwvViewPart(this);
		swvFormatter.dispose();

		CRTDebugManager.getDefault().removeListener(this);
		super.dispose();
	}

	public boolean isConfigured()
	{
		return configured;
	}

	public boolean isContinuous()
	{
		return continuous;
	}

	/**
	 * Set the configured property to false.
	 * This will cause the view to pick up any new configuration changes when it becomes active.
	 * @param source - active view
	 */
	public void configureChange(AbstractSwvViewPart source)
	{ 
		// The source argument is ignored, so every notified view, including the sender, is
		// unconfigured.
		configure(false);
	}

	/**
	 * Tells the other views that a new configuration has been made.
	 */
	public void notifyConfigureChange()
	{		
		SwvViews.getDefault().notifyConfigureChange(this);
	}

	public void createActions()
	{
		// canConfigure is asked with trace type 0 rather than getType. After the dialog reports a
		// change, all views are notified with a null source.
		settingsAction = new Action(Messages.getString("AbstractSwvViewPart.4")) { //$NON-NLS-1$
			public void run()
			{
				if (canConfigure(0))
				{
					SwvProperties props = SwvViews.getDefault().getSwvProperties();
					if (SwvViews.getDefault().doSettingsDialog(props, AbstractSwvViewPart.this))
					{
						SwvViews.getDefault().notifyConfigureChange(null);
					}
				}
			}
		};
		settingsAction.setText(Messages.getString("AbstractSwvViewPart.4")); //$NON-NLS-1$
		settingsAction.setToolTipText(Messages.getString("AbstractSwvViewPart.4")); //$NON-NLS-1$
		settingsAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("configure")); //$NON-NLS-1$
	    
		// When checked on an unconfigured view, the other views are notified before this one
		// configures. A continuous trace starts only if configuration succeeded; unchecking stops
		// it.
		continuousRefreshAction = new Action(Messages.getString("AbstractSwvViewPart.0"),Action.AS_CHECK_BOX) { //$NON-NLS-1$
			public void run()
			{
				if (isChecked())
				{
					if (!configured)
					{
						SwvViews.getDefault().notifyConfigureChange(AbstractSwvViewPart.this);
						configure(isChecked());
					}
					if (configured)
					{
						traceStart(null,false);
					}
				}
				else
				{
					traceStop();
				}

				enableActions(configured);
			}			
		};
		continuousRefreshAction.setText(Messages.getString("AbstractSwvViewPart.0")); //$NON-NLS-1$
		continuousRefreshAction.setToolTipText(Messages.getString("AbstractSwvViewPart.0")); //$NON-NLS-1$
		continuousRefreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("run")); //$NON-NLS-1$
		
		// One-shot refresh: an unconfigured view configures and forces continuous false, and a
		// continuous trace is stopped. A manual timer then starts and timerEventOccured fires at
		// once with the current time.
		refreshAction = new Action() {
			public void run()
			{
				if (!configured)
				{
					SwvViews.getDefault().notifyConfigureChange(AbstractSwvViewPart.this);
					configure(true);
					continuous = false;
				} else if (continuous)
				{
					traceStop();
				}
				if (configured)
				{
					traceStart(null,true);
					timerEventOccured(true,System.currentTimeMillis());
				}
				enableActions(configured);
			}			
		};
		refreshAction.setText(Messages.getString("AbstractSwvViewPart.1")); //$NON-NLS-1$
		refreshAction.setToolTipText(Messages.getString("AbstractSwvViewPart.1")); //$NON-NLS-1$
		refreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("refresh")); //$NON-NLS-1$

		saveAction = new Action(Messages.getString("AbstractSwvViewPart.2"),Action.AS_PUSH_BUTTON) { //$NON-NLS-1$
			public void run()
			{
				doSave();
			}
		};
		saveAction.setText(Messages.getString("AbstractSwvViewPart.2")); //$NON-NLS-1$
		saveAction.setToolTipText(Messages.getString("AbstractSwvViewPart.2")); //$NON-NLS-1$
		saveAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("save")); //$NON-NLS-1$
		saveAction.setChecked(false);

		aboutAction = new Action(Messages.getString("AbstractSwvViewPart.5")) { //$NON-NLS-1$
			public void run()
			{
				doAbout();
			}
		};
		aboutAction.setText(Messages.getString("AbstractSwvViewPart.5")); //$NON-NLS-1$
		aboutAction.setToolTipText(Messages.getString("AbstractSwvViewPart.5")); //$NON-NLS-1$
		aboutAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("crt16x16")); //$NON-NLS-1$
	}
	
	/**
	 * Updates the action states and the trace start/stop label.
	 * @param configured True if the view is configured
	 */
	protected void enableActions(boolean configured)
	{
		// The configured parameter is not used: settings stays enabled, and only the label follows
		// continuous.
		settingsAction.setEnabled(true);
		if (continuous)
		{
			continuousRefreshAction.setText("Stop trace");
		}
		else
		{
			continuousRefreshAction.setText("Start trace");
		}
	}

}
