package com.fenvavio.utils.general;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Tells the user: status line messages, message boxes, and errors and exceptions, which also go to
 * the error log. May be called from any thread.
 */
public final class Reporter {

	/** Message box type: a question answered Yes or No. */
	private static final int QUESTION = 1;

	private Reporter() {
	}

	private static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	private static String pluginId() {
		return FrameworkUtil.getBundle(Reporter.class).getSymbolicName();
	}

	/**
	 * Shows the message in the status line of the active part; null clears it.
	 */
	public static void statusMessage(final String msg, final boolean isError) {
		// Without a running workbench there is no display or status line, so the message is
		// dropped.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		// asyncExec lets a caller on any thread go on without waiting; the active part's status
		// line is looked up when the runnable runs.
		display().asyncExec(() -> {
			IStatusLineManager statusLine = statusLine();
			if (statusLine != null) {
				// One field gets the text and the other is cleared, so a null msg clears both.
				statusLine.setErrorMessage(isError ? msg : null);
				statusLine.setMessage(isError ? null : msg);
			}
		});
	}

	private static IStatusLineManager statusLine() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IWorkbenchPart part = page == null ? null : page.getActivePart();
		// Only views and editors give a status line; with no active window, page or part, the
		// message is lost.
		if (part instanceof IViewPart view) {
			return view.getViewSite().getActionBars().getStatusLineManager();
		}
		if (part instanceof IEditorPart editor) {
			return editor.getEditorSite().getActionBars().getStatusLineManager();
		}
		return null;
	}

	/**
	 * Shows a modal message box and waits for it.
	 *
	 * @param type
	 *            {@link #QUESTION}, or any other type (3) for a notice closed with OK
	 * @return true when a question was answered Yes
	 */
	public static boolean showMessageBox(final String title, final String message, final int type) {
		// An array, so the lambda run on the UI thread can hand back the answer.
		boolean[] yes = { false };
		// syncExec blocks the calling thread until the box is closed.
		display().syncExec(() -> {
			if (type == QUESTION) {
				yes[0] = MessageDialog.openQuestion(display().getActiveShell(), title, message);
			} else {
				MessageDialog.openInformation(display().getActiveShell(), title, message);
			}
		});
		return yes[0];
	}

	/**
	 * As {@link #showMessageBox(String, String, int)}; the first argument is not used.
	 */
	public static boolean showMessageBox(final int unused, final String title, final String message, final int type) {
		return showMessageBox(title, message, type);
	}

	public static void reportError(final String source, final String message) {
		// The status carries this bundle's id; source is only the dialog title.
		report(source, new Status(IStatus.ERROR, pluginId(), message));
	}

	public static void reportException(final String source, final Throwable e) {
		// An exception without a message shows its class name instead, for example
		// NullPointerException.
		String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
		report(source, new Status(IStatus.ERROR, pluginId(), message, e));
	}

	private static void report(final String source, final IStatus status) {
		// Always logged, even without a workbench; the error box is shown only while one runs.
		ILog.of(Reporter.class).log(status);
		if (PlatformUI.isWorkbenchRunning()) {
			display().asyncExec(() -> MessageDialog.openError(display().getActiveShell(), source, status.getMessage()));
		}
	}

	/**
	 * Prints the calling method, and the text if there is one, when the plug-in's debug option is on.
	 */
	public static void traceMethod(final String text) {
		if (!Platform.getDebugBoolean(pluginId() + "/debug")) { //$NON-NLS-1$
			return;
		}
		// Skips traceMethod's own frame, so the first frame left is its caller.
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).orElseThrow();
		System.out.println(caller.getClassName() + "." + caller.getMethodName() + (text == null ? "" : ": " + text)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
