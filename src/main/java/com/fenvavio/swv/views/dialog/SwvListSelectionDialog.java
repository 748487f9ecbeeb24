/*
 * A checkbox list dialog that caps how many elements may be checked. The constructor keeps the
 * input and both providers so okPressed can walk the elements itself, and an error label above the
 * inherited list reports when the cap is exceeded.
 */
package com.fenvavio.swv.views.dialog;

import com.fenvavio.utils.gui.SWTUtils;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class SwvListSelectionDialog extends ListSelectionDialog {
	protected Object inputElement;

	protected IStructuredContentProvider contentProvider;

	protected ILabelProvider labelProvider;

	protected Label errorMessage;

	/**
	 * Upper bound on checked elements; the shorter constructor passes Integer.MAX_VALUE, and any
	 * negative value also means no limit.
	 */
	protected int maxSelections;

	public SwvListSelectionDialog(Shell parent, Object input, IStructuredContentProvider contentProvider,
			ILabelProvider labelProvider, String message) {
		this(parent, input, contentProvider, labelProvider, message, Integer.MAX_VALUE);
	}

	public SwvListSelectionDialog(Shell parent, Object input, IStructuredContentProvider contentProvider,
			ILabelProvider labelProvider, String message, int maxSelections) {
		super(parent, input, contentProvider, labelProvider, message);
		inputElement = input;
		this.contentProvider = contentProvider;
		this.labelProvider = labelProvider;
		this.maxSelections = maxSelections;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite myComp = SWTUtils.createStandardComposite(parent, 1);
		// Created before the inherited list, so in the one-column composite the message sits above
		// it; it stays empty until setError is called.
		errorMessage = new Label(myComp, SWT.NONE);
		SWTUtils.setLayoutData(errorMessage, 1, GridData.FILL_HORIZONTAL);
		super.createDialogArea(myComp);
		/* ViewerSorter used to present elements in sorted order */
		getViewer().setSorter(new ViewerSorter());

		return myComp;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void okPressed() {
		// Collects, in provider order, the elements of the stored input that are checked in the
		// viewer.
		Object[] children = contentProvider.getElements(inputElement);
		if (children != null) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < children.length; i++) {
				Object element = children[i];
				if (getViewer().getChecked(element)) {
					list.add(element);
				}
			}
			// With a limit of 3 and four checked elements this test fails, the error is shown and
			// the return keeps the dialog open.
			if (maxSelections < 0 || list.size() <= maxSelections) {
				setResult(list);
			} else {
				setError(String.format(Messages.getString("SwvListSelectionDialog.0"), maxSelections)); //$NON-NLS-1$
				return;
			}

		}
		super.okPressed();
	}

	protected void setError(String msg) {
		errorMessage.setText(msg);
	}
}
