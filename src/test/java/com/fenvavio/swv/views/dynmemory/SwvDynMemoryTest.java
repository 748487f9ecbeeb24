/*
 * Adds a global to the dynamic memory view through its toolbar Add action and dialog, on a session
 * whose program has an initialised global, and checks the row that appears in the view's table.
 * The session is connected, symbols are loaded and the view is configured before Add is used, and
 * the AfterEach hides the view and closes the session.
 */
package com.fenvavio.swv.views.dynmemory;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.shell;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.master.SwvViews;

public class SwvDynMemoryTest {

	private static final String ID = "com.fenvavio.swv.views.SwvDynMemory"; //$NON-NLS-1$

	private TestSession session;
	private SwvDynMemory view;

	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
		session.close();
	}

	/** Behind the licence gate: a global added with the toolbar's Add shows the value the stub's memory holds. */
	@Test
	public void addedGlobalShowsItsValueFromTheStubsMemory() throws Exception {
		// level starts at 1234, the value the table is expected to show.
		session = new TestSession("swvdynmemory", "int level = 1234;\nint main(void) { for (;;) level++; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		view = ViewActions.show(ID);
		session.connect(72000000);
		session.loadSymbols();
		ui(() -> view.traceConfigure(5, SwvViews.getDefault().getSwvProperties()));
		IAction add = ViewActions.action(view, "Add dynamic memory expression"); //$NON-NLS-1$
		assertTrue(add.isEnabled());
		// run is posted with asyncExec instead of being called here, so this thread can go on to
		// find the dialog's shell while it is open.
		PlatformUI.getWorkbench().getDisplay().asyncExec(add::run);
		// The dialog's title is built from the format string with the action's text and an empty
		// second argument.
		Shell dialog = shell(String.format(com.fenvavio.swv.views.dialog.Messages.getString("SwvAddExpTraceDialog.7"), //$NON-NLS-1$
				add.getText(), "")); //$NON-NLS-1$
		ui(() -> {
			find(dialog, CCombo.class, c -> true).setText("level"); //$NON-NLS-1$
			find(dialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection,
					new Event());
			return null;
		});

		Table table = ui(() -> find(view.getControl(), Table.class, t -> true));
		// The row arrives later, so the count is polled until it is 1.
		TestSession.waitFor(() -> ui(() -> table.getItemCount() == 1));
		assertEquals("level", ui(() -> table.getItem(0).getText(0))); //$NON-NLS-1$
		// Integer.decode reads both decimal and 0x hex text, so either display form passes.
		assertEquals(1234, Integer.decode(ui(() -> table.getItem(0).getText(1))));
	}
}
