package com.fenvavio.swv.views.master;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.shell;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.packets.SwvListPCSampleRates;
import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;

public class SwvViewsTest {

	private TestSession session;

	@AfterEach
	public void close() throws Exception {
		ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			page.hideView(page.findView("com.fenvavio.swv.views.SwvHostStringsView")); //$NON-NLS-1$
			return null;
		});
		session.close();
	}

	private static List<String> rates(int clock) throws Exception {
		SwvListPCSampleRates request = new SwvListPCSampleRates(clock);
		request.post();
		return Arrays.stream(request.getRates()).mapToObj(Integer::toString).toList();
	}

	/**
	 * Behind the licence gate: the settings dialog that commonConfigure opens detects the clock
	 * from the stub and lists its sample rates; on OK the values are saved with the launch and the
	 * connect request carries the clock.
	 */
	@Test
	public void settingsDialogDetectsTheClockAndCommonConfigureConnectsWithIt() throws Exception {
		session = new TestSession("swvsettings", "int main(void) { for (;;); }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		AbstractSwvViewPart view = ui(() -> (AbstractSwvViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView("com.fenvavio.swv.views.SwvHostStringsView")); //$NON-NLS-1$
		SwvProperties props = SwvViews.getDefault().getSwvProperties();
		AtomicBoolean configured = new AtomicBoolean();
		PlatformUI.getWorkbench().getDisplay()
				.asyncExec(() -> configured.set(SwvViews.getDefault().commonConfigure(4, props, view)));
		Shell dialog = shell(com.fenvavio.swv.views.dialog.Messages.getString("SwvNewConfigure.10")); //$NON-NLS-1$

		SwvRequestBaudRateAndConnect detect = new SwvRequestBaudRateAndConnect((byte) 3, 0);
		detect.post();
		List<String> detectedRates = rates(detect.coreClock);
		CCombo[] combos = new CCombo[2];
		TestSession.waitFor(() -> {
			try {
				return ui(() -> {
					combos[0] = find(dialog, CCombo.class, c -> c.getItemCount() == 0);
					combos[1] = find(dialog, CCombo.class, c -> c.getItemCount() > 1);
					return combos[1] != null && Arrays.asList(combos[1].getItems()).containsAll(detectedRates);
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(Integer.toString(detect.coreClock), ui(() -> combos[0].getText()));

		// A clock typed in by the user lists the stub's rates for that clock.
		int clock = detect.coreClock / 2;
		List<String> rates = rates(clock);
		ui(() -> {
			combos[0].setText(Integer.toString(clock));
			assertEquals(rates, Arrays.asList(combos[1].getItems()).subList(1, combos[1].getItemCount()));
			combos[1].select(combos[1].indexOf(rates.get(0)));
			find(dialog, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText()))
					.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		TestSession.waitFor(configured::get);

		Properties saved = new Properties();
		saved.load(new java.io.StringReader(session.launch.getLaunchConfiguration().getAttribute("SWV", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Integer.toString(clock), saved.getProperty("clock")); //$NON-NLS-1$
		assertEquals(rates.get(0), saved.getProperty("sample")); //$NON-NLS-1$
		SwvRequestBaudRateAndConnect get = new SwvRequestBaudRateAndConnect((byte) 2, 0);
		get.post();
		assertEquals(clock, get.coreClock);
		assertTrue(ui(() -> dialog.isDisposed()));
	}
}
