/*
 * Lets the user pick one file name for a given function, with the function name as the title and a
 * message built from it and the file count. The caller must pass the names through setData before
 * the dialog area is built, since building it reads them. Clicking a name records it,
 * double-clicking records it and presses OK, and getSelectedFile returns the last recorded name.
 * Help is offered only when a context id can be built.
 */
package com.fenvavio.swv.views.dialog;

import com.fenvavio.utils.help.HelpContextHelper;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class SwvQueryLocationDialog extends TitleAreaDialog implements HelpListener {

	private static final String MESSAGE = Messages.getString("SwvQueryLocationDialog.0"); //$NON-NLS-1$

	private String[] fileList;

	private String functionName;

	/**
	 * Stays null unless initHelp builds an id; helpRequested shows help only for a non-null id.
	 */
	private String helpContextID = null;

	List list;

	private String selectedFile;

	public SwvQueryLocationDialog(final Shell shell, final String functionName) {
		super(shell);
		this.functionName = functionName;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite main = (Composite) super.createDialogArea(parent);

		final int columns = 3;

		Composite comp = new Composite(main, SWT.NONE);

		GridLayout layout = new GridLayout();
		// Three equal columns, with the list spanning all of them through setLayoutData.
		layout.makeColumnsEqualWidth = true;
		layout.numColumns = columns;
		layout.verticalSpacing = 10;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		comp.setFont(parent.getFont());

		SelectionAdapter selectionAdapter = new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent se) {
				saveChanges(se.widget);
				okPressed();
			}

			@Override
			public void widgetSelected(SelectionEvent se) {
				saveChanges(se.widget);
			}
		};

		list = new List(comp, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		GridData gd = setLayoutData(list, columns);
		gd.heightHint = 100;
		gd.widthHint = 350;
		list.setLayoutData(gd);
		list.addSelectionListener(selectionAdapter);
		intializeWidgets();

		initHelp(main);

		return comp;
	}

	public String getSelectedFile() {
		return selectedFile;
	}

	/*
	 * invoked when a help event occurs for the dialog
	 */
	public void helpRequested(final HelpEvent helpEvent) {
		if (helpContextID != null) {
			PlatformUI.getWorkbench().getHelpSystem().displayHelp(helpContextID);
		}
	}

	/**
	 * initializes the help context for the dialog
	 * 
	 * @param parent
	 *            the parent Composite
	 */
	public void initHelp(final Composite parent) {
		helpContextID = HelpContextHelper.buildHelpContextID("swvlocation");
		if (helpContextID != null) {
			parent.addHelpListener(this);
			setHelpAvailable(true);
		}
	}

	private void intializeWidgets() {
		// fileList is whatever setData stored and must not be null when the dialog area is
		// created.
		for (int i = 0; i < fileList.length; i++) {
			list.add(fileList[i]);
		}
		setTitle(functionName);
		// MESSAGE is formatted with the function name and the number of candidate files, for
		// example 2 for two names.
		setMessage(String.format(MESSAGE, functionName, fileList.length));
	}

	private void saveChanges(Widget widget) {
		if (widget == list) {
			String[] selected = list.getSelection();
			// An empty selection clears the choice so getSelectedFile returns null; otherwise the
			// list is single-select and the one selected name is kept.
			if (selected == null || selected.length == 0) {
				selectedFile = null;
			} else {
				selectedFile = selected[0];
			}
		}
	}

	public void setData(final String[] list) {
		fileList = list;
	}

	/**
	 * Returns the GridData it installs so the caller can add size hints to it.
	 */
	private GridData setLayoutData(final Control control, final int columns) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = columns;
		control.setLayoutData(gd);
		return gd;
	}

}
