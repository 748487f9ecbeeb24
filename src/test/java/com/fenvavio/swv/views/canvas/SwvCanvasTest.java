package com.fenvavio.swv.views.canvas;

import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventHeader;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventItem;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.master.SwvViews;

public class SwvCanvasTest {

	private static final String REFRESH = com.fenvavio.swv.views.helpers.Messages.getString("AbstractSwvViewPart.1"); //$NON-NLS-1$

	private TestSession session;
	private SwvCanvas view;

	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
		session.close();
	}

	/** Behind the licence gate: configure with the properties as the launch carries them, then refresh. */
	private SwvInterruptTraceAndOSEventItem[] configureAndRefresh(String id, SwvProperties props) throws Exception {
		session = new TestSession("swvcanvas", "int main(void) { for (;;); }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		view = ViewActions.show(id);
		session.connect(50000000);
		assertTrue(ui(() -> view.traceConfigure(1, props)));
		Thread.sleep(200);
		ViewActions.run(view, REFRESH);
		return items();
	}

	private static SwvInterruptTraceAndOSEventItem[] items() {
		return Arrays.stream(SwvInterruptTraceAndOSEventHeader.getDefault().getChildren())
				.toArray(SwvInterruptTraceAndOSEventItem[]::new);
	}

	/** The numbers of the items, checking that their times go up. */
	private static Set<Integer> numbersInTimeOrder(SwvInterruptTraceAndOSEventItem[] items) {
		Set<Integer> numbers = new TreeSet<>();
		for (int i = 0; i < items.length; i++) {
			assertTrue(i == 0 || items[i].ts > items[i - 1].ts, "item " + i); //$NON-NLS-1$
			numbers.add((int) items[i].int_num);
		}
		return numbers;
	}

	@Test
	public void interruptTimelineHoldsTheStubsEventsTriggerEmptiesItZoomNarrowsIt() throws Exception {
		SwvInterruptTraceAndOSEventItem[] items = configureAndRefresh("com.fenvavio.swv.views.SwvIntTrace", //$NON-NLS-1$
				SwvViews.getDefault().getSwvProperties());
		assertTrue(items.length > 20);
		assertEquals(Set.of(11, 15, 16, 19), numbersInTimeOrder(items));

		double span = ui(() -> view.view.size_col * view.wdata.time_per_column);
		ViewActions.run(view, Messages.getString("SwvCanvas.11")); //$NON-NLS-1$
		assertEquals(span / 2, ui(() -> view.view.size_col * view.wdata.time_per_column));

		double last = items[items.length - 1].ts;
		ViewActions.run(view, Messages.getString("SwvCanvas.17")); //$NON-NLS-1$
		ViewActions.run(view, REFRESH);
		assertTrue(SwvInterruptTraceAndOSEventHeader.getDefault().count_el < items.length);
		assertTrue(Arrays.stream(items()).allMatch(item -> item.ts > last));
	}

	@Test
	public void osTimelineHoldsTheStubsTaskEvents() throws Exception {
		SwvProperties props = SwvViews.getDefault().getSwvProperties();
		props.setProperty(SwvProperties.PROP_OS_CONFIG_FLAG, Boolean.toString(true));
		SwvInterruptTraceAndOSEventItem[] items = configureAndRefresh("com.fenvavio.swv.views.SwvOSAppTrace", props); //$NON-NLS-1$
		assertTrue(items.length > 10);
		assertEquals(Set.of(1, 2, 3), numbersInTimeOrder(items));
	}
}
