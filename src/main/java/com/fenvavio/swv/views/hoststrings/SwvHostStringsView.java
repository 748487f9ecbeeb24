/*
 * Shows host strings read from the target in a sortable table whose columns can be chosen, and
 * drives the trace setup for them. traceConfigure posts the setup packets in order (trace capture,
 * XML definitions, optional timestamps), and traceUnconfigure undoes them in reverse. Between
 * those, each timer event requests the current strings and passes the returned list to
 * reportModelUpdated. modelUpdated swaps the viewer input when a different model arrives and
 * refreshes it otherwise. The table stays disabled until enableActions turns it on, and the
 * toolbar holds the same actions as the menus plus the about action.
 */
package com.fenvavio.swv.views.hoststrings;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModelContentProvider;
import com.fenvavio.swv.packets.SwvConfigureHostStringsTrace;
import com.fenvavio.swv.packets.SwvConfigureTimeStamp;
import com.fenvavio.swv.packets.SwvLoadHostStringsXML;
import com.fenvavio.swv.packets.SwvRequestHostStrings;
import com.fenvavio.swv.packets.SwvResetHostStrings;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvColumnInfo;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.helpers.SwvSaveViewToFile;
import com.fenvavio.swv.views.hoststrings.model.SwvHostStringItem;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.ColumnSelectorDialog;
import com.fenvavio.utils.gui.GenericColumnSorter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the current HostStrings. Not tied to any particular core
 * but rather the general context.
 */
public class SwvHostStringsView extends AbstractSwvViewPart {

	/**
	 * One entry per table column: header, column type, layout weight, whether the column starts
	 * visible, and tooltip, as read in createViewerPane. Hidden columns get weight 0 and minimum
	 * width 0, so at first only TEXT (weight 20) and TIME (weight 4) share the width, at about 83%
	 * and 17%.
	 */
	private static final SwvColumnInfo[] columnInfo = {
			new SwvColumnInfo(Messages.getString("SwvHostStringsView.0"), SwvHostStringItem.TEXT, 20, true, Messages.getString("SwvHostStringsView.1")), //$NON-NLS-1$ //$NON-NLS-2$
			new SwvColumnInfo(Messages.getString("SwvHostStringsView.2"), SwvHostStringItem.TIME, 4, true, Messages.getString("SwvHostStringsView.3")), //$NON-NLS-1$ //$NON-NLS-2$
			new SwvColumnInfo(Messages.getString("SwvHostStringsView.4"), SwvHostStringItem.REGISTER, 1, false, Messages.getString("SwvHostStringsView.5")), //$NON-NLS-1$ //$NON-NLS-2$
			new SwvColumnInfo(Messages.getString("SwvHostStringsView.6"), SwvHostStringItem.INDEX, 1, false, Messages.getString("SwvHostStringsView.7")), //$NON-NLS-1$ //$NON-NLS-2$
			new SwvColumnInfo(Messages.getString("SwvHostStringsView.11"), SwvHostStringItem.TYPE, 1, false, Messages.getString("SwvHostStringsView.12")), //$NON-NLS-1$ //$NON-NLS-2$
			new SwvColumnInfo(Messages.getString("SwvHostStringsView.13"), SwvHostStringItem.COLOR, 1, false, Messages.getString("SwvHostStringsView.14")), //$NON-NLS-1$ //$NON-NLS-2$
	};

	/**
	 * Format with two slots, filled in traceConfigure with a loaded XML file and its host ID.
	 */
	private static final String MSG_LOADED = Messages.getString("SwvHostStringsView.8"); //$NON-NLS-1$
	/**
	 * Last model given to modelUpdated; it is compared by reference to decide whether the viewer
	 * needs a new input.
	 */
	private Object model = null;
	private Action resetAction;
	private Action chooseAction;

	private SashForm sashForm;
	private TableViewer hsViewer;

	public SwvHostStringsView() {
	}

	@Override
	public void configureToolBar(IToolBarManager toolbar) {
		fillLocalToolBar(toolbar);
	}

	@Override
	public void createActions() {
		super.createActions();

		// action to choose the visible columns of the view
		chooseAction = new Action() {
			public void run() {
				ColumnSelectorDialog dlg = new ColumnSelectorDialog(hsViewer.getTable().getShell(), hsViewer,
						getTitle());
				dlg.open();
			}
		};
		chooseAction.setText(ColumnSelectorDialog.getTitle());
		chooseAction.setToolTipText(ColumnSelectorDialog.getDescription());
		chooseAction.setImageDescriptor(ColumnSelectorDialog.getImageDescriptor());
		chooseAction.setEnabled(ColumnSelectorDialog.SUPPORTED);

		// Reset asks the target to clear its host strings buffer, then asks the SWV views to
		// refresh.
		resetAction = new Action() {
			public void run() {
				reset();
				SwvViews.getDefault().refresh();
			}
		};
		resetAction.setText(Messages.getString("SwvHostStringsView.15")); //$NON-NLS-1$
		resetAction.setToolTipText(Messages.getString("SwvHostStringsView.16")); //$NON-NLS-1$
		resetAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_TOOL_REDO));
		resetAction.setEnabled(true);
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		parent.setLayout(new FillLayout());
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.SASH_WIDTH = 2;
		createViewerPane(sashForm);
		// There is a single pane, so the weight array has one entry.
		sashForm.setWeights(new int[] { 100 });
	}

	private Composite createViewerPane(Composite parent) {
		Composite cont = new Composite(parent, SWT.NONE);
		hsViewer = new TableViewer(cont, SWT.FULL_SELECTION | SWT.BORDER);
		hsViewer.setContentProvider(new SwvDataModelContentProvider(getViewSite()));

		TableColumnLayout layout = new TableColumnLayout();
		cont.setLayout(layout);

		for (int i = 0; i < columnInfo.length; i++) {
			int columnType = columnInfo[i].columnType;
			TableViewerColumn tvc = new TableViewerColumn(hsViewer, SWT.NULL);
			TableColumn tc = tvc.getColumn();
			tc.setText(columnInfo[i].header);
			tc.setToolTipText(columnInfo[i].tip);
			tc.setMoveable(true);
			int minWidth = columnInfo[i].show ? 10 : 0;
			int weight = columnInfo[i].show ? columnInfo[i].weight : 0;
			layout.setColumnData(tc, new ColumnWeightData(weight, minWidth, true));
			// Each column gets its own provider bound to its column type, which decides the cell
			// text and whether an icon is drawn.
			tvc.setLabelProvider(new SwvHostStringsColumnLabelProvider(columnType));

			if (SwvHostStringItem.isSortable(columnType)) {
				GenericColumnSorter sorter = new GenericColumnSorter(hsViewer, tvc, columnType) {
					protected int doCompare(Viewer viewer, Object e1, Object e2, int column) {
						if (e1 instanceof SwvHostStringItem) {
							SwvHostStringItem hs1 = (SwvHostStringItem) e1;
							SwvHostStringItem hs2 = (SwvHostStringItem) e2;

							// The arguments are swapped, so the order is the reverse of what
							// compareTo gives for (hs1, hs2). Elements that are not items compare
							// equal.
							return hs2.compareTo(hs1, column);
						}
						return 0;
					}
				};
				// The time column is installed as the initial sorter with direction -1.
				if (columnType == SwvHostStringItem.TIME) {
					sorter.setSorter(sorter, -1);
				}
			}
		}
		// input is the view site but anything would work, we will show all of
		// it once data received
		hsViewer.setInput(getViewSite());
		hsViewer.getTable().setLinesVisible(true);
		hsViewer.getTable().setHeaderVisible(true);
		// The table stays disabled until enableActions(true) runs, so it cannot be used until
		// then.
		hsViewer.getTable().setEnabled(false);
		return cont;
	}

	public void debugContextChanged(Object context, Object part) {
		// We don't care about this
	}

	protected void enableActions(boolean enabled) {
		super.enableActions(enabled);
		// Manual refresh is offered only while continuous refresh is off. Save stays available
		// even when the other actions are disabled.
		refreshAction.setEnabled(!continuous);
		saveAction.setEnabled(true);
		resetAction.setEnabled(enabled);
		continuousRefreshAction.setChecked(continuous);
		// This is skipped before the viewer exists and while the part is being disposed, when the
		// table widget may already be gone.
		if (hsViewer != null && !disposing) {
			hsViewer.getTable().setEnabled(enabled);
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
		manager.add(continuousRefreshAction);
		manager.add(refreshAction);
		manager.add(settingsAction);
		manager.add(new Separator());
		manager.add(resetAction);
		manager.add(saveAction);
		manager.add(new Separator());
		manager.add(aboutAction);
	}

	private void fillMenu(IMenuManager manager) {
		manager.add(continuousRefreshAction);
		manager.add(refreshAction);
		manager.add(settingsAction);
		manager.add(new Separator());
		manager.add(resetAction);
		manager.add(saveAction);
	}

	@Override
	public Composite getControl() {
		return sashForm;
	}

	public int getDialogType() {
		return getType();
	}

	@Override
	public String getIconName() {
		return "hoststrings"; //$NON-NLS-1$
	}

	@Override
	public String[] getSaveExtensions() {
		return new String[] { "*.csv" };
	}

	public String getTitle() {
		return Messages.getString("SwvHostStringsView.10"); //$NON-NLS-1$
	}

	/**
	 * Trace type 4 is matched against the type passed to traceConfigure and is also returned by
	 * getDialogType.
	 */
	protected int getType() {
		// trace type of the host strings view
		return 4;
	}

	@Override
	public void getViewProperties(IMemento memento) {
		if (memento != null) {
			ColumnSelectorDialog.getColumnProperties(hsViewer, memento);
		}
	}

	@Override
	public void modelUpdated(Object core) {
		// Example: the first call with core A sets A as the input, and a refresh follows because A
		// equals A. A later call with A only refreshes, and a call with B replaces the input. A
		// null core with no model sets null as the input and skips the refresh.
		if (model == null || model != core) {
			// new model, reset viewer
			model = core;
			hsViewer.setInput(model);
		}
		if (model != null && model.equals(core)) {
			hsViewer.refresh();
		}
	}

	/**
	 * Reset internal buffers
	 */
	private void reset() {
		try {
			// Failures are dropped, so reset gives no feedback if posting fails.
			new SwvResetHostStrings().post();
		} catch (SwvException e) {
			// ignore
		}
	}

	public void setFocus() {
		hsViewer.getControl().setFocus();
	}

	@Override
	public void setViewProperties(IMemento memento) {
		if (memento != null) {
			ColumnSelectorDialog.setColumnProperties(hsViewer, memento);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// we don't care
	}

	public void timerEventOccured(boolean onstop, long cyclecount) {
		try {
			// Each tick fetches the whole current list and hands it on. A failed request is only
			// traced, and the table keeps showing what it had.
			SwvRequestHostStrings reqHS = new SwvRequestHostStrings((byte) 1, 0, 0);
			reqHS.post();
			SwvHostStringList hsList = reqHS.getHostStrings();
			reportModelUpdated(hsList);
		} catch (SwvException e) {
			Activator.getDefault().trace(e);
		}
	}

	/**
	 * Configure host strings tracing, load the XML definitions and optionally enable timestamps
	 */
	@Override
	public boolean traceConfigure(int type, SwvProperties sprop) throws SwvException {
		// This acts only for this view's trace type; for any other type nothing is posted and the
		// current configured flag is returned.
		if (type == getType()) {
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			// Capture size is read from the preference store key hoststringscapturesize; sprop is
			// used only for the file and the ID.
			int captureSize = store.getInt("hoststringscapturesize"); //$NON-NLS-1$
			new SwvConfigureHostStringsTrace((byte) 1, captureSize, (byte) 0, (byte) 1, null).post();
			String hsFile = sprop.getProperty("hsFile"); //$NON-NLS-1$
			String hsId = sprop.getProperty("hsId"); //$NON-NLS-1$

			String dbpath = getParentView().getProgramName(getParentView().getCurrentLaunch());
			dbpath = null;
			SwvLoadHostStringsXML setup = new SwvLoadHostStringsXML((byte) 1, (byte) 0, hsFile, hsId, dbpath, null);
			setup.post();
			// The reply lists each loaded file with its host ID at the same index. One status line
			// is reported per file, so id needs at least as many entries as file.
			String[] file = setup.xmlFile;
			String[] id = setup.toHostId;
			for (int i = 0; i < file.length; i++) {
				String smsg = String.format(MSG_LOADED, file[i], id[i]);
				Reporter.statusMessage(smsg, false);
			}
			// Timestamp generation is switched on only when the timestamps preference is set.
			boolean stamps = store.getBoolean("timestamps");
			if (stamps) {
				new SwvConfigureTimeStamp((byte) 1, 1, false).post();
			}
			// The flag is set only after every post has succeeded, because any SwvException leaves
			// the method before this line.
			configured = true;
		}
		return configured;
	}

	@Override
	public boolean traceSave(String path) {
		SwvSaveViewToFile dump = new SwvSaveViewToFile(hsViewer);
		return dump.dump(path, true, 0);
	}

	@Override
	public void traceStop() {
		super.traceStop();
		continuousRefreshAction.setChecked(false);
		refreshAction.setEnabled(true);
	}

	@Override
	protected void traceUnconfigure() {
		// Tears down in the reverse order of traceConfigure. The first failing post skips the rest
		// of the teardown, and the error is ignored, so the flag below is cleared regardless.
		if (configured) {
			try {
				new SwvConfigureTimeStamp((byte) 0, 0, false).post();
				new SwvLoadHostStringsXML((byte) 3).post();
				new SwvConfigureHostStringsTrace((byte) 0).post();
			} catch (SwvException e) {
				// ignore
			}
		}
		configured = false;
	};

	@Override
	protected void traceClear() {
		// Clearing shows an empty list instead of removing the input, so the viewer still has a
		// model.
		reportModelUpdated(new SwvHostStringList());
	};

}
