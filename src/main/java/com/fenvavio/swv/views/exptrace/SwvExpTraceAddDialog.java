/*
 * A dialog collects what to watch and trace: global symbols checked in a tree, a typed expression,
 * or a raw address with a size, plus a print format and trace options. Listeners on every control
 * route changes into the doValidate methods, which set the dialog message and enable Finish and
 * Next only when the chosen source and the format both pass. Finish and Next both go through
 * okPressed, which turns the control state into the result strings, trace type, access type and
 * format that callers read after open returns. The validators call getButton, so they only work
 * once the button bar has been created after the dialog area.
 */
package com.fenvavio.swv.views.exptrace;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.packets.SwvConfigureWatchpointForTrace;
import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.exptrace.variables.SwvGlobalVariableContentProvider;
import com.fenvavio.swv.views.exptrace.variables.SwvGlobalVariablesLabelProvider;
import com.fenvavio.swv.views.exptrace.variables.SwvSimpleIVariable;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The caller passes the symbols for the tree, the trace manager that checks expressions and finds
 * items already in use, and traceCount, the number of items already being traced, which limits how
 * many more may be traced.
 */
public class SwvExpTraceAddDialog extends GadgetDialog {

	// Minimum enums used to initialise the format combo.
	private static enum FormatType {
		// Description,   Format
		CHAR("Character", "%c"), 
		DECIMAL("Decimal integer", "%d"), 
		HEX("Hexadecimal unsigned  integer", "0x%08x"), 
		OCTAL("Octal unsigned ", "%o"), 
		FLOAT("Floating point decimal ", "%f"), 
		FLOAT2DP("Floating point decimal to 2 d.p.", "%.2f"), 
		HEXFLOAT("Hexadecimal floating-point number", "%a"), 
		SCIENTIFIC("Scientific notation", "%e"), 
		FLOATSHORTEST("Float - shortest of %e or %f", "%g");

		private final String description;
		private final String format;

		/**
		 * values() is cached once so both array builders walk the same constant order, keeping
		 * combo indexes aligned.
		 */
		private static final FormatType[] formats = FormatType.values();

		/**
		 * Builds the combo labels in declaration order, e.g. DECIMAL gives "Decimal integer - %d".
		 */
		static public String[] descAndFormatToArray() {
			String[] ret = new String[FormatType.formats.length];
			int i = 0;

			for (FormatType f : FormatType.formats) {
				ret[i++] = f.description + " - " + f.format;
			}
			return ret;
		}

		/**
		 * Same order as descAndFormatToArray, so index i of one array matches index i of the
		 * other; the format combo relies on this to swap a picked label for its bare format.
		 */
		static public String[] formatToArray() {
			String[] ret = new String[FormatType.formats.length];
			int i = 0;

			for (FormatType f : FormatType.formats) {
				ret[i++] = f.format;
			}
			return ret;
		}

		FormatType(String description, String format) {
			this.description = description;
			this.format = format;
		}

		public String format() {
			return format;
		}
	};

	// Index values for the tree columns, used via ordinal().
	public enum globalTreeColumns {
		/**
		 * NAME is column 0 and TYPE column 1; the ordinals are passed as the insertion index when
		 * the columns are created.
		 */
		NAME, TYPE
	};

	private static final String message = com.fenvavio.swv.views.dialog.Messages
			.getString("SwvAddExpTraceDialog.6");
	private static final String DIALOG_SECTION = "AddExpressionDialog";
	private static final String symbolsButtonText = com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.0");
	private static final String expressionButtonText = com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.1");
	private static final String addressButtonText = com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.2");
	private static final String sizeLabelText = com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.3");
	private static final String traceButtonText = com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.4");
	/**
	 * Used as an index into the values array of the base class by getExpression.
	 */
	private int expressionID;
	private int traceFlagID;
	/**
	 * Starts true to match the preset format, so the first expression check can enable Finish
	 * before the format is ever edited.
	 */
	private boolean validFormat = true;
	/**
	 * Whether the current source (checked symbols, expression or address) passed validation;
	 * combined with validFormat to enable Finish and Next.
	 */
	private boolean validExpression;
	/**
	 * The default matches the initial checkboxes (only Value checked); okPressed recomputes it
	 * from the buttons.
	 */
	private byte traceType = SwvConfigureWatchpointForTrace.TraceTypeValue;
	/**
	 * The default matches the initial checkboxes (only Read checked); okPressed recomputes it from
	 * the buttons.
	 */
	private byte traceAccess = SwvConfigureWatchpointForTrace.TraceReads;
	private static String[] sizeComboItems = new String[] { "8 bits",
			"16 bits", "32 bits" };
	/**
	 * Byte counts parallel to sizeComboItems by index, e.g. "16 bits" at index 1 gives 2;
	 * okPressed prefixes the address with this count.
	 */
	private static int[] sizeComboItemSizes = new int[] { 1, 2, 4 };
	/**
	 * Bare formats indexed like formatComboItems, used to replace a chosen label with its format
	 * string.
	 */
	private static String[] formatComboItemsStrings = FormatType.formatToArray();
	private static String[] formatComboItems = FormatType.descAndFormatToArray();
	private Text expressionText;
	private Text addressText;
	private Combo sizeCombo;
	private Button globalsButton;
	private Button expressionButton;
	private Button addressButton;
	private Button traceButton;

	// Number of global symbols checked.
	private int globalsChecked;

	// Qualified names of the global symbols checked, which the tree shows again when it
	// refreshes, as a sort does.
	private final Set<String> checkedGlobals = new HashSet<String>();

	// Are we tracing anything? Note this is different from the enabled check on traceButton.
	private boolean enableTrace;

	/**
	 * Format text captured in okPressed; the combo may hold a preset or a format the user typed.
	 */
	private String formatString;
	Combo formatCombo;
	Button typeValueButton;
	Button typePCButton;
	Button typeAddressButton;
	Button readButton;
	Button writeButton;
	CheckboxTreeViewer globalsTreeViewer;

	/**
	 * Set by buttonPressed: true for Next, false for Finish, so the caller can tell whether to
	 * offer the dialog again.
	 */
	private boolean addMore = false;
	protected IStructuredContentProvider contentProvider;
	protected Object inputElement;
	protected ILabelProvider labelProvider;
	SwvExpTraceManager expTraceManager;
	/**
	 * Strings built by okPressed: one qualified name per checked symbol, the expression text, or
	 * "size@address"; null until OK.
	 */
	private String[] result = null;
	/**
	 * Items already tracing, checked against SwvExpressionItem.MAX_UNITS when the trace box is on.
	 */
	private int traceCount;
	private String initialExpression;
	/**
	 * Input for the globals tree; element casts in this class assume every entry is an
	 * SwvSimpleIVariable.
	 */
	private SwvSimpleIVariable[] globalsList;
	public static final int ASC = 1;

	public SwvExpTraceAddDialog(Shell parentShell, String title, String expression, Object input,
			IStructuredContentProvider contentProvider, ILabelProvider labelProvider, SwvExpTraceManager expTraceManager,
			int traceCount, SwvSimpleIVariable globalVariables[]) {
		// The base dialog is given an empty gadget array, so every control is built in
		// createDialogArea instead.
		super(parentShell, title, message);
		setData(getDialogData(expression, 0));
		this.contentProvider = contentProvider;
		this.labelProvider = labelProvider;
		inputElement = input;
		this.expTraceManager = expTraceManager;
		this.traceCount = traceCount;
		this.initialExpression = expression;
		this.globalsChecked = 0;
		this.globalsList = globalVariables;
	}

	private Button buildButton(Composite parent, int style, String text,
			String toolTip, Object layout, boolean enabled,
			SelectionListener selectionListener) {
		Button button = new Button(parent, style);
		button.setText(text);
		button.setToolTipText(toolTip);
		if (layout != null) {
			button.setLayoutData(layout);
		}
		button.setEnabled(enabled);
		if (selectionListener != null) {
			button.addSelectionListener(selectionListener);
		}
		return button;
	}

	/**
	 * Next and Finish both accept the dialog through okPressed and differ only in addMore.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Handle button pressed
		if (IDialogConstants.NEXT_ID == buttonId) {
			addMore = true;
			okPressed();
		} else if (IDialogConstants.FINISH_ID == buttonId) {
			addMore = false;
			okPressed();
		} else if (CANCEL == buttonId) {
			cancelPressed();
		}
	}

	/**
	 * Both boxes give TraceBoth, Read alone gives TraceReads, and anything else gives TraceWrites;
	 * doReadWriteCheckBoxListener keeps at least one box checked.
	 */
	private void calculateAccess() {
		// Work out access type from buttons
		if (readButton.getSelection() && writeButton.getSelection()) {
			traceAccess = SwvConfigureWatchpointForTrace.TraceBoth;
		} else if (readButton.getSelection()) {
			traceAccess = SwvConfigureWatchpointForTrace.TraceReads;
		} else {
			traceAccess = SwvConfigureWatchpointForTrace.TraceWrites;
		}
	}

	/**
	 * Maps the three boxes to one code: Value+PC gives TraceTypePC_Value, Value+Address gives
	 * TraceTypeAddress_Value, PC alone gives TraceTypePC, Address alone gives TraceTypeAddress,
	 * and Value alone falls to TraceTypeValue. PC and Address are never both set, because
	 * toggleCheckBoxes clears one when the other is checked.
	 */
	private void calculateTraceType() {
		// Work out trace type from buttons
		if (typeValueButton.getSelection()) {
			if (typePCButton.getSelection()) {
				traceType = SwvConfigureWatchpointForTrace.TraceTypePC_Value;
			} else if (typeAddressButton.getSelection()) {
				traceType = SwvConfigureWatchpointForTrace.TraceTypeAddress_Value;
			} else {
				traceType = SwvConfigureWatchpointForTrace.TraceTypeValue;
			}
		} else {
			if (typePCButton.getSelection()) {
				traceType = SwvConfigureWatchpointForTrace.TraceTypePC;
			} else if (typeAddressButton.getSelection()) {
				traceType = SwvConfigureWatchpointForTrace.TraceTypeAddress; // Address only
			} else {
				traceType = SwvConfigureWatchpointForTrace.TraceTypeValue; // Value only
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Finish is the default button.
		createButton(parent, IDialogConstants.FINISH_ID, IDialogConstants.FINISH_LABEL, true);
		createButton(parent, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);

		// Enable selected button and disable all others
		doRadioButtonSelection(null);
		doTraceButtonSelection();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(4, false));

		// Listener for the radio buttons
		Listener radioButtonListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				doRadioButtonSelection(e);
			}
		};

		Listener traceButtonListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				doTraceButtonSelection();
			}
		};

		ModifyListener expressionTextModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				doExpressionTextModify();
			}
		};

		ModifyListener addressTextModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				doAddressTextModify();
			}
		};

		SelectionListener globalsTreeSelectionListener = new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				doGlobalsTreeSelection(e);
			}
		};

		SelectionListener typeCheckBoxListener = new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				doTypeCheckBoxListener(e);
			}
		};

		SelectionListener readWriteCheckBoxListener = new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				doReadWriteCheckBoxListener(e);
			}
		};

		globalsButton = new Button(composite, SWT.RADIO);
		globalsButton.setText(symbolsButtonText); //$NON-NLS-1$
		globalsButton.setLayoutData(new GridData(SWT.LEFT,
				SWT.TOP, false, false));
		globalsButton.addListener(SWT.Selection, radioButtonListener);

		// The tree sits in its own composite because TreeColumnLayout must own the layout of the
		// tree's parent.
		Composite treeContainer = new Composite(composite, SWT.FILL);

		globalsTreeViewer = new CheckboxTreeViewer(treeContainer, SWT.FULL_SELECTION|SWT.BORDER);

		globalsTreeViewer.getTree().addSelectionListener(globalsTreeSelectionListener);

		globalsTreeViewer.setContentProvider(new SwvGlobalVariableContentProvider());

		globalsTreeViewer.setLabelProvider(new SwvGlobalVariablesLabelProvider());

		// A null comparer makes the viewer match elements by their own equals and hashCode.
		globalsTreeViewer.setComparer(null);

		// Rows show the checks kept in checkedGlobals, so a refresh keeps them; none at first.
		checkedGlobals.clear();
		globalsTreeViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return checkedGlobals.contains(((SwvSimpleIVariable) element).getQualifiedName());
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		
		GridData globalsGridData = new GridData (GridData.FILL, SWT.TOP, true, true, 3, 1);
		// Tall enough for about seven rows.
		globalsGridData.heightHint = globalsTreeViewer.getTree().getItemHeight()*7;

		Tree tree = globalsTreeViewer.getTree();
		tree.setHeaderVisible(true);

		TreeColumnLayout layout = new TreeColumnLayout();
		treeContainer.setLayout(layout);
		treeContainer.setLayoutData(globalsGridData);

		TreeColumn nameCol = new TreeColumn(tree, SWT.NONE, globalTreeColumns.NAME.ordinal());
		nameCol.setText("Name"); 

		// Sorts by name ignoring case, so "Count" and "count" compare equal.
		ColumnViewerSorter nameSorter = new ColumnViewerSorter(
				globalsTreeViewer, nameCol) {
			@Override
			protected int doCompare(Viewer viewer, Object e1, Object e2) {
				SwvSimpleIVariable p1 = (SwvSimpleIVariable) e1;
				SwvSimpleIVariable p2 = (SwvSimpleIVariable) e2;
				return p1.getName().compareToIgnoreCase(p2.getName());
			}
		};
		// Name and type share the width 2:3.
		layout.setColumnData(nameCol,
		new ColumnWeightData(2));
		 
		TreeColumn typeCol = new TreeColumn(tree, SWT.NONE, globalTreeColumns.TYPE.ordinal());
		typeCol.setText("Type");
		layout.setColumnData(typeCol, new ColumnWeightData(3));

		// The type sorter is not stored; its header listener holds it alive and installs it when
		// its column is clicked.
		new ColumnViewerSorter(globalsTreeViewer, typeCol) {
			@Override
			protected int doCompare(Viewer viewer, Object e1, Object e2) {
				SwvSimpleIVariable p1 = (SwvSimpleIVariable) e1;
				SwvSimpleIVariable p2 = (SwvSimpleIVariable) e2;
				return p1.getTypeString().compareToIgnoreCase(p2.getTypeString());
			}
		};
		
		// The input must be set before the sort below, which refreshes or installs the comparator
		// on this input.
		globalsTreeViewer.setInput(globalsList);
		
		// Applying the name sort after setInput sets the header arrow and the initial order
		// together; nameSorter is kept only for this call.
		nameSorter.setSorter(nameSorter, ColumnViewerSorter.ASC);

		expressionButton = new Button(composite, SWT.RADIO);
		expressionButton.setText(expressionButtonText); //$NON-NLS-1$
		expressionButton.setLayoutData(new GridData(SWT.LEFT,
				GridData.CENTER, false, false));
		expressionButton.addListener(SWT.Selection, radioButtonListener);

		expressionText = new Text(composite, SWT.BORDER);
		// setText runs before the modify listener is added, so this preset text triggers no
		// validation while the buttons do not exist yet.
		if (initialExpression != null && !initialExpression.isEmpty()) {
			expressionText.setText(initialExpression);
			expressionButton.setSelection(true);
		}
		expressionText.setLayoutData(new GridData(GridData.FILL,
				SWT.TOP, true, false, 3, 1));
		expressionText.addModifyListener(expressionTextModifyListener);

		addressButton = new Button(composite, SWT.RADIO);
		addressButton.setText(addressButtonText); //$NON-NLS-1$
		addressButton.setLayoutData(new GridData(SWT.LEFT,
				GridData.CENTER, false, false));
		addressButton.addListener(SWT.Selection, radioButtonListener);

		addressText = new Text(composite, SWT.BORDER);
		addressText.setLayoutData(new GridData(GridData.FILL,
				SWT.TOP, true, false));
		addressText.addModifyListener(addressTextModifyListener);

		Label sizeLabel = new Label(composite, SWT.NONE);
		sizeLabel.setText("   " + sizeLabelText); //$NON-NLS-1$
		sizeLabel.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false,
				false));

		sizeCombo = new Combo(composite, SWT.READ_ONLY);
		sizeCombo.setLayoutData(new GridData(GridData.FILL,
				SWT.TOP, true, false));
		sizeCombo.setItems(sizeComboItems);
		// Index 2 is "32 bits", so an address defaults to size 4.
		sizeCombo.select(2);
		
		final String formatTooltip = "Choose a format or enter your own.";

		Label formatLabel = new Label(composite, SWT.NONE);
		formatLabel.setText("Format:"); //$NON-NLS-1$
		formatLabel.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false));
		formatLabel.setToolTipText(formatTooltip);
		
		// Allow user to enter their own format as well the drop down.
		formatCombo = new Combo(composite, SWT.DROP_DOWN);
		formatCombo.setLayoutData(new GridData(GridData.FILL,
				SWT.TOP, true, false, 3, 1));
		formatCombo.setItems(formatComboItems);
		// Selecting HEX would show its label; setText then replaces it with the bare "0x%08x" so
		// the field holds only a format.
		formatCombo.select(FormatType.HEX.ordinal());		
		formatCombo.setText(FormatType.HEX.format());
		
		formatCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				// A typed format gives index -1 and is left as typed; a picked label such as
				// "Decimal integer - %d" is replaced by "%d".
				if (combo.getSelectionIndex() >= 0) {
					combo.setText(formatComboItemsStrings[combo.getSelectionIndex()]);
				}
			}
		});

		// Added after the preset text is set, for the same reason as the expression field.
		formatCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				doValidateFormat();
			}
		});
		
		formatCombo.setToolTipText(formatTooltip);

		// Starts unchecked; createButtonsForButtonBar then disables the type and access boxes
		// until it is checked.
		traceButton = new Button(composite, SWT.CHECK);
		traceButton.setText(traceButtonText); //$NON-NLS-1$
		traceButton.setToolTipText("Enable trace on selected watched data item(s)"); //$NON-NLS-1$
		traceButton.setLayoutData(new GridData(SWT.LEFT,
				GridData.CENTER, false, false, 1, 1));
		traceButton.addListener(SWT.Selection, traceButtonListener);
		
		Group typeGroup = new Group(composite, SWT.NONE);
		typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		typeGroup.setLayout(new GridLayout(4, false));
		typeValueButton = buildButton(typeGroup, SWT.CHECK, "Value",
				"Include value of variable in trace", new GridData(
						SWT.LEFT, GridData.CENTER, false, false),
				true, typeCheckBoxListener);
		typeValueButton.setSelection(true);
		typePCButton = buildButton(typeGroup, SWT.CHECK, "PC",
				"Include PC in trace (can not be selected at the same time as Address)", //$NON-NLS-1$
				new GridData(SWT.LEFT, GridData.CENTER, false, false,
						2, 1), true, typeCheckBoxListener);
		typeAddressButton = buildButton(typeGroup, SWT.CHECK, "Address",
				"Include address in trace (can not be selected at the same time as PC)", //$NON-NLS-1$
				new GridData(SWT.LEFT, GridData.CENTER, false, false),
				true, typeCheckBoxListener);
		readButton = buildButton(typeGroup, SWT.CHECK, "Read",
				"Include reads in trace view", null, true,
				readWriteCheckBoxListener);
		readButton.setSelection(true);
		writeButton = buildButton(typeGroup, SWT.CHECK, "Write",
				"Include writes in trace view", null, true,
				readWriteCheckBoxListener);

		// Exactly one radio is selected here, so doRadioButtonSelection and okPressed always have
		// a source.
		if (initialExpression == null || initialExpression.isEmpty()) {
			globalsButton.setSelection(true);
		} else {
			expressionButton.setSelection(true);
		}

		return composite;
	}

	private void doAddressTextModify() {
		doValidateExpression(addressText.getText());
	}

	private void doExpressionTextModify() {
		doValidateExpression(expressionText.getText());
	}

	/**
	 * Keeps globalsChecked and checkedGlobals in step with the tree: a check adds one and a
	 * cleared check subtracts one. A newly checked symbol that fails validateSymbol is unchecked
	 * and the count is taken back here by hand. A plain row selection only runs validateSymbol to
	 * show its status.
	 */
	private void doGlobalsTreeSelection(SelectionEvent e) {
		SwvSimpleIVariable ivar = null;
		TreeItem treeItem = (TreeItem) e.item;
		// Clicks on no item or on data of another type are ignored.
		if (treeItem != null && treeItem.getData() instanceof SwvSimpleIVariable) {
			ivar = (SwvSimpleIVariable) treeItem.getData();
		} else {
			return;
		}
		if (e.detail == SWT.CHECK) {
			globalsChecked += treeItem.getChecked() ? 1 : -1;
			if (treeItem.getChecked()) {
				if (!validateSymbol(ivar.getQualifiedName())) {
					treeItem.setChecked(false);
					globalsChecked--;
					return;
				}
				checkedGlobals.add(ivar.getQualifiedName());
			} else {
				checkedGlobals.remove(ivar.getQualifiedName());
				setMessage(message);
			}
			// Re-run because the count changed, which affects both the trace limit and whether
			// anything is checked.
			doValidateGlobals();
		} else if (e.detail == SWT.NONE) {
			validateSymbol(ivar.getQualifiedName());
		}
	}

	private void doRadioButtonSelection(Event event) {
		// Only the controls of the selected radio stay enabled; the size combo goes with the
		// address field.
		globalsTreeViewer.getTree().setEnabled(globalsButton.getSelection());
		expressionText.setEnabled(expressionButton.getSelection());
		addressText.setEnabled(addressButton.getSelection());
		sizeCombo.setEnabled(addressButton.getSelection());
		// A null event comes from createButtonsForButtonBar, which validates through
		// doTraceButtonSelection instead.
		if (event == null)
			return;

		if (event.widget == expressionButton) {
			doValidateExpression(expressionText.getText());
		} else if (event.widget == addressButton) {
			doValidateExpression(addressText.getText());
		} else {
			doValidateGlobals();
		}
	}

	/**
	 * Unchecking the last access box re-checks the other, so calculateAccess never sees neither
	 * checked.
	 */
	private void doReadWriteCheckBoxListener(SelectionEvent e) {
		if (!readButton.getSelection() && !writeButton.getSelection()) {
			if (e.getSource() == readButton) {
				writeButton.setSelection(true);
			} else if (e.getSource() == writeButton) {
				readButton.setSelection(true);
			} else {
				Assert.isLegal(false, "Unknown checkbox fired doReadWriteCheckBoxListener"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Re-validates the current source first, because the trace limit applies only while the trace
	 * box is checked.
	 */
	private void doTraceButtonSelection() {
		if (globalsButton.getSelection()) {
			doValidateGlobals();
		} else if (expressionButton.getSelection()) {
			doValidateExpression(expressionText.getText());
		} else {
			doValidateExpression(addressText.getText());
		}
		
		if (traceButton.getSelection()) {
			typeValueButton.setEnabled(true);
			typePCButton.setEnabled(true);
			typeAddressButton.setEnabled(true);
			readButton.setEnabled(true);
			writeButton.setEnabled(true);
		} else {
			typeValueButton.setEnabled(false);
			typePCButton.setEnabled(false);
			typeAddressButton.setEnabled(false);
			readButton.setEnabled(false);
			writeButton.setEnabled(false);
		}
		
	}

	/**
	 * PC and Address are exclusive. If all three boxes end up clear, the next one is checked:
	 * clearing Value checks PC, clearing PC checks Address, and clearing Address checks Value.
	 */
	private void doTypeCheckBoxListener(SelectionEvent e) {
		if (e.getSource() == typePCButton) {
			toggleCheckBoxes(typePCButton, typeAddressButton);
		} else if (e.getSource() == typeAddressButton) {
			toggleCheckBoxes(typeAddressButton, typePCButton);
		}

		// Keep at least one type selected
		if (!typeValueButton.getSelection() && !typePCButton.getSelection()
				&& !typeAddressButton.getSelection()) {
			if (e.getSource() == typeValueButton) {
				typePCButton.setSelection(true);
			} else if (e.getSource() == typePCButton) {
				typeAddressButton.setSelection(true);
			} else if (e.getSource() == typeAddressButton) {
				typeValueButton.setSelection(true);
			} else {
				Assert.isLegal(false, "Unknown checkbox fired doTypeCheckBoxListener"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Shared by the expression and address fields. Empty text clears the error and disables Finish
	 * and Next; tracing with traceCount already at MAX_UNITS blocks adding one more; otherwise the
	 * trace manager checks the expression, and its MI2CDIException detail becomes the error text.
	 */
	private void doValidateExpression(String expression) {
		if (expression.isEmpty()) {
			setErrorMessage(null);
			setMessage(message);
			getButton(IDialogConstants.FINISH_ID).setEnabled(false);
			getButton(IDialogConstants.NEXT_ID).setEnabled(false);
			validExpression = false;
			return;
		}

		// If we're tracing then check we don't have too many already with this enabled
		if (traceButton.getSelection() && traceCount >= SwvExpressionItem.MAX_UNITS) {
			setErrorMessage(com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.5")); //$NON-NLS-1$
			getButton(IDialogConstants.FINISH_ID).setEnabled(false);
			getButton(IDialogConstants.NEXT_ID).setEnabled(false);
			validExpression = false;
			return;
		}

		try {
			expTraceManager.validateExpression(expression);
			setErrorMessage(null);
			validExpression = true;
			// The format check then decides button enablement together with the now valid
			// expression.
			doValidateFormat(); // call to re-calculate button enablement
			getButton(IDialogConstants.FINISH_ID).setEnabled(validFormat);
			getButton(IDialogConstants.NEXT_ID).setEnabled(validFormat);
		} catch (Exception e) {
			if (e instanceof MI2CDIException) {
				setErrorMessage(((MI2CDIException) e).getDetailMessage());
				validExpression = false;
				getButton(IDialogConstants.FINISH_ID).setEnabled(false);
				getButton(IDialogConstants.NEXT_ID).setEnabled(false);
			} else {
				// Any other exception is passed to the plugin's reporter, and validExpression and
				// the buttons keep their previous state.
				Activator.getDefault().reportException (e);
			}
		}
	}

	private void doValidateFormat() {
		// Runs on every keystroke or pick in the format combo.
		validFormat = SwvExpressionItem.validateFormatString(formatCombo.getText());

		if (validFormat) {
			setErrorMessage(null);
			setMessage(message);
		} else {
			setErrorMessage("Invalid format entered");
		}

		// Both flags are needed, so a valid format alone does not enable Finish when nothing is
		// selected.
		getButton(IDialogConstants.FINISH_ID).setEnabled(validExpression && validFormat);
		getButton(IDialogConstants.NEXT_ID).setEnabled(validExpression && validFormat);
	}

	/**
	 * Several symbols may be checked at once, so the check is the sum of checked and existing
	 * traces against MAX_UNITS; with traceCount at MAX_UNITS - 1, checking two symbols gives one
	 * over and blocks.
	 */
	private void doValidateGlobals() {
		// If we're tracing ensure that we don't try to trace more than
		// 4 items.
		if (traceButton.getSelection()
				&& globalsChecked + traceCount > SwvExpressionItem.MAX_UNITS) {
			setErrorMessage(com.fenvavio.swv.views.dialog.Messages.getString("SwvExpTraceAddDialog.5")); //$NON-NLS-1$
			validExpression = false;
			getButton(IDialogConstants.FINISH_ID).setEnabled(false);
			getButton(IDialogConstants.NEXT_ID).setEnabled(false);
			return;
		}

		setErrorMessage(null);
		setMessage(message);
		// Nothing checked leaves Finish and Next disabled.
		validExpression = globalsChecked != 0;
		getButton(IDialogConstants.FINISH_ID).setEnabled(validExpression && validFormat);
		getButton(IDialogConstants.NEXT_ID).setEnabled(validExpression && validFormat);
	}

	public byte getAccessType() {
		return traceAccess;
	}

	public boolean getAddMore() {
		return addMore;
	}

	private GadgetData[] getDialogData(String expression, int modal) {
		return new GadgetData[] {};
	}

	public String getExpression() {
		String[] values = super.getValues();
		return values[expressionID];
	}

	protected String getFormatString() {
		return formatString;
	}

	protected String[] getResult() {
		return result;
	}

	protected boolean getTraceEnable() {
		return enableTrace;
	}

	/**
	 * A traceFlagID of -1 means no trace flag; otherwise the stored value is parsed, and any text
	 * other than "true" in any case gives false.
	 */
	public boolean getTraceFlag() {
		if (traceFlagID == -1) {
			return false;
		} else {
			String[] values = super.getValues();
			return Boolean.parseBoolean(values[traceFlagID]);
		}
	}

	public byte getTraceType() {
		return traceType;
	}

	@Override
	protected void okPressed() {
		// Synthesise results
		if (globalsButton.getSelection()) {
            List<String> globalsSelection = new LinkedList<String>();
            for (Object element : globalsTreeViewer.getCheckedElements()) {
            	globalsSelection.add(((SwvSimpleIVariable) element).getQualifiedName());
			}
            result = globalsSelection.toArray(new String[globalsSelection.size()]);
		} else if (expressionButton.getSelection()) {
			result = new String[] { expressionText.getText() };
		} else {
			// An address typed as T with "16 bits" chosen gives "2@T".
			result = new String[] { sizeComboItemSizes[sizeCombo
					.getSelectionIndex()] + "@" + addressText.getText() }; //$NON-NLS-1$
		}

		enableTrace = traceButton.getSelection();

		formatString = formatCombo.getText();
		// Trace type and access are computed from the checkboxes even when the trace box is off;
		// enableTrace tells the caller whether to use them.
		calculateTraceType();
		calculateAccess();

		// Called last, after the widgets have been read, since the base okPressed closes the
		// dialog.
		super.okPressed();
	}

	@Override
	public int open() {
		int result = super.open();
		// Settings are stored only when the dialog ends with OK, creating the section on first
		// use.
		if (result == Window.OK) {
			IDialogSettings ds = Activator.getDefault().getDialogSettings();
			IDialogSettings thisSection = ds.getSection(DIALOG_SECTION);
			if (thisSection == null) {
				thisSection = ds.addNewSection(DIALOG_SECTION);
			}
			storeSettings(thisSection, getData());
		}
		return result;
	}

	/**
	 * Clears checkBox2 only when checkBox1 has just become checked; unchecking checkBox1 leaves
	 * checkBox2 as it is.
	 */
	private void toggleCheckBoxes(Button checkBox1, Button checkBox2) {
		if (checkBox1.getSelection()) {
			checkBox2.setSelection(false);
		}
	}

	/**
	 * A symbol already held by the trace manager is refused with an "In use" warning before the
	 * expression check runs. Failures show as warnings, not errors, so they do not block the
	 * dialog; only a true result lets doGlobalsTreeSelection keep a check.
	 */
	private boolean validateSymbol(String symbol) {
		if (expTraceManager.findExpTraceItem(symbol) != null) {
			setMessage("Symbol " + //$NON-NLS-1$
					symbol + ": In use", //$NON-NLS-1$
					IMessageProvider.WARNING);
			return false;
		}

		try {
			expTraceManager.validateExpression(symbol);
			setMessage(message);
			return true;
		} catch (Exception e) {
			if (e instanceof MI2CDIException) {
				setMessage("Symbol " + //$NON-NLS-1$
						symbol + ": " + ((MI2CDIException) e).getDetailMessage(), //$NON-NLS-1$
						IMessageProvider.WARNING);
			} else {
				Activator.getDefault().reportException (e);
			}
		}
		return false;
	}
	
	/**
	 * A comparator bound to one column header; installing it on the viewer sets the header arrow,
	 * and direction sets the sign of doCompare.
	 */
	static abstract class ColumnViewerSorter extends ViewerComparator {
		public static final int ASC = 1;
		public static final int NONE = 0;
		public static final int DESC = -1;

		/**
		 * 0 until setSorter first sets a direction; setting NONE removes the comparator but leaves
		 * this field unchanged.
		 */
		private int direction = 0;

		private TreeColumn column;
		private ColumnViewer viewer;

		public ColumnViewerSorter(ColumnViewer viewer, TreeColumn nameCol) {
			this.column = nameCol;
			this.viewer = viewer;

			// Clicking the column header cycles ascending, descending, unsorted
			this.column.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (viewer.getComparator() != null) {
						if (viewer.getComparator() == ColumnViewerSorter.this) {
							int tdirection = ColumnViewerSorter.this.direction;

							if (tdirection == ASC) {
								setSorter(ColumnViewerSorter.this, DESC);
							} else if (tdirection == DESC) {
								setSorter(ColumnViewerSorter.this, NONE);
							}
						} else {
							setSorter(ColumnViewerSorter.this, ASC);
						}
					} else {
						setSorter(ColumnViewerSorter.this, ASC);
					}
				}
			});
		}

		/**
		 * Ascending shows SWT.DOWN on the header and descending shows SWT.UP. When this comparator
		 * is already installed only the direction changed, so an explicit refresh re-sorts the
		 * rows; otherwise setComparator installs it.
		 */
		public void setSorter(ColumnViewerSorter sorter, int direction) {
			if (direction == NONE) {
				column.getParent().setSortColumn(null);
				column.getParent().setSortDirection(SWT.NONE);
				viewer.setComparator(null);
			} else {
				column.getParent().setSortColumn(column);
				sorter.direction = direction;

				if (direction == ASC) {
					column.getParent().setSortDirection(SWT.DOWN);
				} else {
					column.getParent().setSortDirection(SWT.UP);
				}

				if (viewer.getComparator() == sorter) {
					viewer.refresh();
				} else {
					viewer.setComparator(sorter);
				}
			}
		}

		/**
		 * DESC is -1 and flips the order, e.g. a doCompare of -1 for "a" against "b" becomes 1.
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			return direction * doCompare(viewer, e1, e2);
		}

		protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
	}

}
