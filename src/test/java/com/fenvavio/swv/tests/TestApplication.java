package com.fenvavio.swv.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Test application: brings up the workbench, runs every *Test class of this fragment with JUnit 5
 * on a thread of its own, prints "N passed, N failed" and exits non-zero on a failure. Tests reach
 * the UI through {@link #ui(Callable)}.
 */
public class TestApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		// The run starts as failed, so if the workbench closes before runTests returns, the exit
		// code is 1.
		int[] failed = { 1 };
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
			}

			@Override
			public void postStartup() {
				// Tests run off the UI thread so the event loop keeps going while they wait for
				// shells or sleep; they go through ui() to reach the widgets.
				new Thread(() -> {
					try {
						failed[0] = runTests();
					} finally {
						// The workbench is closed even when runTests throws, so that
						// createAndRunWorkbench returns.
						display.asyncExec(() -> PlatformUI.getWorkbench().close());
					}
				}, "swv-tests").start(); //$NON-NLS-1$
			}
		});
		display.dispose();
		return failed[0] == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private static int runTests() {
		Bundle bundle = FrameworkUtil.getBundle(TestApplication.class);
		List<DiscoverySelector> selectors = new ArrayList<>();
		for (URL entry : Collections.list(bundle.findEntries("/", "*Test.class", true))) { //$NON-NLS-1$ //$NON-NLS-2$
			// A path such as "/a/b/XTest.class" becomes the class name "a.b.XTest".
			String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				// The class is loaded through the bundle, so it resolves against the bundle's own
				// imports.
				selectors.add(selectClass(bundle.loadClass(name)));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// With auto-registration off, only the Jupiter engine given here runs, and no listeners
		// are picked up from the class path.
		Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
				.enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build());
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		PrintWriter out = new PrintWriter(System.out, true);
		// At most 25 stack trace lines are printed for each failure.
		summary.printFailuresTo(out, 25);
		long failed = summary.getTotalFailureCount();
		out.println(summary.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		// The result is 0 or 1. Three failures give min(3, 1) = 1, and finding no tests at all
		// also gives 1.
		return (int) Math.min(failed + (summary.getTestsFoundCount() == 0 ? 1 : 0), 1);
	}

	/**
	 * Runs the code on the UI thread and returns its result; an exception it throws is thrown here.
	 */
	public static <T> T ui(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		// syncExec waits until the code has run. Everything it throws is caught, so nothing is
		// lost on the UI thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		// Errors such as failed assertions are rethrown unwrapped, so JUnit reports them as
		// failures.
		if (error.get() instanceof Error e) {
			throw e;
		}
		if (error.get() != null) {
			throw (Exception) error.get();
		}
		return result.get();
	}

	/** The first control of the type below the given one (itself included) that the test accepts. */
	public static <T> T find(Control control, Class<T> type, Predicate<T> test) {
		// The search is depth first, the control before its children, and the children in
		// getChildren order.
		if (type.isInstance(control) && test.test(type.cast(control))) {
			return type.cast(control);
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every control of the type below the given one (itself included) that the test accepts, in find's order. */
	public static <T> List<T> findAll(Control control, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		// The search collects every match and, never accepting one, walks the whole tree.
		find(control, type, c -> test.test(c) && !found.add(c));
		return found;
	}

	/** Waits up to ten seconds for a shell with the title to show, and returns it. */
	public static Shell shell(String title) throws Exception {
		AtomicReference<Shell> shell = new AtomicReference<>();
		try {
			// Each poll reads the shells on the UI thread, since Display.getCurrent() is only set
			// there.
			TestSession.waitFor(() -> {
				shell.set(ui(() -> Arrays.stream(Display.getCurrent().getShells())
						.filter(s -> s.isVisible() && title.equals(s.getText())).findFirst().orElse(null)));
				return shell.get() != null;
			});
		} catch (AssertionError e) {
			// The title goes into the failure so it shows which dialog never appeared.
			throw new AssertionError("No shell " + title, e); //$NON-NLS-1$
		}
		return shell.get();
	}

	@Override
	public void stop() {
	}
}
