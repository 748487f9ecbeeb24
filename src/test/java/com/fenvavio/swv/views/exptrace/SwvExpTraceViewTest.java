package com.fenvavio.swv.views.exptrace;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.shell;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.debugcommon.swv.ISwvPacketListener;
import com.fenvavio.debugcommon.swv.SwvManager;
import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.packets.SwvConfigureWatchpointForTrace;
import com.fenvavio.swv.packets.SwvWriteMemory;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.exptrace.item.SwvExpTraceManager;
import com.fenvavio.swv.views.exptrace.item.SwvExpressionItem;
import com.fenvavio.swv.views.master.SwvViews;

/** Behind the licence gate: the data trace view on a session with the stand-in stub, from traceConfigure on. */
public class SwvExpTraceViewTest {

	private TestSession session;
	private SwvExpTraceView view;

	@BeforeEach
	public void open() throws Exception {
		// Saved expressions are removed so that each test starts with none restored.
		Files.deleteIfExists(settings());
		view = ViewActions.show(SwvExpTraceView.ID);
		start();
	}

	/** A session on the program, connected and with its symbols loaded as the settings dialog does, and the view configured. */
	private void start() throws Exception {
		session = new TestSession("swvexptrace", "int counter = 5;\nint main(void) { for (;;) counter++; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		session.connect(72000000);
		session.loadSymbols();
		ui(() -> view.traceConfigure(3, SwvViews.getDefault().getSwvProperties()));
	}

	@AfterEach
	public void close() throws Exception {
		ViewActions.hide(view);
		session.close();
	}

	/** Where the session's project keeps the expressions it saves. */
	private static Path settings() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().append("swvexptrace/.settings/crtTraceVariables.xml").toPath(); //$NON-NLS-1$
	}

	/** Opens the toolbar's Add dialog. */
	private Shell openAdd() throws Exception {
		String title = Messages.getString("SwvExpTraceView.31"); //$NON-NLS-1$
		// The method reference looks up the action immediately on this thread; only run is
		// deferred, because it blocks in a modal dialog.
		PlatformUI.getWorkbench().getDisplay().asyncExec(ViewActions.action(view, title)::run);
		return shell(title);
	}

	/** Adds the expression with trace on, in the format given (or the default), through the toolbar's Add and its dialog. */
	private void add(String expression, String format) throws Exception {
		Shell dialog = openAdd();
		ui(() -> {
			// The expression radio button instead of the globals tree's, and trace on.
			for (String label : new String[] { "SwvExpTraceAddDialog.0", "SwvExpTraceAddDialog.1", "SwvExpTraceAddDialog.4" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Button button = find(dialog, Button.class,
						b -> com.fenvavio.swv.views.dialog.Messages.getString(label).equals(b.getText()));
				button.setSelection(!label.endsWith("0")); //$NON-NLS-1$
				button.notifyListeners(SWT.Selection, new Event());
			}
			// The only enabled, editable text is taken to be the expression field.
			find(dialog, Text.class, t -> t.isEnabled() && (t.getStyle() & SWT.READ_ONLY) == 0).setText(expression);
			if (format != null) {
				// The format combo is the one that is not read-only.
				find(dialog, Combo.class, c -> (c.getStyle() & SWT.READ_ONLY) == 0).setText(format);
			}
			find(dialog, Button.class, b -> IDialogConstants.FINISH_LABEL.equals(b.getText()))
					.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// Finish completes asynchronously; the wait lasts until the item exists and is tracing.
		TestSession.waitFor(() -> {
			SwvExpressionItem item = view.getExpTraceManager().findExpTraceItem(expression);
			return item != null && item.isTracing();
		});
	}

	/** Polls the stub as the timer does and returns the trace table's rows: expression, value. */
	private List<String[]> trace() throws Exception {
		// timerEventOccured is called from this thread; the pauses give the stub time to produce
		// values and the table time to update.
		Thread.sleep(300);
		view.timerEventOccured(true, System.currentTimeMillis());
		Thread.sleep(100);
		return ui(() -> {
			Table table = view.getTraceDataViewer().getTable();
			return Arrays.stream(table.getItems()).map(i -> new String[] { i.getText(0), i.getText(1) }).toList();
		});
	}

	/**
	 * gdb must be on the PATH; only stdout is read. "$1 = 0x20000000" gives "0x20000000"; without
	 * "= ", indexOf's −1 + 2 drops just the first character.
	 */
	private static String gdb(Path elf, String expression) throws Exception {
		Process gdb = new ProcessBuilder("gdb", "-batch", "-ex", "print/x " + expression, elf.toString()).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String out = new String(gdb.getInputStream().readAllBytes()).trim();
		return out.substring(out.indexOf("= ") + 2); //$NON-NLS-1$
	}

	@Test
	public void expressionAddedByNameIsTracedWithChangingValuesAndAnEditedValueIsReadNext() throws Exception {
		add("counter", null); //$NON-NLS-1$
		SwvExpressionItem item = view.getExpTraceManager().getWatchItems()[0];
		Path elf = session.project.getLocation().append("main.elf").toPath(); //$NON-NLS-1$
		// Integer.decode throws for hex at or above 0x80000000, so this only works for lower
		// addresses.
		assertEquals(Integer.decode(gdb(elf, "&counter")), item.getAddress()); //$NON-NLS-1$
		assertEquals(Integer.decode(gdb(elf, "sizeof(counter)")), item.getSizeofExpression()); //$NON-NLS-1$
		assertTrue(item.isTracing());

		List<String[]> rows = trace();
		assertTrue(rows.stream().allMatch(r -> r[0].equals("counter"))); //$NON-NLS-1$
		// More than one distinct value shows that the counter was read while it moved.
		assertTrue(rows.stream().map(r -> r[1]).distinct().count() > 1, "values change"); //$NON-NLS-1$

		// Edit the value in the expression table: it is written, read back and the program reads it next.
		Table expressions = ui(() -> view.getExpressionItemViewer().getTable());
		int traced = ui(() -> {
			// The cell editor is a Text inside the table; DefaultSelection commits it as Enter
			// does.
			view.getExpressionItemViewer().editElement(item, 1);
			Text editor = find(expressions, Text.class, t -> true);
			editor.setText("1000"); //$NON-NLS-1$
			editor.notifyListeners(SWT.DefaultSelection, new Event());
			return Integer.decode(expressions.getItem(0).getText(1));
		});
		// The simulated program may add one just after the write.
		assertTrue(traced == 1000 || traced == 1001, Integer.toString(traced));
		assertTrue(trace().stream().anyMatch(r -> Integer.decode(r[1]) == 1000));
	}

	@Test
	public void expressionSavedAtSessionEndComesBackTracedAndRemovingItStopsItsTrace() throws Exception {
		add("counter", null); //$NON-NLS-1$
		// Closing the session writes the settings file; a fresh session on the same view must then
		// restore the item.
		session.close();
		TestSession.waitFor(() -> Files.exists(settings()));
		start();
		SwvExpressionItem item = view.getExpTraceManager().getWatchItems()[0];
		assertEquals("counter", item.getExpression()); //$NON-NLS-1$
		assertTrue(item.isTracing());
		int unit = item.getWatchUnit();
		assertTrue(trace().size() > 0);

		IAction remove = ViewActions.action(view, Messages.getString("SwvExpTraceView.33")); //$NON-NLS-1$
		ui(() -> {
			view.getExpressionItemViewer().getTable().select(0);
			remove.run();
			return null;
		});
		assertEquals(0, view.getExpTraceManager().getWatchItems().length);
		// The watch unit the item held must be free once the item is removed.
		SwvConfigureWatchpointForTrace query = new SwvConfigureWatchpointForTrace((byte) 2, unit);
		query.post();
		assertEquals(SwvConfigureWatchpointForTrace.StateFree, query.state);
		int rows = trace().size();
		// Two reads giving the same row count show that no new rows arrive after removal.
		assertEquals(rows, trace().size());
	}

	/** A global ticked in the Add dialog's tree, then sorted by a column header, is still the one added. */
	@Test
	public void globalTickedInTheAddDialogStaysTickedWhenTheTreeIsSorted() throws Exception {
		Shell dialog = openAdd();
		ui(() -> {
			Tree tree = find(dialog, Tree.class, t -> true);
			// get() throws if counter is not listed in the tree.
			TreeItem counter = Arrays.stream(tree.getItems()).filter(i -> i.getText(0).equals("counter")).findFirst().get(); //$NON-NLS-1$
			counter.setChecked(true);
			Event check = new Event();
			check.item = counter;
			// With detail CHECK, the event is handled as a checkbox toggle rather than a row
			// selection.
			check.detail = SWT.CHECK;
			tree.notifyListeners(SWT.Selection, check);
			// Clicking the header of column 1 sorts the tree, so the tick has to follow its
			// variable, not its row.
			tree.getColumn(1).notifyListeners(SWT.Selection, new Event());
			find(dialog, Button.class, b -> IDialogConstants.FINISH_LABEL.equals(b.getText()))
					.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		TestSession.waitFor(() -> view.getExpTraceManager().findExpTraceItem("counter") != null); //$NON-NLS-1$
	}

	/** Traced values in a scientific format, and in a float format with a unit after it, are shown as floats. */
	@Test
	public void tracedValuesShowInScientificAndUnitSuffixedFloatFormats() throws Exception {
		add("counter", "%e"); //$NON-NLS-1$ //$NON-NLS-2$
		// The size@address form reads the same word under a different name, so it shows up as a
		// row of its own.
		String word = "4@" + view.getExpTraceManager().getWatchItems()[0].getAddress(); //$NON-NLS-1$
		add(word, "%.1f V"); //$NON-NLS-1$
		List<String[]> rows = trace();
		// %e gives one digit, a point, six digits and an exponent, e.g. 1.234000e+03.
		assertTrue(rows.stream().filter(r -> r[0].equals("counter")).allMatch(r -> r[1].matches("\\d\\.\\d{6}e[-+]\\d+"))); //$NON-NLS-1$ //$NON-NLS-2$
		// %.1f V gives one decimal and then the unit, e.g. 1234.0 V.
		assertTrue(rows.stream().filter(r -> r[0].equals(word)).allMatch(r -> r[1].matches("\\d+\\.\\d V"))); //$NON-NLS-1$
		assertEquals(2, rows.stream().map(r -> r[0]).distinct().count());
	}

	/** An address from 0x80000000 up, as gdb gives it, is the item's; a size other than 1, 2 or 4 writes nothing. */
	@Test
	public void highAddressIsKeptAndAnOddSizeWritesNothing() throws Exception {
		SwvExpTraceManager manager = view.getExpTraceManager();
		// The int literal 0xE0001004 is negative, so the address is compared as a signed int.
		assertEquals(0xE0001004, manager.createExpressionItem(null, "*(int *)0xE0001004", null).getAddress()); //$NON-NLS-1$
		List<SwvPacket> posted = new ArrayList<>();
		// The listener records every packet posted during setValueInTarget and is removed right
		// after it.
		ISwvPacketListener snoop = (type, packet) -> posted.add(packet);
		SwvManager.getDefault(session.launch).addListener(snoop);
		// Size 3 is not 1, 2 or 4.
		manager.createExpressionItem(null, "3@0x20000000", null).setValueInTarget("1"); //$NON-NLS-1$ //$NON-NLS-2$
		SwvManager.getDefault(session.launch).removeListener(snoop);
		assertTrue(posted.stream().noneMatch(p -> p instanceof SwvWriteMemory));
	}
}
