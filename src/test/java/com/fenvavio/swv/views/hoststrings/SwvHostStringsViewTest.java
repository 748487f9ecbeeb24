/*
 * Tests the host strings view against a live debug session. Setup starts a session running an
 * endless loop, writes a hoststrings.xml into the session's project, and shows the view; teardown
 * hides the view and closes the session. Each test reads the view's table through rows(), which
 * runs on the UI thread. One test configures a trace, refreshes until rows arrive, and checks
 * their formatted texts and what a reset leaves. The others check the label provider and
 * comparator on bare items, and check that Start trace is refused with a licence message.
 */
package com.fenvavio.swv.views.hoststrings;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.findAll;
import static com.fenvavio.swv.tests.TestApplication.shell;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.hoststrings.model.SwvHostStringItem;
import com.fenvavio.swv.views.master.SwvViews;

/** The host strings view in the workbench, on a debug session whose project has a hoststrings.xml. */
public class SwvHostStringsViewTest {

	private static final String VIEW_ID = "com.fenvavio.swv.views.SwvHostStringsView"; //$NON-NLS-1$
	private static final String PROGRAM = "#include <unistd.h>\nint main(void) { for (;;) usleep(1000); }\n"; //$NON-NLS-1$
	/**
	 * Three strings in one channel group, with indexes 0, 1 and 2. Count packs one halfword into a
	 * zero-padded four-digit hex field, so a value of 1 shows as "Count 0x0001". Pair packs two
	 * bytes, taken from b and b+1.
	 */
	private static final String HOST_STRINGS = """
			<?xml version="1.0" encoding="UTF-8"?>
			<toHost>
			<channelGroup>
			<string name="Boot" index="0">Boot done</string>
			<string name="Count" index="1" packing="h">Count 0x%[h]04x</string>
			<string name="Pair" index="2" packing="b">Pair %[b]u and %[b+1]d</string>
			</channelGroup>
			</toHost>
			"""; //$NON-NLS-1$

	private TestSession session;
	private SwvHostStringsView view;

	@BeforeEach
	public void open() throws Exception {
		session = new TestSession("hoststringsview", PROGRAM); //$NON-NLS-1$
		// The file goes into the project's filesystem location before the view opens, so it is
		// already in place when the trace is configured.
		Files.writeString(session.project.getLocation().append("hoststrings.xml").toPath(), HOST_STRINGS); //$NON-NLS-1$
		view = ViewActions.show(VIEW_ID);
	}

	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
		session.close();
	}

	/**
	 * SWT widgets may only be touched on the UI thread, which is why the work runs inside ui. Each
	 * table item's data is cast to SwvHostStringItem, and its first column must equal that item's
	 * text.
	 */
	private List<SwvHostStringItem> rows() throws Exception {
		return ui(() -> {
			Table table = find(view.getControl(), Table.class, t -> true);
			List<SwvHostStringItem> rows = new ArrayList<>();
			for (TableItem item : table.getItems()) {
				SwvHostStringItem row = (SwvHostStringItem) item.getData();
				assertEquals(row.text, item.getText(0));
				rows.add(row);
			}
			return rows;
		});
	}

	@Test
	public void showsTheStubsHostStringsWithTheTextsOfTheProjectsFileAndResetEmptiesIt() throws Exception {
		SwvProperties props = SwvViews.getDefault().getSwvProperties();
		session.connect(props.getIntProperty(SwvProperties.PROP_CLOCK));
		// ui runs traceConfigure on the UI thread and returns its boolean result, which must be
		// true.
		assertTrue(ui(() -> view.traceConfigure(4, props)));
		// Each polling round runs Refresh and then re-reads the table. Polling stops once at least
		// four rows exist: one full cycle of the three strings plus the start of the next.
		TestSession.waitFor(() -> {
			ViewActions.run(view, "Refresh"); //$NON-NLS-1$
			return rows().size() >= 4;
		});
		List<SwvHostStringItem> rows = rows();
		// Sorting by time puts the rows in the order they were written, whatever order the table
		// uses.
		rows.sort((a, b) -> Double.compare(a.time, b.time));
		// The simulated program writes the strings in turn, each with its own pass count.
		assertEquals("Boot done", rows.get(0).text); //$NON-NLS-1$
		assertEquals("Count 0x0001", rows.get(1).text); //$NON-NLS-1$
		// Only the first Pair value is fixed; the second only has to be an optionally negative
		// integer.
		assertTrue(rows.get(2).text.matches("Pair 1 and -?\\d+"), rows.get(2).text); //$NON-NLS-1$
		assertEquals("Boot done", rows.get(3).text); //$NON-NLS-1$
		// Indexes 0, 1, 2, 0 show that the strings cycle in file order and then start again.
		assertEquals(Arrays.asList(0, 1, 2, 0), rows.subList(0, 4).stream().map(row -> (int) row.index).toList());
		// This is the latest time seen before the reset; every row shown after the reset must be
		// strictly later.
		double last = rows.get(rows.size() - 1).time;

		ViewActions.run(view, "Reset"); //$NON-NLS-1$
		// Only what the program wrote after the reset may show.
		List<SwvHostStringItem> after = rows();
		// After the reset there must be fewer rows, all written after last. The row list is the
		// failure message.
		assertTrue(after.size() < rows.size() && after.stream().allMatch(row -> row.time > last), after.toString());
	}

	@Test
	public void aRowWithAnUnknownTypeOrNoTextIsShownAndSorted() throws Exception {
		// This row has type 9 and no text, while the other row has only a text.
		SwvHostStringItem row = new SwvHostStringItem();
		row.type = 9;
		SwvHostStringItem other = new SwvHostStringItem();
		other.text = "Boot done"; //$NON-NLS-1$
		// For the unknown type, the label provider must give no image.
		assertEquals(null, ui(() -> new SwvHostStringsColumnLabelProvider(SwvHostStringItem.TEXT).getImage(row)));
		// Compared on the TEXT column, the row without text must rank equal to the one with text.
		assertEquals(0, row.compareTo(other, SwvHostStringItem.TEXT));
	}

	@Test
	public void startTraceIsRefusedWithTheLicenceMessage() throws Exception {
		IAction start = ViewActions.action(view, "Start trace"); //$NON-NLS-1$
		Display display = PlatformUI.getWorkbench().getDisplay();
		// asyncExec returns at once, so this thread can go on to wait for the box the action
		// opens; the action runs later on the UI thread. Checking the action first mimics the user
		// pressing the toggle.
		display.asyncExec(() -> {
			start.setChecked(true);
			start.run();
		});
		// The licence box has the view's title.
		Shell box = shell(view.getTitle());
		// All label texts of the box are joined into one string. The box is closed on the UI
		// thread so that the action can return.
		String message = ui(() -> {
			String labels = findAll(box, Label.class, label -> true).stream().map(Label::getText).collect(Collectors.joining());
			box.close();
			return labels;
		});
		assertTrue(message.contains("Trace is not allowed with the UNREGISTERED licence."), message); //$NON-NLS-1$
		// After the refusal, the view must not be configured and the toggle must be unchecked.
		assertFalse(ui(() -> view.isConfigured() || start.isChecked()));
		// Since no trace ran, the table stays empty.
		assertTrue(rows().isEmpty());
	}
}
