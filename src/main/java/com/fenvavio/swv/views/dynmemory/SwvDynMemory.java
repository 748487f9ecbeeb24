/*
 * Runs a debugger view that shows a table of expressions, added by typing them or by picking
 * global variables, and lets the user read and write their values on the target. createActions
 * builds the actions and disables them. createPartControl builds a two-column table inside a sash.
 * configure opens the settings dialog, then runs commonConfigure and traceConfigure;
 * traceConfigure creates the SwvExpTraceManager from the current MI session and makes it the
 * table's input. Item creation and removal go through that shared manager. Timer and model updates
 * re-read each row, traceStop empties the manager, and traceTerminate drops it and disables the
 * actions.
 */
package com.fenvavio.swv.views.dynmemory;

import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.dialog.SwvAddExpressionDialog;
import com.fenvavio.swv.views.dialog.SwvBaseConfigureDialog;
import com.fenvavio.swv.views.dialog.SwvListSelectionDialog;
import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.exptrace.model.SwvExpTraceDataItem;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvCheckColumnLabelProvider;
import com.fenvavio.swv.views.helpers.SwvColumnInfo;
import com.fenvavio.swv.views.helpers.SwvExpressionEditingSupport;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.help.HelpContextHelper;

import java.util.Arrays;
import java.util.Iterator;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;

//create the view and configuration dialog
public class SwvDynMemory extends AbstractSwvViewPart implements HelpListener
{
	/**
	 * Used as the globals dialog message when no selection limit applies, so the dialog then shows
	 * no limit text.
	 */
	private static final String EMPTY_STRING = new String();

	/**
	 * Sets the selection limit in addGlobals: true gives -1, meaning no limit, and false would
	 * give 1.
	 */
	private static final boolean SUPPORT_GLOBAL = true;
	
	// describes the columns of the table and their descriptions
	private static final SwvColumnInfo[] expressionListInfo = new SwvColumnInfo[]
	{
			new SwvColumnInfo("Dynamic memory", SwvDynMemoryItemColumnProvider.COL_TYPE_EXPRESSION, 40, true, "Dynamic memory"),
			new SwvColumnInfo("Value", SwvDynMemoryItemColumnProvider.COL_TYPE_VALUE, 40, true,
					"Latest value from target", true) };

	/** The currently selected globals */
	private IGlobalVariableDescriptor[] fGlobals;
	/**
	 * The root control returned by getControl; getShell reads it, so every dialog here needs
	 * createPartControl to have run first.
	 */
	private SashForm sashForm;
	private TableViewer expressionItemViewer;
	/**
	 * Stays null until traceConfigure creates it, and becomes null again in traceTerminate; the
	 * actions that use it are enabled only while the view is configured.
	 */
	private SwvExpTraceManager expTraceManager;
	// the last right-click menu, disposed when the next one is built
	private MenuManager contextMenu;

	// toolbar items
	private Action delTraceAction;
	private Action addTraceAction;
	private Action delAllAction;
	private Action globalsAction;
	/**
	 * Unlike the other actions, refresh and edit are never switched off by this class's
	 * enableActions; they reach the user only through the context menu and a double-click.
	 */
	private Action refreshAction;
	private Action editAction;
	/**
	 * Set by configure and traceConfigure, cleared on unconfigure; it decides which actions are
	 * enabled.
	 */
	private boolean configured = false; // the view is configured

	// help
	private String helpContextID = null;

	// list content and label provider for globals
	class GlobalsContentProvider implements IStructuredContentProvider
	{
		public void dispose()
		{
			// no-op
		}

		/**
		 * Ignores the viewer input and returns the fGlobals array that getGlobalsFromUser loads
		 * just before it creates the dialog.
		 */
		public Object[] getElements(Object parent)
		{
			return getGlobals();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			// no-op
		}
	}

	/**
	 * Labels a global with its file name when it has a path, for example path "/src/app/main.c"
	 * with name "counter" gives "'main.c'::counter".
	 */
	class GlobalsLabelProvider extends LabelProvider
	{
		@Override
		public String getText(Object element)
		{
			if (element instanceof IGlobalVariableDescriptor)
			{
				String path = "";
				// A global without a path is shown by its bare name.
				if (((IGlobalVariableDescriptor) element).getPath() != null)
				{
					path = ((IGlobalVariableDescriptor) element).getPath().toString();
					// Keeps only the part after the last '/', so a path with no '/' is used whole.
					int index = path.lastIndexOf('/');
					if (index != -1)
					{
						path = path.substring(index + 1);
					}
				}
				return path.length() > 0 ? new StringBuilder("'").append(path).append("'::").toString() + ((IGlobalVariableDescriptor) element).getName()
						: ((IGlobalVariableDescriptor) element).getName();
			}
			// Anything that is not a global descriptor gets no text.
			return null;
		}
	}

	/**
	 * Add the trace expressions from the expression text box
	 */
	private void addExpression(String title, String initialText)
	{
		// A name passed in from addGlobals wins; otherwise the text selected in the active editor
		// is offered, and it may be null.
		String text = initialText != null ? initialText : getTextSelection();
		SwvAddExpressionDialog exDialog = new SwvAddExpressionDialog(this.getShell(), title, text, true);

		try
		{
			// Cancel ends the method; an exception thrown by open is only traced and does not stop
			// the item creation below.
			if(exDialog.open() == Window.CANCEL)
			{
				return;
			}
		}
		catch(Exception e)
		{
			Activator.getDefault().trace( e );
		}		
		
		try
		{
			// The manager reads the expression from the dialog and adds the new items to the
			// viewer.
			expTraceManager.createExpressionItems(expressionItemViewer, exDialog);
		}
		catch(Exception e)
		{
			// Debugger errors are shown with the expression and the debugger's detail text; any
			// other exception goes to the plugin's generic reporter.
			if(e instanceof MI2CDIException)
			{
				MI2CDIException e2 = (MI2CDIException) e;
				
				String message = String.format("Unable to create Datawatch trace on %s:\n\n%s", exDialog.getExpression(), e2.getDetailMessage()); 
				
				Reporter.reportError(getClass().getSimpleName(), message);
			}
			else
			{
				Activator.getDefault().reportException( e );
			}
		}
		// The input is set again and the table refreshed whether or not creation failed, so the
		// table always shows what the manager now holds.
		expressionItemViewer.setInput(expTraceManager);
		expressionItemViewer.refresh();
	}

	private void addGlobals(String dialogTitle)
	{
		try
		{
			int maxSelections = SUPPORT_GLOBAL ? -1 : 1;
			String[] globals = getGlobalsFromUser(maxSelections);
			if (globals != null)
			{
				// Opens one add dialog for each chosen global, each filled in with its name;
				// cancelling one dialog skips only that global.
				for(int i = 0; i < globals.length; ++i)
				{
					addExpression(dialogTitle, globals[i]);
				}
			}
		}
		catch (DebugException e)
		{
			// Raised while reading the globals from the debug target; nothing is added in that
			// case.
			Reporter.reportException(getClass().getSimpleName(), e);
		}
	}

	/**
	 * Build the context menu for currently selected item.
	 */
	private MenuManager buildContextMenu(Table table, TableItem tableItem)
	{
		// A new manager is built on every right-click so the entries fit the clicked row; the
		// mouse listener disposes the previous one.
		MenuManager menuMgr = new MenuManager();

		if (tableItem != null)
		{
			Object tableItemData = tableItem.getData();
			if (tableItemData instanceof SwvExpressionItem)
			{
				SwvExpressionItem item = (SwvExpressionItem)tableItemData;
				// Reading from the target is offered only for items that are not currently
				// tracing.
				if ( ! item.isTracing() )
				{
					menuMgr.add(refreshAction);
				}
				menuMgr.add(editAction);
			}
		}

		menuMgr.add(globalsAction);
		menuMgr.add(addTraceAction);

		if (tableItem != null)
		{
			menuMgr.add(delTraceAction);
		}

		// Remove all appears only when the table has two or more rows; a single row is covered by
		// the single remove entry.
		if (table.getItemCount() > 1)
		{
			menuMgr.add(delAllAction);
		}
		return menuMgr;
	}

	@Override
	public boolean configure(boolean value)
	{
		if (value)
		{
			// These same properties are handed to the dialog and then to both configuration steps,
			// so edits made in the dialog reach them.
			SwvProperties originalProperties = getParentView().getSwvProperties();

			// When configuring is not allowed, no dialog opens, but the actions are still set from
			// the current configured state.
			if (canConfigure(this.getType()))
			{
				// open the configure dialog to let the user configure the trace
				// properties
				SwvBaseConfigureDialog traceConfigureDialog = new SwvConfigureDynMemoryDialog(this.getShell(), originalProperties);
				int result = traceConfigureDialog.open();

				// if traces configuration dialog was accepted (ok was hit) then
				// configure the traces manager according to given properties
				if (result == Window.OK)
				{
					// The view counts as configured only if the dialog was accepted and the common
					// setup and the trace setup succeed; otherwise the previous state stays.
					try
					{
						configured = commonConfigure(getType(), originalProperties) && traceConfigure(getType(), originalProperties);
					}
					catch (SwvException e)
					{
						// After an exception, configured keeps its earlier value because the
						// assignment never completes.
						Activator.getDefault().reportException(e);
					}
				}
			}
			// enable actions based on the configuration setup
			enableActions(configured);
		}
		else
		{
			// unconfigure the view
			getParentView().commonUnconfigure(getType());
			// Clearing the flag here is all that disables the view's state; the actions themselves
			// are not changed in this branch.
			configured = false;
		}

		return configured;
	}

	@Override
	public void configureToolBar(IToolBarManager toolBarManager)
	{
		fillLocalToolBar(toolBarManager);
	}

	@Override
	public void createActions()
	{
		// The base actions are created first, since the enableActions call at the end also reaches
		// the base class.
		super.createActions();

		addTraceAction = new Action() 
		{
			@Override
			public void run()
			{
				SwvDynMemory.this.addExpression(getText(), null);
			}
		};
		addTraceAction.setText("Add dynamic memory expression");
		addTraceAction.setToolTipText("Add dynamic memory");
		addTraceAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_add"));

		globalsAction = new Action() 
		{
			@Override
			public void run()
			{
				SwvDynMemory.this.addGlobals(getText());
			}
		};
		globalsAction.setText("Add globals");
		globalsAction.setToolTipText("Add from list of globals");
		globalsAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_addglob"));

		delTraceAction = new Action() 
		{
			@Override
			public void run()
			{
				SwvDynMemory.this.removeExpTrace(false);
			}
		};
		delTraceAction.setText("Remove dynamic memory");
		delTraceAction.setToolTipText("Remove current dynamic memory");
		delTraceAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_del"));

		delAllAction = new Action()
		{
			@Override
			public void run()
			{
				SwvDynMemory.this.removeExpTrace(true);
			}
		};
		delAllAction.setText("Remove all");
		delAllAction.setToolTipText("remove all entries");
		delAllAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("exptrace_delall"));

		refreshAction = new Action() 
		{
			@Override
			public void run()
			{
				SwvDynMemory.this.refresh();
			}
		};
		refreshAction.setText("read from target");
		refreshAction.setToolTipText("Read from target memory");
		refreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("refresh"));

		editAction = new Action()
		{
			@Override
			public void run()
			{
				SwvDynMemory.this.edit();
			}
		};
		editAction.setText("Edit value");
		editAction.setToolTipText("Edit value and write to target");
		editAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("edit"));

		// Every action starts disabled and is enabled only once configure or traceConfigure
		// succeeds.
		enableActions(false);
	}

	private SwvListSelectionDialog createDialog(int maxSelection)
	{
		String message = EMPTY_STRING;
		// A negative limit leaves the message empty; a limit of 1 gives "Select a max of 1
		// variables".
		if (maxSelection >= 0)
		{
			message = String.format("Select a max of %d variables", maxSelection);
		}
		// The dialog gets the global list loaded just before and the providers above, which turn
		// each descriptor into its label.
		SwvListSelectionDialog dlg = new SwvListSelectionDialog(this.getShell(), fGlobals, new GlobalsContentProvider(),
				new GlobalsLabelProvider(), message, maxSelection);

		dlg.setTitle("Add from globals");
		return dlg;
	}

	private void createEditPane(Composite composite)
	{
		Composite editorComposite = new Composite(composite, SWT.BORDER);
		FillLayout layout = new FillLayout();
		editorComposite.setLayout(layout);
		editorComposite.setFont(composite.getFont());

		// MULTI lets removeExpTrace delete several rows at once, while edit and refresh act only
		// on the first selected row.
		expressionItemViewer = new TableViewer(editorComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		// create the column layout
		TableColumnLayout tableLayout = new TableColumnLayout();
		// The TableColumnLayout replaces the FillLayout set above and sizes the columns by weight,
		// so weights 40 and 40 split the width in half.
		editorComposite.setLayout(tableLayout);

		// add the viewer columns
		for (int i = 0; i < expressionListInfo.length; i++)
		{
			// Providers are written into the shared static column array before setupViewer reads
			// them, so each new pane replaces the providers of the previous one.
			int columnType = expressionListInfo[i].columnType;
			if(columnType == SwvDynMemoryItemColumnProvider.COL_TYPE_ENABLE_TRACE)
				expressionListInfo[i].labelProvider = new SwvCheckColumnLabelProvider(expressionItemViewer);
			else
				expressionListInfo[i].labelProvider = new SwvDynMemoryItemColumnProvider(columnType);
			boolean editable = expressionListInfo[i].editable;
			// Only columns flagged editable, here the value column, get in-place editing support.
			if(editable)
			{
				expressionListInfo[i].editingSupport = new SwvExpressionEditingSupport(expressionItemViewer,columnType);
			}
		}

		// setup the viewer
		setupViewer(expressionItemViewer, tableLayout, expressionListInfo, -1);
		
		//add menu listener
		expressionItemViewer.getTable().addMouseListener(new MouseListener()
		{

			// A double-click anywhere in the table opens the value editor for the first selected
			// row.
			public void mouseDoubleClick(MouseEvent e)
			{
				SwvDynMemory.this.edit();
			}

			public void mouseDown(MouseEvent e)
			{
			}

			public void mouseUp(MouseEvent e)
			{
				// Button 3 is the right mouse button; the menu is built anew each time so its
				// entries match the row under the pointer, and the previous one is disposed.
				if(e.button == 3)
				{
					Table table = (Table)e.widget;
					TableItem item = table.getItem(new Point(e.x,e.y));
					if (contextMenu != null)
					{
						contextMenu.dispose();
					}
					contextMenu = SwvDynMemory.this.buildContextMenu(table, item);
					Menu swtMenu = contextMenu.createContextMenu(table);
					swtMenu.setVisible(true);
				}
			}
		});		
		
		// setup the content provider
		expressionItemViewer.setContentProvider(new SwvDynMemoryItemContentProvider());
	}

	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		// The sash fills the whole parent, and the table pane fills the sash.
		parent.setLayout(new FillLayout());

		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.SASH_WIDTH = 2;

		createEditPane(sashForm);

		// The sash has a single child, so it takes the full weight of 100.
		sashForm.setWeights(new int[]{100});
     }

	public void debugContextChanged(Object oldContext, Object newContext)
	{
	    // no action
	}

	/**
	 * Edit the value of the selected expression item and write it to the target.
	 */
	private void edit()
	{
		ISelection selection = expressionItemViewer.getSelection();
		if ((selection == null) || selection.isEmpty())
		{
			return;
		}

		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = ((IStructuredSelection) selection);
			// Only the first selected item is edited, even when several rows are selected.
			Object selected = structuredSelection.getFirstElement();
			if (selected instanceof SwvExpressionItem)
			{
				SwvExpressionItem expressionItem = (SwvExpressionItem)selected;
				String initialValueString = expressionItem.getFormattedValue();
				
				// With no validator, any text the user enters is passed to setValueInTarget
				// unchanged.
				InputDialog dialog = new InputDialog(this.getShell(), String.format("Edit %s", expressionItem.getExpression()), null /*title*/, initialValueString, null /*validator*/);
				if(dialog.open() == Window.OK)
				{
					expressionItem.setValueInTarget(dialog.getValue());
					
					// Update viewer
					expressionItemViewer.update(expressionItem, null);
				}		
			}
		}
	}
	
	@Override
	protected void enableActions(boolean enable)
	{
		super.enableActions(enable);
		// Refresh and edit are left as they are here; only the add and remove actions follow the
		// configured state.
		globalsAction.setEnabled(enable);
		addTraceAction.setEnabled(enable);
		delTraceAction.setEnabled(enable);
		delAllAction.setEnabled(enable);
	}

	/**
	 * The context menu and the pull-down menu get the same entries in the same order.
	 */
	public void fillContextMenu(IMenuManager manager)
	{
		fillMenu(manager);
	}

	public void fillLocalPullDown(IMenuManager manager)
	{
		fillMenu(manager);	
	}

	private void fillLocalToolBar(IToolBarManager toolBarManager)
	{
		toolBarManager.add(new Separator());
		toolBarManager.add(addTraceAction);
		toolBarManager.add(globalsAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(delTraceAction);
		toolBarManager.add(delAllAction);
	}
	
	private void fillMenu(IMenuManager manager)
	{
		manager.add(new Separator());
		manager.add(addTraceAction);
		manager.add(globalsAction);
		manager.add(new Separator());
		manager.add(delTraceAction);
		manager.add(delAllAction);
	}
	
	
	@Override
	public Composite getControl()
	{
		// Returns null before createPartControl has built the sash.
		return sashForm;
	}

	@Override
	public int getDialogType()
	{
		// returns the dialog type of this trace
		return this.getType();
	}

	public SwvExpTraceManager getExpTraceManager()
	{
		return expTraceManager;
	}
	
	/**
	 * Returns the globals to choose from.
	 */
	private IGlobalVariableDescriptor[] getGlobals()
	{
		return fGlobals;
	}

	/**
	 * Get globals from the user
	 * @throws DebugException 
	 * 
	 */
	private String[] getGlobalsFromUser(int maxSelection) throws DebugException
	{
		String[] globals = null;  //default
		
		// The globals come from an adapter of the debug target; when there is none, the method
		// returns null and no dialog opens.
		IExecFileInfo info = (IExecFileInfo)getParentView().getDebugTarget().getAdapter(IExecFileInfo.class);
		if(info != null)
		{
			// The list is loaded again before every dialog so the content provider shows the
			// target's current globals.
			fGlobals = info.getGlobals();
			ListSelectionDialog dlg = createDialog(maxSelection);
			if (dlg.open() == Window.OK)
			{
				List<Object> selections = Arrays.asList(dlg.getResult());
				// Every selected element must be a global descriptor, because storing anything
				// else into this array throws ArrayStoreException.
				IGlobalVariableDescriptor[] vars = selections.toArray(new IGlobalVariableDescriptor[selections.size()]);
				
				globals = new String[vars.length];
				for (int j = 0; j < globals.length; ++j)
				{
					// Only the bare name is returned, so "'main.c'::counter" in the list is added
					// as the expression "counter".
					globals[j] = vars[j].getName();
				}
			}
		}
		
		return globals;
	}


	public String getIconName()
	{
	    return "dynmemory";
	}

	private MISession getMISession()
	{
		// Returns the session of the current launch; traceConfigure builds the manager from it.
		return getParentView().getMISession(getParentView().getCurrentLaunch());
	}

	private Shell getShell()
	{
		return this.getControl().getShell();
	}

	/**
	 * Get the text selection or at least attempt to get closest thing to it.
	 * Used to add code to trace from editor window.
	 * 
	 * @return the text selection
	 */
	private String getTextSelection()
	{
		String textSelection = null;
		ISelection selection = null;
		// Searches the pages of the active window for an active editor whose selection can be
		// read.
		IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages(); 
		
		for(int i = 0; i < pages.length; i++)
		{
			IEditorPart editor = pages[i].getActiveEditor();
			if (editor != null)
			{
				try
				{
					// Stops at the first page where the selection is read; if that throws, the
					// search moves on to the next page.
					selection = editor.getEditorSite().getSelectionProvider().getSelection();
					break;
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		// A selection that is not text, or no selection at all, gives null, and the add dialog
		// then opens without any text.
		if ( selection instanceof ITextSelection )
		{
			textSelection = ((ITextSelection)selection).getText();
		}
		
	    return textSelection;
	}

	@Override
	public String getTitle()
	{
		return "Dynamic memory";
	}

	@Override
	protected int getType()
	{
		// getDialogType returns the same value, and traceConfigure compares against it to decide
		// whether a request is meant for this view.
		return 5;
	}

	public void helpRequested(HelpEvent helpEvent)
	{
	    if(helpContextID != null)
	    {
	    	// Help is shown only when initHelp managed to build a context ID.
	    	PlatformUI.getWorkbench().getHelpSystem().displayHelp(helpContextID);
	    }
	}
	
	public void initHelp(Composite composite)
	{
		helpContextID = HelpContextHelper.buildHelpContextID("swvlocation");
		if(helpContextID != null)
		{
			// The listener is registered only when an ID was built, so helpRequested never runs
			// with a null ID.
			composite.addHelpListener(this);
		}
	}

	public void modelUpdated(Object context) throws SwvException
	{
		// The context is ignored; every row in the table re-reads its value.
		updateItemViewer();
	}
	
	/**
	 * Refresh the one element
	 */
	private void refresh()
	{
		ISelection selection = expressionItemViewer.getSelection();
		if ((selection == null) || selection.isEmpty())
		{
			return;
		}

		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection ssel = (IStructuredSelection) selection;
			// Only the first selected item is re-read from the target.
			Object selected = ssel.getFirstElement();
			if (selected instanceof SwvExpressionItem)
			{
				SwvExpressionItem item = (SwvExpressionItem) selected;
				item.update();
			}
		}
	}

	/**
	 * Remove selection or remove all dependings on the remove all flag.
	 * 
	 * @param removeAll
	 *            the remove all flag
	 */
	private void removeExpTrace(boolean removeAll)
	{
		if (removeAll)
		{
			// With removeAll set, the selection is ignored and the manager drops every item.
			expTraceManager.deleteAllExpressionItems();
		}
		else
		{
			ISelection selection = expressionItemViewer.getSelection();
			if (selection instanceof IStructuredSelection)
			{
				IStructuredSelection ssel = (IStructuredSelection) selection;
				// Each selected expression item is removed; rows of any other type are skipped.
				for (Iterator<?> selectIt = ssel.iterator(); selectIt.hasNext();)
				{
					Object object = selectIt.next();
					if (object instanceof SwvExpressionItem)
					{
						SwvExpressionItem exItem = (SwvExpressionItem) object;
						expTraceManager.deleteExpressionItem(exItem);
					}
				}
			}
		}
		// The refresh runs in both branches so the table matches the manager after the removal.
		expressionItemViewer.refresh();
	}

	@Override
	public void setFocus()
	{
	}

	@Override
	public void setVisible(boolean visible)
	{
	}

	//create the columns here
	private void setupViewer(TableViewer tableViewer, TableColumnLayout tableLayout,
			SwvColumnInfo[] columnsInfo, int sortedColumn)
	{
		// Needed so the tooltip text from the label providers shows when the pointer rests on a
		// cell; NO_RECREATE reuses the open tooltip.
		ColumnViewerToolTipSupport.enableFor(tableViewer,ToolTip.NO_RECREATE);
		
		for (int i = 0; i < columnsInfo.length; i++)
		{
			int columnType = columnsInfo[i].columnType;
			TableViewerColumn column = new TableViewerColumn(tableViewer,SWT.NONE);
			TableColumn tableColumn = column.getColumn();
			tableColumn.setText(columnsInfo[i].header);
			tableColumn.setToolTipText(columnsInfo[i].tip);
			// Columns can be dragged into a new order; their weights stay the same.
			tableColumn.setMoveable(true);

			// set size and resize
			tableLayout.setColumnData(column.getColumn(),
					new ColumnWeightData(columnsInfo[i].weight, true));

			// set the label and edit provider
			ColumnLabelProvider labelProvider = columnsInfo[i].labelProvider;
			if (labelProvider != null)
			{
				column.setLabelProvider(labelProvider);
			}
			EditingSupport editingSupport = columnsInfo[i].editingSupport;
			if (editingSupport != null)
			{
				column.setEditingSupport(editingSupport);
			}

			// Only column types that SwvExpTraceDataItem reports as sortable get a sorter
			// attached.
			if(SwvExpTraceDataItem.isSortable(columnType))
			{
				GenericColumnSorter columnSorter = new GenericColumnSorter(tableViewer, column, columnType)
				{
					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2, int columnNumber)
					{
						if( e1 instanceof SwvExpTraceDataItem)
						{
							SwvExpTraceDataItem item1 = (SwvExpTraceDataItem)e1;
							SwvExpTraceDataItem item2 = (SwvExpTraceDataItem)e2;
							// Passing item2 first reverses the order compareTo gives, and only e1
							// is type-checked before both are cast.
							return item2.compareTo(item1, columnNumber);
						}						
						return 0;
					}
				};
		
				// set default column sorter
				if( columnType == sortedColumn)
				{
					columnSorter.setSorter(columnSorter, -1);
				}				
			}
		}

		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
	}

	public void timerEventOccured(boolean manualTimer, long timeInterval)
	{
		// A null context is passed on; modelUpdated ignores it when it updates the rows.
		reportModelUpdated(null);
	}

	@Override
	protected void traceUnconfigure()
	{
	    // no action necessary (currently)
	}

	public boolean traceConfigure(int type, SwvProperties properties) throws SwvException
	{
		// Requests for another type change nothing and return the current configured state.
		if ( type ==  getType() )
		{
			// setup the trace manager if not already set
			if( expTraceManager == null )
			{
				// Created only once, so configuring again keeps the existing items and session.
				expTraceManager = new SwvExpTraceManager( getMISession() );
			}
			
			// set the viewer input
			expressionItemViewer.setInput( expTraceManager );
			
			// Reads every existing row right away, so the table shows current values once
			// configuring ends.
			modelUpdated(null);
			configured = true;
		}

		enableActions(configured);
		return configured;		
	}

	public boolean traceSave(String fileName)
	{
		// dummy save doesn't do anything
		return false;
	}

	@Override
	public void traceStop()
	{
		super.traceStop();
		if ( expTraceManager != null )
		{
			// Stopping deletes every item but keeps the manager, so new items can be added without
			// configuring again.
			expTraceManager.deleteAllExpressionItems();
			expressionItemViewer.refresh();
		}
	}
	
	public void traceTerminate()
	{
		// indicate that the tracing was terminated
		expTraceManager = null;
		
		// the table may already be disposed
		if(! expressionItemViewer.getControl().isDisposed())
		{
			// Setting the now-null manager as input clears the rows; this is skipped when the
			// viewer has no content provider yet.
			if(expressionItemViewer.getContentProvider() != null)
			{
				expressionItemViewer.setInput( expTraceManager );
			}
			expressionItemViewer.refresh();
		}
		
		// After termination the add and remove actions stay off until traceConfigure runs again.
		enableActions(false);
	}

	private void updateItemViewer()
	{
		// Walks the rows the table has created and re-reads each expression item from the target.
		TableItem[] items = expressionItemViewer.getTable().getItems();
		for (int i = 0; i < items.length; i++)
		{
			Object data = items[i].getData();
			if(data instanceof SwvExpressionItem)
			{
				SwvExpressionItem item = (SwvExpressionItem)data;
				item.update();
			}
		}
	}
}
