/*
 * Shows profile-trace performance counters in a two-column table and sets up profiling on the
 * target for them. traceConfigure posts the full set of configure packets when the main profile
 * view is not yet configured, and otherwise only the sample-rate packet; traceUnconfigure turns
 * sampling and profiling off again. timerEventOccured posts a profile request and reports the
 * returned header. modelUpdated, given a header, feeds that header's first data group into the
 * table through updateInfoPane. The table stays disabled, and is not refreshed, until
 * enableActions(true) runs after configuration.
 */
package com.fenvavio.swv.views.profile;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.packets.SwvConfigurePCSample;
import com.fenvavio.swv.packets.SwvConfigureProfile;
import com.fenvavio.swv.packets.SwvConfigureTimeStamp;
import com.fenvavio.swv.packets.SwvRequestProfile;
import com.fenvavio.swv.packets.SwvResetProfile;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.helpers.SwvSaveViewToFile;
import com.fenvavio.swv.views.helpers.SwvSourceFileLookup;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.swv.views.profile.model.SwvProfileDataGroup;
import com.fenvavio.swv.views.profile.model.SwvProfileHeader;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.ColumnSelectorDialog;
import com.fenvavio.utils.gui.ILinkToolTipListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;

public class SwvPerfCounterViewer extends AbstractSwvViewPart implements ILinkToolTipListener  {

	/**
	 * Last object passed to modelUpdated.
	 */
	private Object model = null;
	/**
	 * The number of titles fixes the number of columns; each title's index becomes its label
	 * provider's column index.
	 */
	private String[] perfTableTitles = { Messages.getString("SwvProfileViewer.28"), Messages.getString("SwvProfileViewer.29") }; //$NON-NLS-1$ //$NON-NLS-2$
	private TableViewer perfTable;

	private Action resetAction;
    private Action chooseAction;

    public SwvPerfCounterViewer() {
        super();
    }

    @Override
    public void configureToolBar(IToolBarManager manager) {
        fillLocalToolBar(manager);
    }
    
    @Override
    public void createActions() {
        super.createActions();
        resetAction = new Action() {
            public void run() {
                reset();
                // Passes true so the request goes out at once, but only in manual mode. With
                // continuous set, continuous != true is false and nothing is sent.
                timerEventOccured(true, System.currentTimeMillis());
            }
        };
        resetAction.setText(Messages.getString("SwvProfileViewer.33")); //$NON-NLS-1$
        resetAction.setToolTipText(Messages.getString("SwvProfileViewer.34")); //$NON-NLS-1$
        resetAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_TOOL_REDO")); //$NON-NLS-1$

        chooseAction = new Action() {
            public void run() {
                ColumnSelectorDialog dialog = new ColumnSelectorDialog(perfTable.getTable().getShell(), perfTable, getTitle());
                dialog.open();
            }
        };
        chooseAction.setText(ColumnSelectorDialog.getTitle());
        chooseAction.setToolTipText(ColumnSelectorDialog.getDescription());
        chooseAction.setImageDescriptor(ColumnSelectorDialog.getImageDescriptor());
        // The chooser is usable only where ColumnSelectorDialog reports support.
        chooseAction.setEnabled(ColumnSelectorDialog.SUPPORTED);

        // All actions start disabled until traceConfigure succeeds.
        enableActions(false);    
    }

    private Composite createInfoPane(Composite parent) {
        // configure table layout
        Composite infoPane = new Composite(parent, SWT.NONE);
        perfTable = new TableViewer(infoPane, SWT.H_SCROLL | SWT.V_SCROLL);

        TableColumnLayout tclayout = new TableColumnLayout();
        infoPane.setLayout(tclayout);

        Table table = perfTable.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setEnabled(false); //  not until we get some info

        for (int loopIndex = 0; loopIndex < perfTableTitles.length; loopIndex++) {
            TableViewerColumn tvc = new TableViewerColumn(perfTable, SWT.NONE);

            TableColumn tc = tvc.getColumn();
            tc.setText(perfTableTitles[loopIndex]);
            tc.setResizable(true);
                // Weight 1 and minimum 1 px for each column, so the columns share the width
                // equally.
                tclayout.setColumnData(tc, new ColumnWeightData(1, 1, true));
            // Index 0 labels the name column and index 1 the value column.
            tvc.setLabelProvider(new SwvPerfCounterLabelProvider(loopIndex));
        }

        perfTable.setContentProvider(new SwvPerfCounterContentProvider());
        return infoPane;
    }

    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // The returned pane is not stored; getControl reaches it through the table's parent.
        createInfoPane(parent);
    }

    @Override
    public void debugContextChanged(Object oldContext, Object newContext) {
        // A null context means the debug session has ended, so tracing stops.
        if (newContext == null) {
            traceStop();
        }
    }

    @Override
	protected void enableActions(boolean state) {
	    super.enableActions(state);
        resetAction.setEnabled(state);
        // Manual refresh is offered only outside continuous mode. Save stays enabled whatever the
        // state.
        refreshAction.setEnabled(!continuous);
        continuousRefreshAction.setChecked(continuous);
        saveAction.setEnabled(true);
        // Skipped before the table exists and after dispose has begun.
        if (perfTable != null && !disposing) {
            perfTable.getTable().setEnabled(state);
        }
	}

    @Override
    public void fillContextMenu(IMenuManager manager) {
        fillMenu(manager);
    }

    @Override
    public void fillLocalPullDown(IMenuManager manager) {
        fillMenu(manager);
    }

    private void fillLocalToolBar(IToolBarManager manager) {
        // configuration items
        manager.add(continuousRefreshAction);
        manager.add(refreshAction);
        manager.add(settingsAction);
        manager.add(new Separator());

        // data management items
        manager.add(resetAction);
        manager.add(saveAction);
        manager.add(new Separator());

        // status items
        manager.add(aboutAction);
    }

    /**
     * Same items as the toolbar, without separators or about, plus the column chooser.
     */
    private void fillMenu(IMenuManager manager) {
        // configuration items
        manager.add(continuousRefreshAction);
        manager.add(refreshAction);
        manager.add(settingsAction);
 
        // data management items
        manager.add(resetAction);
        manager.add(saveAction);
        manager.add(chooseAction);
    }

    @Override
    public Composite getControl() {
        // Returns the info pane composite made in createInfoPane.
        return perfTable.getControl().getParent();
    }

    @Override
    public int getDialogType() {
        return getType();
    }

    @Override
    public String getIconName() {
        return "profile";  //$NON-NLS-1$
    }

    @Override
    public String[] getSaveExtensions() {
        return new String[] { "*.csv" }; //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
        return Messages.getString("SwvPerfCounterViewer.0");
    }

    @Override
    protected int getType() {
        // Type id 2, matched against viewId in traceConfigure.
        return 2;
    }

    @Override
    public void getViewProperties(IMemento memento) {
        if (memento != null) {
            ColumnSelectorDialog.getColumnProperties(perfTable, memento);
        }
    }

    public void linkSelected(String function) {
        // Opens the function's source from the current launch's project and reports the outcome as
        // a status message.
        IProject project = getParentView().getProject(getParentView().getCurrentLaunch());
        SwvSourceFileLookup sourceFile = new SwvSourceFileLookup(getViewSite().getShell());
        String displayedFile = sourceFile.openInEditor(project, function);
        if (displayedFile == null) {
            Reporter.statusMessage(Messages.getString("SwvProfileViewer.23") + function, true); //$NON-NLS-1$
        } else {
            Reporter.statusMessage(String.format(Messages.getString("SwvProfileViewer.24"), displayedFile), false);
        }
    }

    public void modelUpdated(Object object) {
        // The condition reduces to model != object. Either way, updateInfoPane receives the stored
        // model.
        if ((model == null) || (model != object)) {
            model = object;
        }
        updateInfoPane(model);
    }

    private void reset() {
        try {
            // A failed reset is reported, and the following refresh request still runs.
            SwvPacket resetRequest = new SwvResetProfile();
            resetRequest.post();
        } catch (SwvException e) {
            Activator.getDefault().reportException(e);
        }
    }

    public void setFocus() {
        perfTable.getControl().setFocus();
    }

    @SuppressWarnings("deprecation")
	public void setViewProperties(IMemento memento) {
        if (memento != null) {
            ColumnSelectorDialog.setColumnProperties(perfTable, memento);
        }
    }

    public void setVisible(boolean visible) {
    }

	@Override
	public void timerEventOccured(boolean userInitiated, long timestamp) {
		// A request goes out when userInitiated differs from continuous mode, meaning a timer tick
		// in continuous mode or a user refresh in manual mode. It is skipped in continuous mode
		// while SwvProfileViewer is also continuous. Example: continuous true and a tick (false)
		// passes the first test, but is dropped if the profile view is continuous.
		if ((continuous != userInitiated)
				&& !(continuous
						&& SwvViews.getDefault().isContinuous(SwvProfileViewer.class))) {
			try {
                SwvRequestProfile req = new SwvRequestProfile();
				req.post();
				SwvProfileHeader hdr = req.getProfileHeader();
				reportModelUpdated(hdr);
			} catch (SwvException e) {
				// Request failures are traced only; they are not reported to the user.
				Activator.getDefault().trace(e);
			}				
		}		
	}

    @Override
    public boolean traceConfigure(int viewId, SwvProperties properties) throws SwvException {
        if (viewId == getType()) {
            // The dialog's sample setting becomes the rate in the PC-sample packet.
            int maxSampleRate = properties.getIntProperty("sample");
            // If the profile view has not configured the target, the shared header is initialized
            // first. Then profiling is enabled, PC sampling is set to the rate, and timestamps are
            // turned off. Otherwise only the sampling rate is reposted.
            if (!SwvViews.getDefault().isConfigured(SwvProfileViewer.class)) {
                SwvProfileHeader.getDefault().initialize();
                new SwvConfigureProfile(true).post();
                new SwvConfigurePCSample((byte) 1, maxSampleRate, true).post();
                new SwvConfigureTimeStamp((byte) 0, 0, false).post();
            } else {
                new SwvConfigurePCSample((byte) 1, maxSampleRate, true).post();
            }
            // For any other view id, the previous configured value is returned unchanged.
            configured = true;
            enableActions(configured);
        }
        return configured;
    }

    @Override
    public boolean traceSave(String filename) {
        SwvSaveViewToFile dump = new SwvSaveViewToFile(perfTable);
        return dump.dump(filename, true, 0);
    }
	
    public void traceStop() {
        super.traceStop();
        continuousRefreshAction.setChecked(false);
        refreshAction.setEnabled(true);
    }
    
    @Override
    protected void traceUnconfigure() {
        // Packet errors are ignored, and configured is cleared regardless, so the actions always
        // end up disabled.
        if (configured) {
            try {
                SwvPacket cfg = new SwvConfigurePCSample((byte) 0, 0, false);
                cfg.post();
                cfg = new SwvConfigureProfile(false);
                cfg.post();
            } catch (SwvException e) {
            }
        }
        configured = false;
        enableActions(configured);
    }

    @Override
    protected void traceClear() {
        // Clears the view by reporting an empty header.
        reportModelUpdated(new SwvProfileHeader());
    }

    public void updateInfoPane(Object model) {
        
        // While the table is disabled, updates are ignored and nothing is refreshed.
        if (perfTable.getControl().getEnabled()) {
            if (perfTable.getInput() != model && model instanceof SwvProfileHeader) {
                // Only data group 0 of the header feeds this table.
                SwvProfileDataGroup grp = ((SwvProfileHeader)model).getDataGroup(0);
                perfTable.setInput(grp);
            }
            perfTable.refresh();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void configureChange(AbstractSwvViewPart view) {
        // Configuration by any view other than the profile view drops this view's configuration.
        if (!(view instanceof SwvProfileViewer)) { // not a profile viewer? drop our configuration
            configure(false);
        }
    }

    public void dispose() {
        disposing = true;
        // If the profile view is still configured, only tracing stops so its target setup stays;
        // otherwise this view unconfigures fully. Either way, it then unregisters from both
        // managers.
        if (SwvViews.getDefault().isConfigured(SwvProfileViewer.class)) {
            traceStop();
        } else {
            configure(false);
        }
        SwvViews.getDefault().unregisterSwvViewPart(this);
        CRTDebugManager.getDefault().removeListener(this);
    }
}
