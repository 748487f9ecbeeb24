/*
 * Runs a two-pane view for expression tracing during a debug session: the left checkbox table
 * lists expressions and the right table lists captured trace records. Expressions live in an
 * SwvExpTraceManager that traceConfigure creates, the left viewer takes as its input, and
 * traceUnconfigure and traceTerminate save. On each timer event a watchpoint-trace request is
 * posted and its SwvExpTraceData is reported onward; modelUpdated then feeds that data to the
 * right table and asks every listed expression item to update. A row's checkbox turns tracing on
 * or off for its item, and calcViewerState enables the trace table only while at least one item is
 * tracing. enableActions gates the toolbar, menu and table controls on the configured state.
 */
package com.fenvavio.swv.views.exptrace;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModelContentProvider;
import com.fenvavio.swv.packets.SwvConfigureTimeStamp;
import com.fenvavio.swv.packets.SwvConfigureWatchTrace;
import com.fenvavio.swv.packets.SwvRequestWatchpointTrace;
import com.fenvavio.swv.views.dialog.SwvAddExpressionDialog;
import com.fenvavio.swv.views.dialog.SwvListSelectionDialog;
import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.exptrace.model.SwvExpTraceData;
import com.fenvavio.swv.views.exptrace.model.SwvExpTraceDataItem;
import com.fenvavio.swv.views.exptrace.variables.SwvSimpleIVariable;
import com.fenvavio.swv.views.exptrace.variables.SwvVariableFinder;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvColumnInfo;
import com.fenvavio.swv.views.helpers.SwvComboEditingSupport;
import com.fenvavio.swv.views.helpers.SwvExpressionEditingSupport;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.helpers.SwvSaveViewToFile;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.help.HelpContextHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.debug.core.model.IExecFileInfo;
import org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * View part that joins the expression list, the trace data table and the trace configure, stop,
 * terminate and unconfigure hooks of its base class; it is also the help listener for its own
 * composite.
 */
@SuppressWarnings("restriction")
public class SwvExpTraceView extends AbstractSwvViewPart implements HelpListener {

	/**
	 * Public identifier of this view.
	 */
	public static final String ID = "com.fenvavio.swv.views.SwvExpTraceView";

	private final static String EMPTY_STRING = new String();

	/**
	 * Column layout of the expression table. The array is static and shared by every instance, and
	 * createEditPane writes a new labelProvider and editingSupport into each entry every time it
	 * runs. Entry 0 is also read by the EraseItem painter to pick a row colour.
	 */
	private final static SwvColumnInfo[] expressionListInfo = new SwvColumnInfo[] {
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.0"), SwvExpressionItemColumnProvider.COL_TYPE_EXPRESSION, 40, true, Messages.getString("SwvExpTraceView.1")),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.40"), SwvExpressionItemColumnProvider.COL_TYPE_VALUE, 40, true, Messages.getString("SwvExpTraceView.41"), true),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.52"), SwvExpressionItemColumnProvider.COL_TYPE_FORMAT_STRING, 40, true, Messages.getString("SwvExpTraceView.53"), true),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.54"), SwvExpressionItemColumnProvider.COL_TYPE_TRACE_TYPE, 40, true, Messages.getString("SwvExpTraceView.55"), true),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.56"), SwvExpressionItemColumnProvider.COL_TYPE_ACCESS_TYPE, 40, true, Messages.getString("SwvExpTraceView.57"), true),
	};
	
	/**
	 * Column layout of the trace data table. Like the expression columns, this array is static,
	 * and createViewPane replaces each entry's labelProvider with one bound to the current view.
	 */
	private final static SwvColumnInfo[] traceViewerInfo = new SwvColumnInfo[] {
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.12"), SwvExpTraceDataItem.EXPRESSION, 20, true, Messages.getString("SwvExpTraceView.13")),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.14"), SwvExpTraceDataItem.VALUE, 20, true, Messages.getString("SwvExpTraceView.15")),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.16"), SwvExpTraceDataItem.TIME, 20, true, Messages.getString("SwvExpTraceView.17")),
		new SwvColumnInfo(Messages.getString("SwvExpTraceView.18"), SwvExpTraceDataItem.ACCESS_TYPE, 5, true, Messages.getString("SwvExpTraceView.19")),
	new SwvColumnInfo(Messages.getString("SwvExpTraceView.20"), SwvExpTraceDataItem.REPEAT, 5, true, Messages.getString("SwvExpTraceView.21")),
	};
	
	/**
	 * Last global variable list fetched from the debug target. addExpression and
	 * getGlobalsFromUser refresh it, and GlobalsContentProvider hands it to the dialogs. If no
	 * IExecFileInfo adapter is found, or fetching throws, it keeps whatever it held before.
	 */
	private IGlobalVariableDescriptor[] fGlobals;
	
	/**
	 * Built by initHelp; while it stays null, helpRequested shows nothing.
	 */
	private String helpContextID = null;
	/**
	 * Last object passed to modelUpdated. It is compared by identity so the trace table's input is
	 * only replaced when a different object arrives.
	 */
	private Object model = null;

	/**
	 * Root control returned by getControl; getShell reaches the shell through it, so dialogs can
	 * only open after createPartControl has run.
	 */
	private SashForm sashForm;

	/**
	 * Items that clearAllTrace switched off, kept so clearAllTraceUndo can switch them back on at
	 * the next traceConfigure. It is created on first use and emptied only by clearAllTraceUndo.
	 */
	private List<SwvExpressionItem> previouslyTraced;

	/**
	 * Null until the first traceConfigure and set back to null by traceTerminate, so the next
	 * configure builds a new manager and restores saved expressions into it.
	 */
	private SwvExpTraceManager expTraceManager;

	/**
	 * Left table of expressions with one checkbox per row; its input is expTraceManager.
	 */
	private TableViewer expressionItemViewer;

	/**
	 * Right table of trace records. Its input starts as the view site and is later replaced by the
	 * model object from modelUpdated.
	 */
	private TableViewer traceDataViewer;


	/**
	 * Built in createActions. enableActions switches add, delete, delete-all and reset together
	 * with the globals action, but leaves edit and enable-trace alone.
	 */
	private Action addTraceAction;
	private Action delTraceAction;
	private Action delAllAction;
	private Action resetAction;
	private Action globalsAction;
	private Action editAction;
	private Action enableTraceAction;

	/**
	 * Opens the add dialog in a loop until it is cancelled or stops asking for more. Each pass
	 * turns every expression in the dialog's result into an item, and all of those items share the
	 * pass's format string, trace type and access type. A null expression is replaced by the text
	 * selected in the active editor, if any.
	 */
	private void addExpression(String title, String expression) {

		if (expression == null) {
			expression = getTextSelection();
		}

		// If the target gives no IExecFileInfo adapter, fGlobals is left as it was and the dialog
		// is built from that older list.
		IExecFileInfo info = (IExecFileInfo) getParentView().getDebugTarget().getAdapter(IExecFileInfo.class);
		if (info != null) {
			try {
				fGlobals = info.getGlobals();
			} catch (DebugException e) {
				// A failure here is only reported; the dialog still opens, using the previous
				// globals.
				Reporter.reportException(this.getClass().getSimpleName(), e);
			}
		}

		SwvVariableFinder variableFinder;
		SwvSimpleIVariable[] globalVariables;
		
		variableFinder = new SwvVariableFinder(getParentView());
		globalVariables = variableFinder.getNonNullVariables();
		
		// One dialog instance is reopened on every pass. It is told how many rows are currently
		// checked, which getTraceItemCount counts.
		SwvExpTraceAddDialog dialog = new SwvExpTraceAddDialog(getShell(), title, expression, fGlobals, new GlobalsContentProvider(), new GlobalsLabelProvider(), expTraceManager, getTraceItemCount(), globalVariables);

		boolean addMore = true;

		while (addMore) {
			try {
				// Cancel leaves at once; items from earlier passes were already added and
				// refreshed at the end of their own pass.
				if (dialog.open() == Window.CANCEL) {
					return;
				}
				addMore = dialog.getAddMore();
			}
			catch (Exception e) {
				// If open throws, the loop ends after this pass, but this pass still reads and
				// processes the dialog's result.
				Activator.getDefault().trace(e);
				addMore = false;
			}

			String[] expressions = dialog.getResult();
			boolean addWithTrace = dialog.getTraceEnable();
			String formatString = dialog.getFormatString();

			// Each expression is tried on its own, so one that fails is reported and the rest are
			// still created.
			for (int i = 0; i < expressions.length; i++) {
				try {
					SwvExpressionItem item = expTraceManager.createExpressionItem(expressionItemViewer, expressions[i], formatString);
					item.setTraceType(dialog.getTraceType());
					item.setAccessType(dialog.getAccessType());
					if (addWithTrace) {
						setTrace(item, true);
					}
				} catch (Exception e) {
					// Debugger errors are shown with the failing expression and the debugger's
					// detail text; any other exception goes to the plug-in's generic reporter.
					if (e instanceof MI2CDIException) {
						Reporter.reportError(this.getClass().getSimpleName(), String.format(Messages.getString("SwvExpTraceView.26"),
								expressions[i], ((MI2CDIException)e).getDetailMessage()));
					} else {
						Activator.getDefault().reportException(e);
					}
				}
			}

			// Re-setting the input and refreshing shows the new rows, then calcViewerState checks
			// the rows of tracing items and enables the trace table when at least one is tracing.
			expressionItemViewer.setInput(expTraceManager);
			expressionItemViewer.refresh();
			calcViewerState();
		}
	}
	
	/**
	 * Used by the enable-trace action on an existing item: opens SwvAddExpressionDialog for it and
	 * lets the manager build items from that item and the dialog. After a failure, the row is
	 * still updated and the viewer state recalculated.
	 */
	private void addExpression(String title, SwvExpressionItem item) {
		SwvAddExpressionDialog dialog = new SwvAddExpressionDialog(getShell(), title, item);
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		
		try {
			expTraceManager.createExpressionItems(expressionItemViewer, item, dialog);
		} catch (Exception e) {
			if (e instanceof MI2CDIException) {
				Reporter.reportError(this.getClass().getSimpleName(), String.format(Messages.getString("SwvExpTraceView.26"),
						dialog.getExpression(), ((MI2CDIException)e).getDetailMessage()));
			} else {
				Activator.getDefault().reportException(e);
			}
		}
		
		// Only this item's row is refreshed, not the whole table.
		expressionItemViewer.update(item, null);
		calcViewerState();
	}
	
	/**
	 * Asks the user to pick globals with no selection limit (-1 makes createDialog omit the limit
	 * message). It then opens the add dialog once for each chosen name, prefilled with that name.
	 * A null result, which comes from a cancel or a missing adapter, adds nothing.
	 */
	private void addGlobals(String title) {
		try {
			int free = -1;
			String[] globals = getGlobalsFromUser(free);
			if (globals != null) {
				for (int i=0; i<globals.length; i++) {
					addExpression(title, globals[i]);
				}
			}
		} catch (DebugException e) {
			Reporter.reportException(this.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Builds the right-click menu from what lies under the pointer. A row item adds edit, plus
	 * refresh when the item is not tracing, and delete. Add is always present, and delete-all
	 * appears only with more than one row. Example: right-clicking a tracing row in a one-row
	 * table gives edit, add and delete.
	 */
	private MenuManager buildContextMenu(Table table, TableItem tableItem)
	{
		MenuManager contextMenu = new MenuManager();
		if (tableItem != null) {
			Object data = tableItem.getData();
			if (data instanceof SwvExpressionItem) {
				SwvExpressionItem item = (SwvExpressionItem)data;
				if (!item.isTracing()) {
					contextMenu.add(refreshAction);
				}
				contextMenu.add(editAction);
			}
		}
		contextMenu.add(addTraceAction);
		if (tableItem != null) {
			contextMenu.add(delTraceAction);
		}
		if (table.getItemCount() > 1) {
			contextMenu.add(delAllAction);
		}

		return contextMenu;
	}

	/**
	 * Checks the row of every tracing item and enables the trace table only if at least one such
	 * row exists. Rows of items that are not tracing are left as they are, so callers that must
	 * clear checkboxes do so themselves, as clearAllTrace does.
	 */
	private void calcViewerState() {
		boolean checked = false;

		TableItem[] items = expressionItemViewer.getTable().getItems();
		for (int i=0; i<items.length; i++) {
			Object data = items[i].getData();
			if (data instanceof SwvExpressionItem) {
				SwvExpressionItem exp = (SwvExpressionItem)data;
				if (exp.isTracing()) {
					checked = true;
					items[i].setChecked(true);
				}
			}
		}

		traceDataViewer.getTable().setEnabled(checked);
	}

	/**
	 * Switches off every tracing item and records it in previouslyTraced so a later configure can
	 * restore it. While the view is disposing, the widget updates are skipped.
	 */
	private void clearAllTrace() {
		if (previouslyTraced == null) {
			previouslyTraced = new LinkedList<SwvExpressionItem>();
		}
		SwvExpressionItem[] expItems = expTraceManager.getWatchItems();
		for (int n=0; n<expItems.length; n++) {
			if (expItems[n].isTracing()) {
				setTrace(expItems[n], false);
				previouslyTraced.add(expItems[n]);
			}
		}
		if (!disposing) {
			TableItem[] tableItems = expressionItemViewer.getTable().getItems();
			for (int n=0; n<tableItems.length; n++) {
				tableItems[n].setChecked(false);
			}
			calcViewerState();
		}
	}

	/**
	 * Turns tracing back on for each remembered item, then empties the list. previouslyTraced is
	 * expected to have been created by clearAllTrace beforehand.
	 */
	private void clearAllTraceUndo() {
			for (SwvExpressionItem item : previouslyTraced) {
				setTrace(item, true);
			}
			previouslyTraced.clear();
	}


	@Override
	public void configureToolBar(IToolBarManager localToolbar) {
		fillLocalToolBar(localToolbar);
	}

	/**
	 * Each action is an anonymous Action whose run delegates to a private method of this view. The
	 * method ends by disabling the actions through enableActions(false), which also touches the
	 * inherited refresh, continuous-refresh and save actions, until a trace is configured.
	 */
	@Override
	public void createActions() {
		super.createActions();

		addTraceAction = new Action() {
			public void run() {
				// The cast selects the String overload, so the starting expression comes from the
				// editor's text selection.
				addExpression(getText(), (String)null);
			}
		};
		addTraceAction.setText(Messages.getString("SwvExpTraceView.31"));
		addTraceAction.setToolTipText(Messages.getString("SwvExpTraceView.32"));
		addTraceAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_add"));

		enableTraceAction = new Action() {
			public void run() {
				// Only the first selected element is used, and only when it is an expression item.
				ISelection selection = expressionItemViewer.getSelection();
	            if (selection == null || selection.isEmpty()) {
	            	return;
	            }
	            if (selection instanceof IStructuredSelection) {
					Object object = ((IStructuredSelection)selection).getFirstElement();
					if (object instanceof SwvExpressionItem) {
						SwvExpressionItem item = (SwvExpressionItem)object;
						addExpression(getText(), item);
					}
	            }
			}
		};
		enableTraceAction.setText("Enable trace");
		enableTraceAction.setToolTipText("Enable trace fo this expression");
		enableTraceAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_add"));

		globalsAction = new Action() {
			public void run() {
				addGlobals(getText());
			}
		};
		globalsAction.setText(Messages.getString("SwvExpTraceView.27"));
		globalsAction.setToolTipText(Messages.getString("SwvExpTraceView.28"));
		globalsAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_addglob"));

		resetAction = new Action() {
			public void run() {
				// The trace data is cleared first, then every view is refreshed through SwvViews
				// so they all show the cleared state.
				reset();
				SwvViews.getDefault().refresh();
			}
		};
		resetAction.setText(Messages.getString("SwvExpTraceView.29"));
		resetAction.setToolTipText(Messages.getString("SwvExpTraceView.30"));
		resetAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_REDO));

		delTraceAction = new Action() {
			public void run() {
				removeExpTrace(false);
			}
		};
		delTraceAction.setText(Messages.getString("SwvExpTraceView.33"));
		delTraceAction.setToolTipText(Messages.getString("SwvExpTraceView.34"));
		delTraceAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_del"));

		delAllAction = new Action() {
			public void run() {
				removeExpTrace(true);
			}
		};
		delAllAction.setText(Messages.getString("SwvExpTraceView.35"));
		delAllAction.setToolTipText(Messages.getString("SwvExpTraceView.36"));
		delAllAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_delall"));

		editAction = new Action() {
			public void run() {
				edit();
			}
		};
		editAction.setText(Messages.getString("SwvExpTraceView.48"));
		editAction.setToolTipText(Messages.getString("SwvExpTraceView.49"));
		editAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("edit"));

		enableActions(false);
	}

	/**
	 * Builds the globals picker over fGlobals. A negative limit leaves the message empty; a limit
	 * such as 3 is formatted into the localised message.
	 */
	private SwvListSelectionDialog createDialog(int maxSelections) {
		String msg = EMPTY_STRING;
		if (0 <= maxSelections) {
			msg = String.format(Messages.getString("SwvExpTraceView.37"), maxSelections);
		}
		SwvListSelectionDialog dialog = new SwvListSelectionDialog(getShell(),
				fGlobals,
				new GlobalsContentProvider(),
				new GlobalsLabelProvider(),
				msg,
				maxSelections);

		dialog.setTitle(Messages.getString("SwvExpTraceView.38"));
		return dialog;
	}

	/**
	 * Builds the left pane: a multi-select checkbox table, its columns and editors, and mouse,
	 * selection and paint listeners. The table starts disabled until enableActions(true) runs.
	 */
	private void createEditPane(Composite parent) {

		Composite comp = new Composite(parent, SWT.NONE);
		FillLayout fill = new FillLayout();
		comp.setLayout(fill);
		comp.setFont(parent.getFont());

		expressionItemViewer = new TableViewer(comp, SWT.CHECK |
													SWT.MULTI |
													SWT.H_SCROLL |
													SWT.V_SCROLL |
													SWT.BORDER);

		// The TableColumnLayout replaces the FillLayout set just above, so the column weights from
		// setupViewer take effect.
		TableColumnLayout layout = new TableColumnLayout();
		comp.setLayout(layout);

		// Each column gets its own label provider. Editable columns get a combo editor, offering
		// access type or trace type names, or a text editor for any other column.
		for (int i = 0; i < expressionListInfo.length; i++) {
			int columnType = expressionListInfo[i].columnType;
			expressionListInfo[i].labelProvider = new SwvExpressionItemColumnProvider(columnType);
			boolean editable = expressionListInfo[i].editable;
			if (editable) {
				if (columnType == SwvExpressionItemColumnProvider.COL_TYPE_ACCESS_TYPE) {
					expressionListInfo[i].editingSupport = new SwvComboEditingSupport(expressionItemViewer, columnType, SwvExpressionItem.getAccessTypeNames());
				}
				else if (columnType == SwvExpressionItemColumnProvider.COL_TYPE_TRACE_TYPE) {
					expressionListInfo[i].editingSupport = new SwvComboEditingSupport(expressionItemViewer, columnType, SwvExpressionItem.getTraceTypeNames());
				}
				else {
					expressionListInfo[i].editingSupport = new SwvExpressionEditingSupport(expressionItemViewer, columnType);
				}
			}
		}
		
		// Sort type -1 makes setupViewer apply an initial sort only to a column whose type is -1.
		setupViewer(expressionItemViewer, layout, expressionListInfo, -1);

		// A left click selects the row at that height even when it lands outside any cell, such as
		// right of the last column, by retrying the lookup at x = 0.
		expressionItemViewer.getTable().addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent event) {
				if (event.button == 1) {
					Table table = (Table) event.widget;
					TableItem item = table.getItem(new Point(event.x, event.y));
					if (item == null) {
						item = table.getItem(new Point(0, event.y));
					}
					if (item != null) {
						table.setSelection(item);
					}
				}
			}

			public void mouseUp(MouseEvent e) {
			}
		});

		// The context menu is rebuilt on every right-button release, so its entries follow the
		// current row and row count. The row is selected here only when it had to be found with
		// the x = 0 retry.
		expressionItemViewer.getTable().addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent event) {
			}

			public void mouseUp(MouseEvent event) {
				// Build Context Menu
				if (event.button == 3) {
					Table table = (Table) event.widget;
					TableItem item = table.getItem(new Point(event.x, event.y));
					if (item == null) {
						item = table.getItem(new Point(0, event.y));
						if (item != null) {
							table.setSelection(item);
						}
					}
					MenuManager contextMenu = buildContextMenu(table, item);
					Menu menu = contextMenu.createContextMenu(table);
					menu.setVisible(true);
				}
			}
		});

		// After a checkbox toggle, setTrace applies the new state and the box is then re-set from
		// isTracing. If addTrace fails, which setTrace reports, the box therefore falls back to
		// unchecked.
		expressionItemViewer.getTable().addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event e) {
				TableItem tableItem = (TableItem) e.item;
				if (tableItem == null) {
					return;
				}
				
				if (e.detail == SWT.CHECK) {
					setTrace((SwvExpressionItem)tableItem.getData(), tableItem.getChecked());
					tableItem.setChecked(((SwvExpressionItem)tableItem.getData()).isTracing());
					calcViewerState();
				}
			}
		});

		// Draws the selection highlight itself: the hot state is dropped, unselected rows are left
		// to normal painting, and a selected row is filled with its item's trace colour when it is
		// tracing, otherwise with a light shadow colour.
		expressionItemViewer.getTable().addListener(SWT.EraseItem, new Listener() {

			public void handleEvent(Event event) {
				// Paint selected rows with the trace colour of the expression
				event.detail &= ~SWT.HOT;
				if ((event.detail & SWT.SELECTED) == 0) {
					return;
				}

				TableItem tableItem = (TableItem) event.item;
				if (tableItem == null) {
					return;
				}
				// Row data is cast straight to SwvExpressionItem, as this table holds only
				// expression items.
				SwvExpressionItem item = (SwvExpressionItem) tableItem.getData();
				Color watchColor = null;
				if (item.isTracing()) {
					ColumnLabelProvider labelProvider = expressionListInfo[0].labelProvider;
					if (labelProvider != null) {
						Color testColor = labelProvider.getBackground(item);
						if (testColor != null) {
							watchColor = testColor;
						}
					}
				}
				Color bgColor = event.gc.getBackground();
				
				// Black is used for the outline drawn below.
				event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
				if (watchColor == null) {
					event.gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
				}
				else {
					event.gc.setBackground(watchColor);
				}
				event.gc.fillRectangle(event.x, event.y, event.width, event.height);
				// Width and height are reduced by one so the outline stays inside the cell's
				// bounds.
				event.gc.drawRectangle(event.x, event.y, event.width - 1, event.height - 1);
				// The original background is restored before the native painting continues.
				event.gc.setBackground(bgColor);

				event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
				// Clearing the selected and focused bits stops the platform from painting its own
				// selection over the colour just drawn.
				event.detail &= ~SWT.SELECTED;
				event.detail &= ~SWT.FOCUSED;
			}
		});
		
		expressionItemViewer.getTable().setEnabled(false);
		expressionItemViewer.setContentProvider(new SwvExpressionItemContentProvider());
	}

	/**
	 * The edit pane must be created before the view pane, because createViewPane ends with
	 * calcViewerState, which reads the expression table. The two panes start with equal widths.
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		parent.setLayout(new FillLayout());

		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.SASH_WIDTH = 2;

		createEditPane(sashForm);
		createViewPane(sashForm);

		sashForm.setWeights(new int[]{50,50});
	}

	/**
	 * Builds the right pane. Its label providers receive this view, and it starts with the view
	 * site as input. Sort type 0 means that the column whose type equals 0, if it is sortable,
	 * starts sorted.
	 */
	private void createViewPane(Composite parent) {
		Composite viewParent = new Composite(parent, SWT.NONE);

		traceDataViewer = new TableViewer(viewParent, SWT.BORDER |
				SWT.FULL_SELECTION);

		TableColumnLayout layout = new TableColumnLayout();
		viewParent.setLayout(layout);
		
		for (int i = 0; i < traceViewerInfo.length; i++) {
			int columnType = traceViewerInfo[i].columnType;
			traceViewerInfo[i].labelProvider = new SwvExpTraceColumnProvider(this, columnType);
		}

		setupViewer(traceDataViewer, layout, traceViewerInfo, 0);
		
		traceDataViewer.setContentProvider(new SwvDataModelContentProvider(getViewSite()));

		traceDataViewer.setInput(getViewSite());
		calcViewerState();
	}

	@Override
	public void debugContextChanged(Object oldContext, Object newContext) {
	}

	/**
	 * Lets the user write a new value for the first selected expression. The input dialog is
	 * titled with the expression and prefilled with its formatted value, and on OK the value is
	 * written through setValueInTarget and that row is redrawn.
	 */
	private void edit() {
		ISelection selection = expressionItemViewer.getSelection();
        if (selection == null || selection.isEmpty()) {
        	return;
        }
        
        if (selection instanceof IStructuredSelection) {
			Object object = ((IStructuredSelection)selection).getFirstElement();
			if (object instanceof SwvExpressionItem) {
				SwvExpressionItem item = (SwvExpressionItem)object;
				InputDialog dialog = new InputDialog(getShell(), String.format(Messages.getString("SwvExpTraceView.50"), item.getExpression()), null, item.getFormattedValue(), null);
				if (dialog.open() == InputDialog.OK) {
					item.setValueInTarget(dialog.getValue());
					expressionItemViewer.update(item, null);
				}
			}
        }
	}

	/**
	 * Switches the actions together with the expression table. Manual refresh is enabled only
	 * outside continuous mode, and save is always enabled. The trace table is only ever disabled
	 * here; calcViewerState is what enables it again.
	 */
	@Override
	protected void enableActions(boolean enable) {
		super.enableActions(enable);

		globalsAction.setEnabled(enable);
		addTraceAction.setEnabled(enable);
		delTraceAction.setEnabled(enable);
		delAllAction.setEnabled(enable);
		resetAction.setEnabled(enable);

		refreshAction.setEnabled(! continuous);
		
		continuousRefreshAction.setChecked(continuous);
		saveAction.setEnabled(true); // Always allow saving from this view
		// Widgets are left alone while disposing, and before the viewers exist.
		if (expressionItemViewer != null && !disposing) {
			expressionItemViewer.getTable().setEnabled(enable);
		}
		if (traceDataViewer != null && !disposing && !enable) {
			traceDataViewer.getTable().setEnabled(enable);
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

	/**
	 * Same order as fillMenu, plus the about action at the end.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(continuousRefreshAction);
		manager.add(refreshAction);
		manager.add(settingsAction);
		manager.add(new Separator());
		manager.add(addTraceAction);
		manager.add(delTraceAction);
		manager.add(delAllAction);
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
		manager.add(addTraceAction);
		manager.add(delTraceAction);
		manager.add(delAllAction);
		manager.add(new Separator());
		manager.add(resetAction);
		manager.add(saveAction);
	}

	@Override
	public Composite getControl() {
		return sashForm;
	}

	@Override
	public int getDialogType() {
		return getType();
	}

	TableViewer getExpressionItemViewer() {
		return expressionItemViewer;
	}


	public SwvExpTraceManager getExpTraceManager() {
		return expTraceManager;
	}

	private IGlobalVariableDescriptor[] getGlobals() {
		return fGlobals;
	}

	/**
	 * Returns a list of global variables to be traced.
	 * @return list of globals to be traced
	 */
	private String[] getGlobalsFromUser(int maxSelections) throws DebugException {
		// Returns null when the target gives no IExecFileInfo adapter or the dialog is not
		// confirmed; otherwise it returns the chosen names in the dialog's result order. A
		// DebugException from fetching the globals passes to the caller.
		String[] globals = null;

		IExecFileInfo info = (IExecFileInfo) getParentView().getDebugTarget().getAdapter(IExecFileInfo.class);
		if (info != null) {
			fGlobals = info.getGlobals();

			ListSelectionDialog dlg = createDialog(maxSelections);
			if (dlg.open() == Window.OK) {
				List<Object> list = Arrays.asList(dlg.getResult());
				IGlobalVariableDescriptor[] selections = list.toArray(new IGlobalVariableDescriptor[list.size()]);
				globals = new String[selections.length];
				for (int i = 0; i < globals.length; i++) {
					globals[i] = selections[i].getName();
				}
			}
		}

		return globals;
	}

	@Override
	public String getIconName() {
		return "exptrace";
	}

	/**
	 * Session of the launch that the parent view currently reports.
	 */
	private MISession getMISession() {
		return getParentView().getMISession(getParentView().getCurrentLaunch());
	}

	@Override
	public String[] getSaveExtensions() {
		return new String[] { "*.csv" };
	}

	private Shell getShell() {
		return getControl().getShell();
	}

	/**
	 * Takes the selection from the first page whose active editor yields one without throwing.
	 * Only a text selection gives a string; any other kind, or no editor at all, gives null.
	 */
	private String getTextSelection() {
		ISelection selection = null;
		IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
		for (int i = 0; i < pages.length; i++) {
			IEditorPart editor = pages[i].getActiveEditor();
			if (editor != null) {
				try {
					selection = editor.getEditorSite().getSelectionProvider().getSelection();
					// The search stops at the first selection obtained, even when it is not text.
					break;
				}
				catch(Exception e) {
					// skip to next page
				}
			}
		}

		if (selection instanceof ITextSelection) {
			return ((ITextSelection)selection).getText();
		}

		return null;
	}

	@Override
	public String getTitle() {
		return getPartName();
	}

	TableViewer getTraceDataViewer() {
		return traceDataViewer;
	}

	/**
	 * Counts checked rows, which calcViewerState keeps in step with tracing items; the count is
	 * passed to the add dialog.
	 */
	private int getTraceItemCount() {
		int count = 0;

		TableItem[] items = expressionItemViewer.getTable().getItems();
		for (int i=0; i<items.length; i++) {
			if (items[i].getChecked()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * traceConfigure compares its type argument with this value, and getDialogType returns the
	 * same value.
	 */
	@Override
	protected int getType() {
		return 3;
	}

	public void helpRequested(HelpEvent helpEvent) {
		if (helpContextID != null) {
			PlatformUI.getWorkbench().getHelpSystem().displayHelp(helpContextID);
		}
	}
	
	/**
	 * Initialise Help Actions.
	 * This sets the HelpContextID for the entire view.
	 */
	public void initHelp(Composite comp) {
		// The listener is registered only when an ID could be built, so helpRequested always has
		// an ID to show.
		helpContextID = HelpContextHelper.buildHelpContextID("swvlocation");
		if (helpContextID != null) {			
			comp.addHelpListener(this);
		}
	}
	
	/**
	 * Example: modelUpdated(null) sets the model and the input to null and refreshes nothing. A
	 * new data object D becomes the input and, since D equals itself, the table is refreshed and
	 * every expression item updated. Passing D again skips the first branch and only refreshes and
	 * updates.
	 */
	@Override
	public void modelUpdated(Object object) throws SwvException {
		if (model == null || model != object) {
			model = object;
			traceDataViewer.setInput(model);
		}
		
		if (model != null && model.equals(object)) {
			traceDataViewer.setInput(model);
			traceDataViewer.refresh();
			updateItemViewer();
		}
	}

	/**
	 * Deletes either everything or each selected expression item through the manager, then
	 * refreshes the table and recalculates its state.
	 */
	private void removeExpTrace(boolean removeAll) {
		if (removeAll) {
			expTraceManager.deleteAllExpressionItems();
		} else {
			ISelection selection = expressionItemViewer.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) selection;
				for (@SuppressWarnings("unchecked")
					 Iterator<Object> iterator = sel.iterator(); iterator.hasNext(); ) {
					Object element = iterator.next();
					if (element instanceof SwvExpressionItem) {
						SwvExpressionItem item = (SwvExpressionItem)element;
						expTraceManager.deleteExpressionItem(item);
					}
				}
			}
		}
		
		expressionItemViewer.refresh();
		calcViewerState();
	}

	private void reset() {
		// The configure packet is posted before the shared data is reset, so if posting throws,
		// the reset is skipped and the error is reported instead.
		try {
			(new SwvConfigureWatchTrace((byte) 4)).post();
			
			SwvExpTraceData.getDefault().reset();
		}
		catch (SwvException e) {
			Activator.getDefault().reportException(e);
		}
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Failures from addTrace are reported with their message rather than thrown. The row is
	 * redrawn in either case so its colour follows the item's state.
	 */
	void setTrace(SwvExpressionItem item, boolean enable) {
		if (enable) {
			try {
				item.addTrace();
			} catch (Exception e) {
				Activator.getDefault().reportError(e.getMessage());
			}
		}
		else {
			item.removeTrace();
		}
		
		expressionItemViewer.update(item, null);
	}
	
	/**
	 * Turns each column description into a moveable, weighted column with its tooltip, label
	 * provider and editor. Sortable column types get a sorter, and the column whose type equals
	 * sortType is given an initial sort.
	 */
	private void setupViewer(TableViewer viewer, TableColumnLayout layout, SwvColumnInfo[] columnInfo, int sortType) {
		
		/* Enable tool tips for the view */
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		
		for (int i = 0; i < columnInfo.length; i++) {
			int columnType = columnInfo[i].columnType;
			TableViewerColumn tvc = new TableViewerColumn(viewer, SWT.NONE);
			TableColumn column = tvc.getColumn();
			column.setText(columnInfo[i].header);
			column.setToolTipText(columnInfo[i].tip);
			column.setMoveable(true);
			layout.setColumnData(tvc.getColumn(), new ColumnWeightData(columnInfo[i].weight, true));
			
			ColumnLabelProvider labelProvider = columnInfo[i].labelProvider;
			if (labelProvider != null) {
				tvc.setLabelProvider(labelProvider);
			}
			
			EditingSupport editingSupport = columnInfo[i].editingSupport;
			if (editingSupport != null) {
				tvc.setEditingSupport(editingSupport);
			}
			
			if (SwvExpTraceDataItem.isSortable(columnType)) {
				GenericColumnSorter sorter = new GenericColumnSorter(viewer, tvc, columnType) {
					
					// Only trace data items are compared; any other rows compare as equal.
					protected int doCompare(Viewer viewer, Object obj1, Object obj2, int colType) {
						if (obj1 instanceof SwvExpTraceDataItem) {
							SwvExpTraceDataItem item1 = (SwvExpTraceDataItem) obj1;
							SwvExpTraceDataItem item2 = (SwvExpTraceDataItem) obj2;
							// Passing item2 before item1 reverses the order that compareTo
							// defines.
							return item2.compareTo(item1, colType);
						}
						
						return 0;
					}
				};
							
				if (columnType == sortType) {
					sorter.setSorter(sorter, -1);
				}
			}
		}
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);		
	}
	
	@Override
	public void setVisible(boolean isVisible)
	{
	}

	/**
	 * Posts a request for the trace window contents and reads its data only after posting, then
	 * hands the data on through reportModelUpdated. Failures are only traced, so the next timer
	 * event simply tries again.
	 */
	@Override
	public void timerEventOccured(boolean isTimed, long timeStamp) {
		try {
			SwvRequestWatchpointTrace req = new SwvRequestWatchpointTrace(SwvRequestWatchpointTrace.FnGetWindowElements, 0, 1048576);
			req.post();
			SwvExpTraceData data = req.getData();
			reportModelUpdated(data);
		} catch (SwvException e) {
			Activator.getDefault().trace(e);
		}
	}

	@Override
	protected void traceClear() {
		// The work is queued on the table's display thread. Each viewer is checked for disposal
		// first, because the view may close before the runnable runs.
		expressionItemViewer.getTable().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (! expressionItemViewer.getControl().isDisposed()) {
					if (expressionItemViewer.getContentProvider() != null) {
						expressionItemViewer.setInput(expTraceManager);
					}
					expressionItemViewer.refresh();
				}
				if (! traceDataViewer.getControl().isDisposed()) {
					if (traceDataViewer.getContentProvider() != null) {
						// The trace table's input is cleared only when it has a content provider.
						traceDataViewer.setInput(null);
					}
					traceDataViewer.refresh();
				}
				if (! expressionItemViewer.getControl().isDisposed() && ! traceDataViewer.getControl().isDisposed()) {
					calcViewerState();
				}
			}
		});	
	}

	/**
	 * Does its work only when the type matches this view's type. It resets the shared data, and
	 * then either creates a manager that restores saved expressions or re-enables the traces
	 * switched off at unconfigure. After that it applies the capture size and timestamp
	 * preferences to the target. For any other type, only enableActions runs, with the configured
	 * flag unchanged.
	 */
	@Override
	public boolean traceConfigure(int type, SwvProperties properties) throws SwvException {
		if (type == getType())
		{
			// Reset the model 
			SwvExpTraceData.getDefault().reset();
			if (expTraceManager == null) {
				expTraceManager = new SwvExpTraceManager(getMISession());
				expTraceManager.restoreState(getParentView(), expressionItemViewer);
			} else {
				clearAllTraceUndo();
			}
			expressionItemViewer.setInput(expTraceManager);
			
			// Passing null clears the trace table's input before new data arrives.
			modelUpdated(null);
			calcViewerState();
					
			// Set the trace capture size from the preferences
			int captureSize = Activator.getDefault().getPreferenceStore().getInt("exptracecapturesize");
			SwvConfigureWatchTrace req = new SwvConfigureWatchTrace((byte) 1, captureSize, (byte) 0, SwvConfigureWatchTrace.COLLECT_AFTER_TRIGGER, null);
			// If this or the timestamp packet throws, the SwvException leaves the method before
			// configured is set.
			req.post();

			boolean useTimeStamps = Activator.getDefault().getPreferenceStore().getBoolean("timestamps");
			if (useTimeStamps) {
				SwvConfigureTimeStamp timeStampReq = new SwvConfigureTimeStamp((byte) 1, 1, false);
				timeStampReq.post();
			}
			configured = true;
		}
		enableActions(configured);

		if (previouslyTraced != null && !previouslyTraced.isEmpty()) {
		}
		
		return configured;
	}

	/**
	 * Writes the trace data table to the file, matching the csv extension that getSaveExtensions
	 * offers.
	 */
	@Override
	public boolean traceSave(String fileName) {
		SwvSaveViewToFile dump = new SwvSaveViewToFile(traceDataViewer);
		return dump.dump(fileName, true, 0);
	}

	@Override
	public void traceStop() {
		super.traceStop();

		// After a stop, continuous refresh shows as off and a manual refresh becomes possible.
		continuousRefreshAction.setChecked(false);
		refreshAction.setEnabled(true);
	}
	
	@Override
	public void traceTerminate() {
		// Save expressions so they can be restored later
		if (configured && expTraceManager != null) {
			// State is saved to the project of the current launch, and only when a configure had
			// succeeded. The manager is then dropped so the next configure restores from this
			// saved state.
			expTraceManager.saveState(getParentView().getProject(getParentView().getCurrentLaunch()));
		}		
		SwvExpTraceData.getDefault().reset();
		expTraceManager = null;
		
		enableActions(false);
	}
	
	/**
	 * Saves the expressions before clearAllTrace switches their traces off, then posts a packet
	 * that turns timestamps off, ignoring any failure. configured ends false even if nothing was
	 * configured.
	 */
	@Override
	protected void traceUnconfigure() {
		if (configured) {
			if (expTraceManager != null) {
				expTraceManager.saveState(getParentView().getProject(getParentView().getCurrentLaunch()));
				clearAllTrace();
			}

			try {
				SwvConfigureTimeStamp tsPkt = new SwvConfigureTimeStamp((byte) 0, 0, false);
				tsPkt.post();
			} catch (SwvException ignore) {
			}
		}
		
		configured = false;
		enableActions(configured);
	}

	/**
	 * Asks each listed expression item to update itself; the viewer is not refreshed here.
	 */
	private void updateItemViewer() {
		TableItem[] tableItems = expressionItemViewer.getTable().getItems();
		for (int i=0; i<tableItems.length; i++) {
			Object data = tableItems[i].getData();
			if (data instanceof SwvExpressionItem) {
				SwvExpressionItem item = (SwvExpressionItem)data;
				item.update();
			}
		}
	}

	/**
	 * Ignores the viewer input and always returns the current fGlobals, so each dialog lists
	 * whatever globals were fetched last.
	 */
	class GlobalsContentProvider implements IStructuredContentProvider {

		public void dispose() { }

		public Object[] getElements(Object parent) {
			return getGlobals();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

	}

	/**
	 * Labels a global as its quoted file name and name. For example, a path "/src/main.c" with
	 * name "counter" gives 'main.c'::counter. With no path only the name is shown, and other
	 * elements get null.
	 */
	class GlobalsLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof IGlobalVariableDescriptor) {
				String path = ""; //$NON-NLS-1$
				if (((IGlobalVariableDescriptor)element).getPath() != null) {
					path = ((IGlobalVariableDescriptor)element).getPath().toString();
					// Only the part after the last '/' is kept; a path with no '/' is used whole.
					int index = path.lastIndexOf('/');
					if (index != -1) {
						path = path.substring(index + 1);
					}
				}
				return (path.length() > 0 ? "\'" + path + "\'::" : "") + ((IGlobalVariableDescriptor)element).getName(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}
	}



}
