package com.fenvavio.swv.views.info;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.shell;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.interrupt.SwvInterruptViewer;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptHeader;
import com.fenvavio.swv.views.master.SwvViews;

public class SwvInfoViewerTest {

	private static List<String> lines(SwvInfoViewer info) throws Exception {
		return ui(() -> Arrays.asList(find(info.getControl(), org.eclipse.swt.widgets.List.class, l -> true).getItems()));
	}

	private static void waitForLine(SwvInfoViewer info, String key, String value) throws InterruptedException {
		TestSession.waitFor(() -> {
			try {
				return lines(info).contains(Messages.getString(key) + ":" + value); //$NON-NLS-1$
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Behind the licence gate: the trace another view starts through commonConfigure is seen by
	 * the information view, which lists the connect reply, the statistics and the round trip.
	 */
	@Test
	public void listsWhatThePacketsOfAnotherViewsTraceCarry() throws Exception {
		try (TestSession session = new TestSession("swvinfo", "int main(void) { for (;;); }\n")) { //$NON-NLS-1$ //$NON-NLS-2$
			SwvInfoViewer info = ViewActions.show("com.fenvavio.swv.views.SwvInfoViewer"); //$NON-NLS-1$
			SwvInterruptViewer interrupts = ViewActions.show("com.fenvavio.swv.views.SwvInterruptViewer"); //$NON-NLS-1$
			SwvProperties props = SwvViews.getDefault().getSwvProperties();
			AtomicBoolean configured = new AtomicBoolean();
			PlatformUI.getWorkbench().getDisplay()
					.asyncExec(() -> configured.set(SwvViews.getDefault().commonConfigure(1, props, interrupts)));
			Shell dialog = shell(com.fenvavio.swv.views.dialog.Messages.getString("SwvNewConfigure.10")); //$NON-NLS-1$
			TestSession.waitFor(() -> {
				try {
					return ui(() -> find(dialog, CCombo.class, c -> c.getItemCount() > 1) != null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			ui(() -> {
				find(dialog, CCombo.class, c -> c.getItemCount() > 1).select(1);
				find(dialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			TestSession.waitFor(configured::get);
			SwvRequestBaudRateAndConnect connect = new SwvRequestBaudRateAndConnect((byte) 2);
			connect.post();
			waitForLine(info, "SwvInfoViewer.4", String.format(Messages.getString("SwvInfoViewer.5"), connect.format(1), connect.format(3))); //$NON-NLS-1$ //$NON-NLS-2$

			assertTrue(ui(() -> interrupts.traceConfigure(1, props)));
			Thread.sleep(100);
			ViewActions.run(interrupts, com.fenvavio.swv.views.helpers.Messages.getString("AbstractSwvViewPart.1")); //$NON-NLS-1$
			SwvInterruptHeader statistics = SwvInterruptHeader.getDefault();
			assertTrue(statistics.totalSamples > 0);
			waitForLine(info, "SwvInfoViewer.10", String.format(Messages.getString("SwvInfoViewer.7"), statistics.totalSamples, statistics.numLost)); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(lines(info).stream().anyMatch(line -> line.startsWith(Messages.getString("SwvInfoViewer.2") + ":SwvRequestIntStatistics"))); //$NON-NLS-1$ //$NON-NLS-2$
			// The refresh timer polls the stub's bad packet counters.
			TestSession.waitFor(() -> {
				try {
					return lines(info).stream().anyMatch(line -> line.startsWith(Messages.getString("SwvInfoViewer.11") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			ViewActions.hide(interrupts);
			ViewActions.hide(info);
		}
	}
}
