package com.fenvavio.swv.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.master.SwvViews;

/** Opens views and runs their toolbar actions the way a user does, on the UI thread. */
public class ViewActions {

	/**
	 * The cast to T is erased, so a view of another type fails with ClassCastException where the
	 * caller assigns the result, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IViewPart> T show(String id) throws Exception {
		return TestApplication.ui(() -> (T) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(id));
	}

	public static void hide(IViewPart view) throws Exception {
		TestApplication.ui(() -> {
			view.getSite().getPage().hideView(view);
			return null;
		});
	}

	/** The toolbar action of the view with that text. */
	public static IAction action(IViewPart view, String text) throws Exception {
		// Toolbar items are read on the UI thread; only ActionContributionItems carry an action,
		// so separators and other items are skipped, and the first exact text match wins.
		return TestApplication.ui(() -> {
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (item instanceof ActionContributionItem contribution && text.equals(contribution.getAction().getText())) {
					return contribution.getAction();
				}
			}
			// fail always throws; the return only gives the lambda its type.
			return fail("No action " + text); //$NON-NLS-1$
		});
	}

	/** Runs the toolbar action of the view with that text. */
	public static void run(IViewPart view, String text) throws Exception {
		// The action is looked up in one UI call and run in a second one.
		IAction action = action(view, text);
		TestApplication.ui(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Runs commonConfigure for the view and drives the settings dialog it opens: waits until the
	 * sample rate combo lists rates the test accepts, lets the test pick on the UI thread, presses OK
	 * and waits for commonConfigure to return true. Returns the dialog's shell.
	 */
	public static Shell configure(int command, SwvProperties props, AbstractSwvViewPart view, Predicate<CCombo> listed,
			Consumer<CCombo> pick) throws Exception {
		AtomicBoolean configured = new AtomicBoolean();
		// commonConfigure opens a modal dialog and returns only when it closes, so it runs
		// asynchronously to leave this thread free to drive the dialog.
		PlatformUI.getWorkbench().getDisplay()
				.asyncExec(() -> configured.set(SwvViews.getDefault().commonConfigure(command, props, view)));
		Shell dialog = TestApplication.shell(com.fenvavio.swv.views.dialog.Messages.getString("SwvNewConfigure.10")); //$NON-NLS-1$
		AtomicReference<CCombo> rates = new AtomicReference<>();
		TestSession.waitFor(() -> TestApplication.ui(() -> {
			// The rate combo is taken to be the first combo with more than one entry; it is
			// searched again on every poll because its list fills in later.
			rates.set(TestApplication.find(dialog, CCombo.class, c -> c.getItemCount() > 1));
			return rates.get() != null && listed.test(rates.get());
		}));
		TestApplication.ui(() -> {
			pick.accept(rates.get());
			TestApplication.find(dialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText()))
					.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// The wait ends only on true; a false result looks the same as a call still running.
		TestSession.waitFor(configured::get);
		return dialog;
	}
}
