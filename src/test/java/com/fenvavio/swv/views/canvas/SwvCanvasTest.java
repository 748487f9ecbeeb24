package com.fenvavio.swv.views.canvas;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.preferences.ISwvConstants;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventHeader;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventItem;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.master.SwvViews;

/**
 * Timeline tests that configure the views directly with properties, refresh through the toolbar
 * and read the header's items.
 */
public class SwvCanvasTest {

	private static final String REFRESH = com.fenvavio.swv.views.helpers.Messages.getString("AbstractSwvViewPart.1"); //$NON-NLS-1$

	private TestSession session;
	private SwvCanvas view;

	/**
	 * The capture size raised by longTraceAtAQuarter is reset so it does not carry over into later
	 * tests.
	 */
	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
		session.close();
		Activator.getDefault().getPreferenceStore().setToDefault(ISwvConstants.P_INTERRUPTS_CAPTURE_SIZE);
	}

	/** Behind the licence gate: configure with the properties as the launch carries them, then refresh. */
	private SwvInterruptTraceAndOSEventItem[] configureAndRefresh(String id, SwvProperties props) throws Exception {
		session = new TestSession("swvcanvas", "int main(void) { for (;;); }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		view = ViewActions.show(id);
		session.connect(50000000);
		// traceConfigure is called without its dialog and must return true.
		assertTrue(ui(() -> view.traceConfigure(1, props)));
		// The pause lets events come in before the first refresh reads them.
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
			// Times must rise strictly; two items with equal times fail.
			assertTrue(i == 0 || items[i].ts > items[i - 1].ts, "item " + i); //$NON-NLS-1$
			// A TreeSet compares equal to Set.of with the same numbers, whatever order the items
			// came in.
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

		// The visible span is columns times time per column, e.g. 800 × 10 = 8000; one zoom in
		// must make it 4000.
		double span = ui(() -> view.view.size_col * view.wdata.time_per_column);
		ViewActions.run(view, Messages.getString("SwvCanvas.11")); //$NON-NLS-1$
		assertEquals(span / 2, ui(() -> view.view.size_col * view.wdata.time_per_column));

		// Only items newer than the last one seen before the trigger may remain after it.
		double last = items[items.length - 1].ts;
		ViewActions.run(view, Messages.getString("SwvCanvas.17")); //$NON-NLS-1$
		ViewActions.run(view, REFRESH);
		assertTrue(SwvInterruptTraceAndOSEventHeader.getDefault().count_el < items.length);
		assertTrue(Arrays.stream(items()).allMatch(item -> item.ts > last));
	}

	/** Drags the horizontal scroll bar so that the view's center column is at the time. */
	private void centerAt(double time) throws Exception {
		ui(() -> {
			ScrollBar bar = find(view.getControl(), Canvas.class, c -> c.getHorizontalBar() != null).getHorizontalBar();
			// The scroll selection is the left column: the time's column minus half the width
			// rounded up. With time_1st 0, 10 per column, time 5000 and 101 columns, that is 500 −
			// 51 = 449.
			bar.setSelection((int) ((time - view.stub.time_1st) / view.wdata.time_per_column) - (view.view.size_col + 1) / 2);
			bar.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** Runs next or previous and checks that the view is centered on the time, as nextPrev centers. */
	private void stepLandsOn(String action, double time) throws Exception {
		ViewActions.run(view, Messages.getString(action));
		// Here half the width is taken as a double and the result truncated: 500 − 50.5 = 449.5
		// gives 449, which matches centerAt for both odd and even widths.
		assertEquals((int) ((time - view.stub.time_1st) / view.wdata.time_per_column - view.view.size_col / 2.0),
				(int) ui(() -> view.view.left_col));
	}

	/** A trace of more than one window (1024 elements), zoomed in and centered a quarter of the way in. */
	private void longTraceAtAQuarter() throws Exception {
		// 4096 lets the capture grow past one 1024-element window.
		Activator.getDefault().getPreferenceStore().setValue(ISwvConstants.P_INTERRUPTS_CAPTURE_SIZE, 4096);
		configureAndRefresh("com.fenvavio.swv.views.SwvIntTrace", SwvViews.getDefault().getSwvProperties()); //$NON-NLS-1$
		// The longer wait and second refresh give the stub time to pass 1024 elements.
		Thread.sleep(1500);
		ViewActions.run(view, REFRESH);
		assertTrue(view.stub.el_count > 1024);
		// Three zooms narrow the span to an eighth.
		for (int i = 0; i < 3; i++) {
			ViewActions.run(view, Messages.getString("SwvCanvas.11")); //$NON-NLS-1$
		}
		centerAt(view.stub.time_1st + (view.stub.time_last - view.stub.time_1st) / 4);
	}

	@Test
	public void scrollingPastTheEndOfAnEarlierWindowFetchesTheLastElements() throws Exception {
		longTraceAtAQuarter();
		// The window at a quarter of the way must end before the last element, so scrolling to the
		// end needs a new fetch.
		assertTrue(view.trcinf.el_1st + view.trcinf.el_count < view.stub.el_count);
		centerAt(view.stub.time_last);
		// The window fetched for the end holds the last elements, or none where the end is a gap.
		assertTrue(view.trcinf.el_count == 0 || view.trcinf.el_1st + view.trcinf.el_count >= view.stub.el_count);
	}

	@Test
	public void nextStepsFromTheItemUnderTheCenterPreviousFetchesTheElementBeforeTheWindow() throws Exception {
		longTraceAtAQuarter();
		double tpc = view.wdata.time_per_column;
		int first = view.trcinf.el_1st;
		SwvInterruptTraceAndOSEventItem[] items = Arrays.copyOf(view.trcinf.items, view.trcinf.el_count);
		// first > 0 ensures there is an element before the window for previous to fetch.
		assertTrue(first > 0 && first < 1000);

		// The center inside an item: next is the item after it.
		int k = 1;
		// An item wider than six columns keeps the truncated center inside it. If no such item
		// exists, the loop runs off the array and throws.
		while (items[k].delta < 6 * tpc) {
			k++;
		}
		centerAt(items[k].ts + items[k].delta / 2.0);
		stepLandsOn("SwvCanvas.13", items[k + 1].ts); //$NON-NLS-1$

		// The center in a gap before the first element of the window: previous is the one before it.
		int g = 1;
		// The gap must be wider than the whole view, so centering just before items[g] shows
		// nothing of items[g - 1].
		while (items[g].ts - items[g - 1].ts - items[g - 1].delta < view.view.size_col * tpc) {
			g++;
		}
		assertTrue(first + g < 1023);
		// Scrolling past the end first makes the next centerAt fetch a new window, which must then
		// start at element first + g.
		centerAt(items[items.length - 1].ts + view.view.size_col * tpc);
		centerAt(items[g].ts - tpc);
		assertEquals(first + g, view.trcinf.el_1st);
		stepLandsOn("SwvCanvas.15", items[g - 1].ts); //$NON-NLS-1$
	}

	@Test
	public void osTimelineHoldsTheStubsTaskEvents() throws Exception {
		SwvProperties props = SwvViews.getDefault().getSwvProperties();
		// With the OS flag on, the view shows task events 1 to 3 in place of interrupt numbers.
		props.setProperty(SwvProperties.PROP_OS_CONFIG_FLAG, Boolean.toString(true));
		SwvInterruptTraceAndOSEventItem[] items = configureAndRefresh("com.fenvavio.swv.views.SwvOSAppTrace", props); //$NON-NLS-1$
		assertTrue(items.length > 10);
		assertEquals(Set.of(1, 2, 3), numbersInTimeOrder(items));
	}
}
