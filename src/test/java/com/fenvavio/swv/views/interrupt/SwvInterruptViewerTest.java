/*
 * Tests the interrupt view on a session connected at 50 MHz. It refreshes twice with a pause
 * between and compares the tree's counts. It also checks the min and max fields of every interrupt
 * data item, then runs reset and checks that the counts drop sharply. counts() reads the tree's
 * name and count columns on the UI thread.
 */
package com.fenvavio.swv.views.interrupt;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptDataItem;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptHeader;
import com.fenvavio.swv.views.master.SwvViews;

public class SwvInterruptViewerTest {

	private TestSession session;
	private SwvInterruptViewer view;

	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
		session.close();
	}

	/** Count column by interrupt name, as the tree shows them. */
	private Map<String, Integer> counts() throws Exception {
		return ui(() -> {
			// A TreeMap keeps the names sorted, so keySet() prints in a fixed order.
			Map<String, Integer> counts = new TreeMap<>();
			for (TreeItem item : find(view.getControl(), Tree.class, t -> true).getItems()) {
				// Column 1 must hold a plain integer, or Integer.valueOf throws.
				counts.put(item.getText(0), Integer.valueOf(item.getText(1)));
			}
			return counts;
		});
	}

	private static int total(Map<String, Integer> counts) {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/** Behind the licence gate: refresh lists the stub's exceptions, counts grow, reset empties them. */
	@Test
	public void refreshListsTheExceptionsAndResetEmptiesThem() throws Exception {
		session = new TestSession("swvinterrupt", "int main(void) { for (;;); }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		view = ViewActions.show("com.fenvavio.swv.views.SwvInterruptViewer"); //$NON-NLS-1$
		session.connect(50000000);
		assertTrue(ui(() -> view.traceConfigure(1, SwvViews.getDefault().getSwvProperties())));
		String refresh = com.fenvavio.swv.views.helpers.Messages.getString("AbstractSwvViewPart.1"); //$NON-NLS-1$

		ViewActions.run(view, refresh);
		Map<String, Integer> first = counts();
		// String order puts IRQ0[0x10] before IRQ3[0x13], then SVCall before SysTick.
		assertEquals("[IRQ0[0x10], IRQ3[0x13], SVCall[0xb], SysTick[0xf]]", first.keySet().toString()); //$NON-NLS-1$
		Thread.sleep(200);
		ViewActions.run(view, refresh);
		Map<String, Integer> second = counts();
		assertTrue(total(second) > total(first), second + " after " + first); //$NON-NLS-1$
		for (Object row : SwvInterruptHeader.getDefault().getData()) {
			SwvInterruptDataItem item = (SwvInterruptDataItem) row;
			assertTrue(item.intCount > 0 && item.minTimeIn > 0 && item.minTimeIn <= item.maxTimeIn, item.format(-1));
			// The between-interrupt times are only compared once an interrupt has occurred at
			// least twice.
			assertTrue(item.intCount < 2 || item.minTimeBetween <= item.maxTimeBetween, item.format(-1));
		}

		ViewActions.run(view, Messages.getString("SwvInterruptViewer.32")); //$NON-NLS-1$
		Map<String, Integer> reset = counts();
		assertEquals(second.keySet(), reset.keySet());
		// The same names stay after the reset, but the total must drop below a tenth. For example,
		// 500 before allows at most 49 after.
		assertTrue(total(reset) * 10 < total(second), Arrays.asList(reset, second).toString());
	}
}
