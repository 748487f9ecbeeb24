/*
 * A workbench view that shows sampled program-counter profile data per function in a sortable tree
 * table, with bar cells for the percentage columns and tooltip links that open a function's
 * source. traceConfigure posts packets that enable profiling, PC sampling and time stamps, and
 * traceUnconfigure posts packets that turn PC sampling and profiling off. Each qualifying timer
 * tick posts a profile request and passes the returned header through reportModelUpdated to
 * modelUpdated, which sets or refreshes the viewer input. The configured, continuous and disposing
 * flags come from the base class, and the base-class actions must exist before enableActions runs,
 * because it dereferences them.
 */
package com.fenvavio.swv.views.profile;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModelColumnLabelProvider;
import com.fenvavio.swv.model.SwvDataModelContentProvider;
import com.fenvavio.swv.packets.SwvConfigurePCSample;
import com.fenvavio.swv.packets.SwvConfigureProfile;
import com.fenvavio.swv.packets.SwvConfigureTimeStamp;
import com.fenvavio.swv.packets.SwvRequestProfile;
import com.fenvavio.swv.packets.SwvResetProfile;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvColumnInfo;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.helpers.SwvSaveViewToFile;
import com.fenvavio.swv.views.helpers.SwvSourceFileLookup;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.swv.views.profile.model.SwvProfileDataItem;
import com.fenvavio.swv.views.profile.model.SwvProfileHeader;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.ColumnSelectorDialog;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.gui.ILinkToolTipListener;
import com.fenvavio.utils.gui.LinkToolTip;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class SwvProfileViewer extends AbstractSwvViewPart implements ILinkToolTipListener {

	public static final String ID = "com.fenvavio.swv.views.SwvProfileViewer";

	/** Column definitions */
	private static final SwvColumnInfo[] columnInfo = new SwvColumnInfo[] {
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.0"), SwvProfileDataItem.NAME,
					20, true, Messages.getString("SwvProfileViewer.1")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.2"), SwvProfileDataItem.SAMPLES, 10, true, Messages.getString("SwvProfileViewer.3")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.4"), SwvProfileDataItem.SAMPLES_PERCENT, 20, true, Messages.getString("SwvProfileViewer.5")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.6"), SwvProfileDataItem.PERIOD_SAMPLE_PERCENT, 20, true, Messages.getString("SwvProfileViewer.7")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.8"), SwvProfileDataItem.COVERAGE_PERCENT, 20, true, Messages.getString("SwvProfileViewer.9")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.10"), SwvProfileDataItem.FIRST_IN_TIME, 10, true, Messages.getString("SwvProfileViewer.11")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.12"), SwvProfileDataItem.LAST_IN_TIME, 10, true, Messages.getString("SwvProfileViewer.13")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.14"), SwvProfileDataItem.TIME_SINCE_LAST, 10, true, Messages.getString("SwvProfileViewer.15")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.16"), SwvProfileDataItem.AVG_SEP_TIME, 10, true, Messages.getString("SwvProfileViewer.17")), 
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.18"), SwvProfileDataItem.START_ADDRESS, 10, true, Messages.getString("SwvProfileViewer.19")), 
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.20"), SwvProfileDataItem.END_ADDRESS, 10, true, Messages.getString("SwvProfileViewer.21")),
			new SwvColumnInfo(Messages.getString("SwvProfileViewer.36"), SwvProfileDataItem.COVERAGE_BITMAP, 10, true, Messages.getString("SwvProfileViewer.37")),
	   };
	
	/** Table data model */
    private Object model = null;
	
	/** GUI Viewer */
	private TreeViewer profileViewer;
	
	/** Input Actions */
	private Action resetAction;
	/**
	 * Opens the column selector dialog; it is added to the context and pull-down menus but not to
	 * the toolbar.
	 */
	private Action chooseAction;
	
	
	@Override
	public void configureToolBar(IToolBarManager localToolbar) {
		fillLocalToolBar(localToolbar);
	}
	
	@Override
	public void createActions() {
		// The enableActions call at the end of this method uses refreshAction,
		// continuousRefreshAction and saveAction from the base class, so the base actions are
		// created first.
		super.createActions();

		// Posts a profile reset packet to the target and then asks every SWV view to refresh, so
		// the cleared counts show up.
		resetAction = new Action() {
			public void run() {
				reset();
				SwvViews.getDefault().refresh();
			}
		};
		resetAction.setText(Messages.getString("SwvProfileViewer.33"));
		resetAction.setToolTipText(Messages.getString("SwvProfileViewer.34"));
		resetAction.setImageDescriptor(PlatformUI.getWorkbench().
									   getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		
		chooseAction = new Action() {
			public void run() {
				ColumnSelectorDialog dialog = new
						ColumnSelectorDialog(profileViewer.getTree().getShell(), profileViewer, getTitle());
				dialog.open(); 
			}
		};
		chooseAction.setText(ColumnSelectorDialog.getTitle());
		chooseAction.setToolTipText(ColumnSelectorDialog.getDescription());
		chooseAction.setImageDescriptor(ColumnSelectorDialog.getImageDescriptor());
		// The column chooser stays disabled wherever ColumnSelectorDialog reports no support.
		chooseAction.setEnabled(ColumnSelectorDialog.SUPPORTED);
		
		// Actions start disabled and are enabled only once traceConfigure succeeds for this view's
		// trace type.
		enableActions(false);
	}
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		createViewerPane(parent);
	}
	
	private Composite createViewerPane(Composite parent) {
		Composite viewParent = new Composite(parent, SWT.NONE);
		profileViewer = new TreeViewer(viewParent, SWT.FULL_SELECTION);
		Tree tree = profileViewer.getTree();
		// The content provider is built from the view site, which is also the first input;
		// modelUpdated later replaces the input with a profile header.
		profileViewer.setContentProvider(new SwvDataModelContentProvider(getViewSite()));
		
		TreeColumnLayout layout = new TreeColumnLayout();
		viewParent.setLayout(layout);
		
		// A click on a link in a cell's tool tip calls linkSelected with the link's text.
		LinkToolTip.enableFor(profileViewer, ToolTip.NO_RECREATE, this);
		
		// Builds one movable column per columnInfo entry, in array order, and picks a renderer and
		// optional sorter by column type.
		for (int index = 0; index < columnInfo.length; ++index) {
			int columnType = columnInfo[index].columnType;
			
			TreeViewerColumn tvc = new TreeViewerColumn(profileViewer, SWT.NONE);
			TreeColumn column = tvc.getColumn();
			column.setText(columnInfo[index].header);
			column.setToolTipText(columnInfo[index].tip);
			column.setMoveable(true);
			
			// Hidden columns get weight 0 and minimum width 0, and shown columns get at least 10
			// pixels. Every entry is shown, and the weights sum to 160, so the name column (weight
			// 20) takes 20/160, one eighth of the width.
			int minWidth = columnInfo[index].show ? 10 : 0;
			int weight = columnInfo[index].show ? columnInfo[index].weight : 0;
			layout.setColumnData(column , new ColumnWeightData(weight, minWidth, true));

			CellLabelProvider labelProvider;
			// Coverage draws a gradient bar. The two sample percentages draw a plain bar. The name
			// column shows a function name, and the remaining columns show plain values.
			if (columnType == SwvProfileDataItem.COVERAGE_PERCENT) {
				labelProvider = new SwvBarLabelProvider(tree, columnType, SwvBarLabelProvider.METHOD_GRADIENT);
			} else if (columnType == SwvProfileDataItem.SAMPLES_PERCENT || columnType == SwvProfileDataItem.PERIOD_SAMPLE_PERCENT) {
				labelProvider = new SwvBarLabelProvider(tree, columnType, SwvBarLabelProvider.METHOD_BAR);
			} else if (columnType == SwvProfileDataItem.NAME) {
				labelProvider = new SwvFunctionLabelProvider();
			} else {
				labelProvider = new SwvDataModelColumnLabelProvider(columnType);
			}
			tvc.setLabelProvider(labelProvider);
			
			// Only types that SwvProfileDataItem marks as sortable get a sorter; the others keep
			// their row order.
			if (SwvProfileDataItem.isSortable(columnType)) {
				GenericColumnSorter sorter;
				sorter = new GenericColumnSorter(profileViewer, tvc, columnType) {
					
					@Override
					protected int doCompare(Viewer viewer, Object elem1, Object elem2, int columnId) {
						if (elem1 instanceof SwvProfileDataItem) {
							SwvProfileDataItem item1 = (SwvProfileDataItem) elem1;
							SwvProfileDataItem item2 = (SwvProfileDataItem) elem2;
							// The arguments are swapped, so this returns the inverse of
							// item1.compareTo(item2). Non-item elements compare as equal and keep
							// their place.
							return item2.compareTo(item1, columnId);
						}
						return 0;
					}
				};
				// The sample-percentage column is made the initial sort column, passing -1 as its
				// setting.
				if (columnType == SwvProfileDataItem.SAMPLES_PERCENT) {
					sorter.setSorter(sorter, -1);
				}
			}
		}
		
		profileViewer.setInput(getViewSite());
		profileViewer.getTree().setLinesVisible(true);
		profileViewer.getTree().setHeaderVisible(true);
		// The tree stays disabled until enableActions(true) is called after configuration.
		profileViewer.getTree().setEnabled(false);
		return viewParent;
	}
	
	@Override
	public void debugContextChanged(Object oldContext, Object newContext) {
		// A null new context means no debug session is selected, so tracing stops; switching to
		// another non-null context leaves tracing alone.
		if (newContext == null) {
			traceStop();
		}
	}
	
	@Override
	protected void enableActions(boolean enable) {
		super.enableActions(enable);
		
		resetAction.setEnabled(enable);
        refreshAction.setEnabled(!continuous);  // cannot use manual refresh in continuous mode
        continuousRefreshAction.setChecked(continuous);
		saveAction.setEnabled(true);
    	if (profileViewer != null && !disposing) { // make sure it was created already and isn't disposed
        	profileViewer.getTree().setEnabled(enable);
    	}
	}
	
	public void fillContextMenu(IMenuManager menu) {
		fillMenu(menu);
	}
	
	public void fillLocalPullDown(IMenuManager menu) {
		fillMenu(menu);
	}

	private void fillLocalToolBar(IToolBarManager toolBar) {
		toolBar.add(continuousRefreshAction);
		toolBar.add(refreshAction);
		toolBar.add(settingsAction);
		toolBar.add(new Separator());
		toolBar.add(resetAction);
		toolBar.add(saveAction);
        toolBar.add(new Separator());
        toolBar.add(aboutAction);
	}
	
	private void fillMenu(IMenuManager manager) {
		manager.add(continuousRefreshAction);
		manager.add(refreshAction);
		manager.add(settingsAction);
		manager.add(resetAction);
		manager.add(saveAction);
		manager.add(chooseAction);
	}
	
	/**
	 * Returns the composite from createViewerPane that holds the tree, not the tree itself.
	 */
	public Composite getControl() {
		return profileViewer.getControl().getParent();
	}

	@Override
	public int getDialogType() {
		return getType();
	}

	public String getIconName() {
		return "profile";
	}

	public String [] getSaveExtensions() {
		return new String [] {"*.csv"};
	}
	
	@Override
	public String getTitle() {
		return Messages.getString("SwvProfileViewer.22");
	}
	
	@Override
	protected int getType() {
		// Type 2 also selects which trace type traceConfigure responds to.
		return 2;
	}
	
	public void getViewProperties(IMemento memento) {
		if (memento != null) {
			ColumnSelectorDialog.getColumnProperties(profileViewer, memento);
		}
	}
	
	/**
	 * Looks up the function's source in the project of the current launch. openInEditor returns
	 * null when it finds nothing, which shows an error status with the function name; otherwise
	 * the status names the opened file.
	 */
	public void linkSelected(String function) {
		IProject project = getParentView().getProject(getParentView().getCurrentLaunch());
		SwvSourceFileLookup sourceFile = new SwvSourceFileLookup(getViewSite().getShell());
		String displayedFile = sourceFile.openInEditor(project, function);
		if (displayedFile == null) {
			Reporter.statusMessage(Messages.getString("SwvProfileViewer.23") + function, true);
		} else {
			Reporter.statusMessage(String.format(Messages.getString("SwvProfileViewer.24"), displayedFile),
					false);
		}
	}
	
	@Override
	public void modelUpdated(Object object) {
		// A new object, by reference, replaces the input. Because model then equals object, the
		// tree is also refreshed. If the same header arrives again, only the refresh runs. If null
		// arrives, the input becomes null and there is no refresh.
		if(model == null || model != object) {
			model = object;
			profileViewer.setInput(model);
		} 
		if (model != null && model.equals(object)) {
			profileViewer.refresh();
		} 
		
		// update the perf counter info pane too (if it refreshes continuously)
		if (continuous && SwvViews.getDefault().isContinuous(SwvPerfCounterViewer.class)) {
			SwvPerfCounterViewer perfCounterView = 
					(SwvPerfCounterViewer)SwvViews.getDefault().getViewPart(SwvPerfCounterViewer.class);
			if (perfCounterView != null) {
				perfCounterView.updateInfoPane(model);
			}
		}
	}
	
	/**
	 * Reset failures are reported through the activator instead of being thrown to the action.
	 */
	private void reset() {
		try {
			SwvPacket packet = new SwvResetProfile();
			packet.post();
		} catch (SwvException e) {
			Activator.getDefault().reportException(e);
		}
	}
	
	@Override
	public void setFocus() {
		profileViewer.getControl().setFocus();
	}
	
	public void setViewProperties(IMemento memento) {
		if (memento != null) {
			ColumnSelectorDialog.setColumnProperties(profileViewer, memento);
		}
	}

	@Override
	public void setVisible(boolean visible) {
	}

	/**
	 * A request runs only when continuous and manual differ. A timer tick (manual false) runs in
	 * continuous mode, and a manual refresh (manual true) runs in non-continuous mode, so a manual
	 * refresh during continuous mode does nothing.
	 */
	public void timerEventOccured(boolean manual, long time) {
		if (continuous != manual) {
			try {
				SwvRequestProfile req = new SwvRequestProfile();
				req.post();
				SwvProfileHeader hdr = req.getProfileHeader();
				reportModelUpdated(hdr);
			} catch (SwvException e) {
				// A failed request is only traced, so a missed tick does not raise an error
				// dialog.
				Activator.getDefault().trace(e);
			}
		}
	}
	
	@Override
	public boolean traceConfigure(int traceType, SwvProperties props) throws SwvException {
		// Any other trace type leaves the state untouched and just returns the current configured
		// flag.
		if (traceType == getType()) {
			int maxSampleRate = props.getIntProperty("sample");
			// When the perf counter view is already configured, no packets are sent and only the
			// flags and actions change. Otherwise the header is initialized before profiling is
			// enabled, then PC sampling starts at the "sample" rate, and time stamps are
			// configured with zeros.
			if (!SwvViews.getDefault().isConfigured(SwvPerfCounterViewer.class)) {
				SwvProfileHeader.getDefault().initialize();
				SwvPacket packet = new SwvConfigureProfile(true);
				packet.post();
				packet = new SwvConfigurePCSample((byte) 1, maxSampleRate, false);
				packet.post();
				packet = new SwvConfigureTimeStamp((byte) 0, 0, false);
				packet.post();
			}
			// configured becomes true whether or not packets were posted in this call.
			configured = true;
			enableActions(configured);
		}
		return configured;
	}

	@Override
	public boolean traceSave(String fileName) {
		// dump the view
		SwvSaveViewToFile dump = new SwvSaveViewToFile(profileViewer);
		return dump.dump(fileName, true, 0);
	}
	
	@Override
	public void traceStop() {
		// After the base stop, the continuous toggle is unchecked and manual refresh is made
		// available again.
		super.traceStop();
		continuousRefreshAction.setChecked(false);
    	refreshAction.setEnabled(true);
	}

	@Override
	protected void traceUnconfigure() {
		if (configured) {  // don't issue packets if really not configured
			try {
				SwvPacket packet;
				// PC sampling is turned off before profiling, the reverse of the order used in
				// traceConfigure.
				packet = new SwvConfigurePCSample((byte) 0, 0, false);
				packet.post();
				packet = new SwvConfigureProfile(false);
				packet.post();
			} catch (SwvException e) {
			}
		}
		// The flag is cleared and the actions are disabled even when no packets were sent.
		configured = false;
			enableActions(configured);
	}

	@Override
	public void configureChange(AbstractSwvViewPart view) {
		// Any configuration change from a view other than the perf counter view calls
		// configure(false) on this one.
		if (!(view instanceof SwvPerfCounterViewer)) {
			configure(false);
		}
	}

	@Override
	protected void traceClear() {
		// Clears the display by pushing an empty header through the normal update path, which
		// replaces the input.
		reportModelUpdated(new SwvProfileHeader());
	}
	
	/**
	 * Package-level accessor to the tree viewer for other classes in this package.
	 */
	TreeViewer getView() {
		return profileViewer;
	}
	
	@Override
	public void dispose() {
		// disposing is set first, so enableActions, reached through traceStop and configure, skips
		// the tree that is being disposed.
		disposing = true;

		traceStop();
		// Target configuration is left in place while the perf counter view is still configured.
		if (!SwvViews.getDefault().isConfigured(SwvPerfCounterViewer.class)) {
			configure(false);
		}			
		SwvViews.getDefault().unregisterSwvViewPart(this);
		// The view is removed from the SWV view registry and the debug manager, so it gets no more
		// callbacks after disposal.
		CRTDebugManager.getDefault().removeListener(this);
	}
	
}
