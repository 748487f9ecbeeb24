/*
 * Tests that the information view reports traffic from another view's trace. It opens the info and
 * interrupt views on one session, configures the interrupt view, and waits for the clock line.
 * Next it configures and refreshes the interrupt trace and checks that the info view shows the
 * same sample counts and request name. Finally it configures and starts the info view's own trace,
 * waits for its bad packet line, and stops it.
 */
package com.fenvavio.swv.views.info;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.interrupt.SwvInterruptViewer;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptHeader;
import com.fenvavio.swv.views.master.SwvViews;

public class SwvInfoViewerTest {

	/**
	 * The info view's lines are read from its SWT List on the UI thread.
	 */
	private static List<String> lines(SwvInfoViewer info) throws Exception {
		return ui(() -> Arrays.asList(find(info.getControl(), org.eclipse.swt.widgets.List.class, l -> true).getItems()));
	}

	private static void waitForLine(SwvInfoViewer info, String key, String value) throws Exception {
		// Each line has the form label:value, where the label is the message for key.
		TestSession.waitFor(() -> lines(info).contains(Messages.getString(key) + ":" + value)); //$NON-NLS-1$
	}

	/**
	 * Behind the licence gate: the information view lists the reply to commonConfigure's own
	 * connect request, and the statistics and round trip of another view's trace; the bad packet
	 * counters are polled once its own trace is configured and started, as its Start trace does.
	 */
	@Test
	public void listsWhatThePacketsOfAnotherViewsTraceCarry() throws Exception {
		try (TestSession session = new TestSession("swvinfo", "int main(void) { for (;;); }\n")) { //$NON-NLS-1$ //$NON-NLS-2$
			SwvInfoViewer info = ViewActions.show("com.fenvavio.swv.views.SwvInfoViewer"); //$NON-NLS-1$
			SwvInterruptViewer interrupts = ViewActions.show("com.fenvavio.swv.views.SwvInterruptViewer"); //$NON-NLS-1$
			SwvProperties props = SwvViews.getDefault().getSwvProperties();
			// The rates check accepts any list, and the second rate entry is selected.
			ViewActions.configure(1, props, interrupts, rates -> true, rates -> rates.select(1));
			// The clock text is formatted with an empty first argument and the clock property; it
			// is then matched as the end of the connect line.
			String clock = String.format(Messages.getString("SwvInfoViewer.5"), "", props.getIntProperty("clock")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			TestSession.waitFor(() -> lines(info).stream().anyMatch(line -> line.startsWith(Messages.getString("SwvInfoViewer.4") + ":") && line.endsWith(clock))); //$NON-NLS-1$ //$NON-NLS-2$

			assertTrue(ui(() -> interrupts.traceConfigure(1, props)));
			// A short pause gives the trace time to collect samples, since totalSamples must be
			// above zero after the refresh.
			Thread.sleep(100);
			ViewActions.run(interrupts, com.fenvavio.swv.views.helpers.Messages.getString("AbstractSwvViewPart.1")); //$NON-NLS-1$
			SwvInterruptHeader statistics = SwvInterruptHeader.getDefault();
			assertTrue(statistics.totalSamples > 0);
			// The expected line is built from the same message format, filled with the header's
			// totalSamples and numLost.
			waitForLine(info, "SwvInfoViewer.10", String.format(Messages.getString("SwvInfoViewer.7"), statistics.totalSamples, statistics.numLost)); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(lines(info).stream().anyMatch(line -> line.startsWith(Messages.getString("SwvInfoViewer.2") + ":SwvRequestIntStatistics"))); //$NON-NLS-1$ //$NON-NLS-2$
			Predicate<String> badPackets = line -> line.startsWith(Messages.getString("SwvInfoViewer.11") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
			// Until the info view runs its own trace, there must be no bad packet line.
			assertFalse(lines(info).stream().anyMatch(badPackets));

			assertTrue(ui(() -> info.traceConfigure(0, props)));
			ui(() -> {
				info.traceStart(null, false);
				return null;
			});
			// Once the info view's trace is started, the bad packet line must appear; the trace is
			// stopped before the views are hidden.
			TestSession.waitFor(() -> lines(info).stream().anyMatch(badPackets));
			ui(() -> {
				info.traceStop();
				return null;
			});
			ViewActions.hide(interrupts);
			ViewActions.hide(info);
		}
	}
}
