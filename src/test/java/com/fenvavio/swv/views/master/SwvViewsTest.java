package com.fenvavio.swv.views.master;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.packets.SwvListPCSampleRates;
import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;

public class SwvViewsTest {

	private TestSession session;
	private AbstractSwvViewPart view;

	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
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
		view = ViewActions.show("com.fenvavio.swv.views.SwvHostStringsView"); //$NON-NLS-1$
		// Posted directly to learn what the dialog should show: the clock the stub reports and its
		// rates.
		SwvRequestBaudRateAndConnect detect = new SwvRequestBaudRateAndConnect((byte) 3, 0);
		detect.post();
		List<String> detectedRates = rates(detect.coreClock);
		// A clock typed in by the user lists the stub's rates for that clock.
		int clock = detect.coreClock / 2;
		List<String> rates = rates(clock);
		Shell dialog = ViewActions.configure(4, SwvViews.getDefault().getSwvProperties(), view,
				rateCombo -> Arrays.asList(rateCombo.getItems()).containsAll(detectedRates), rateCombo -> {
					// The clock combo is the CCombo with no items.
					CCombo clockCombo = find(rateCombo.getShell(), CCombo.class, c -> c.getItemCount() == 0);
					assertEquals(Integer.toString(detect.coreClock), clockCombo.getText());
					clockCombo.setText(Integer.toString(clock));
					// Item 0 of the rate combo is not a rate; the stub's rates start at index 1.
					assertEquals(rates, Arrays.asList(rateCombo.getItems()).subList(1, rateCombo.getItemCount()));
					rateCombo.select(rateCombo.indexOf(rates.get(0)));
				});

		Properties saved = new Properties();
		// Settings are saved as properties text in the launch's "SWV" attribute.
		saved.load(new StringReader(session.launch.getLaunchConfiguration().getAttribute("SWV", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Integer.toString(clock), saved.getProperty("clock")); //$NON-NLS-1$
		assertEquals(rates.get(0), saved.getProperty("sample")); //$NON-NLS-1$
		SwvRequestBaudRateAndConnect get = new SwvRequestBaudRateAndConnect((byte) 2, 0);
		get.post();
		// Reading back shows that the connect request carried the typed clock, not the detected
		// one.
		assertEquals(clock, get.coreClock);
		// OK must have closed the dialog.
		assertTrue(ui(() -> dialog.isDisposed()));
	}
}
