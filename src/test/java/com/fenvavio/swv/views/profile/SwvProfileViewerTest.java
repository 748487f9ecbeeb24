/*
 * Tests the profile and performance counter views on one session, launched once for the whole
 * class. Each test opens its view through configure(), which sets the clock and sample rate,
 * connects, loads symbols, configures and starts the trace. refresh() and perfCounters() pause,
 * trigger the view's timer event by hand, and read the widgets. After each test, closeViews()
 * closes all editors and hides every view whose id starts with the com.fenvavio.swv.views.Swv
 * prefix, so the next test opens a new view.
 */
package com.fenvavio.swv.views.profile;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.tests.ViewActions;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.master.SwvViews;
import com.fenvavio.swv.views.profile.model.SwvProfileHeader;

/**
 * The profile and performance counter views in the workbench on a session with the stand-in stub,
 * behind the licence gate: the view's traceConfigure, then the refresh, reset and save the toolbar
 * runs.
 */
public class SwvProfileViewerTest {

	/**
	 * The link test looks for the offset of "work(int n)" in this text, so the session's main.c
	 * must hold exactly this program.
	 */
	private static final String PROGRAM = """
			volatile int counter;

			int work(int n)
			{
				int sum = 0;
				for (int i = 0; i < n; i++) {
					sum += i * counter;
					if (sum > 1000)
						sum -= counter;
				}
				return sum;
			}

			int main(void) { for (;;) counter += work(100); }
			"""; //$NON-NLS-1$

	private static TestSession session;

	@BeforeAll
	public static void launch() throws Exception {
		session = new TestSession("swvprofile", PROGRAM); //$NON-NLS-1$
		// The session wrote main.c past the workspace; a user's source is in it.
		session.project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	@AfterAll
	public static void terminate() throws Exception {
		session.close();
	}

	@AfterEach
	public void closeViews() throws Exception {
		ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			page.closeAllEditors(false);
			// Editors are closed without saving, and each view with this prefix is hidden.
			Arrays.stream(page.getViewReferences()).filter(view -> view.getId().startsWith("com.fenvavio.swv.views.Swv")) //$NON-NLS-1$
					.forEach(page::hideView);
			return null;
		});
	}

	/** Opens the view and configures it as "Start trace" does past the licence check, for manual refresh. */
	private static <T extends AbstractSwvViewPart> T configure(String id) throws Exception {
		T view = ViewActions.show(id);
		return ui(() -> {
			SwvProperties props = SwvViews.getDefault().getSwvProperties();
			// The clock and maximum sample rate are stored before connecting, and connect reads
			// the clock back from these properties.
			props.setIntProperty(SwvProperties.PROP_CLOCK, 50000000);
			props.setIntProperty(SwvProperties.PROP_MAX_SAMPLE_RATE, 48828);
			session.connect(props.getIntProperty(SwvProperties.PROP_CLOCK));
			// Symbols are loaded before traceConfigure; the tests later expect function names such
			// as main and work in the tree.
			session.loadSymbols();
			assertTrue(view.traceConfigure(2, props));
			view.traceStart(props, true);
			return view;
		});
	}

	/** Rows of the profile tree after a refresh. */
	private static Map<String, String[]> refresh(SwvProfileViewer view) throws Exception {
		// The pause lets samples build up before the refresh.
		Thread.sleep(300);
		return ui(() -> {
			// Calling timerEventOccured with true stands in for the periodic refresh.
			view.timerEventOccured(true, System.currentTimeMillis());
			return rows(view);
		});
	}

	/** Rows of the profile tree: function name to the samples and % columns. */
	private static Map<String, String[]> rows(SwvProfileViewer view) {
		Map<String, String[]> rows = new HashMap<>();
		for (TreeItem item : view.getView().getTree().getItems()) {
			rows.put(item.getText(0), new String[] { item.getText(1), item.getText(2) });
		}
		return rows;
	}

	private static int sum(Map<String, String[]> rows, int column) {
		// The % sign and thousands commas are stripped before parsing, so "1,234" gives 1234 and
		// "45%" gives 45.
		return rows.values().stream().mapToInt(row -> Integer.parseInt(row[column].replaceAll("[%,]", ""))).sum(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void profileTreeListsTheFunctionsWithSamplesAndPercentagesThatAddUp() throws Exception {
		SwvProfileViewer view = configure(SwvProfileViewer.ID);
		Map<String, String[]> rows = refresh(view);

		assertTrue(rows.keySet().containsAll(List.of("main", "work")), rows.keySet().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		int samples = sum(rows, 0);
		assertTrue(samples > 0);
		assertEquals(SwvProfileHeader.getDefault().totalSamples, samples);
		int percent = sum(rows, 1);
		// The percent total may fall short of 100 by less than the row count. With 3 rows, 98 to
		// 100 passes and 97 fails.
		assertTrue(percent <= 100 && percent > 100 - rows.size(), rows.size() + " rows, " + percent + "%"); //$NON-NLS-1$ //$NON-NLS-2$
		// Counts build up between refreshes, so a second refresh must show more samples.
		assertTrue(sum(refresh(view), 0) > samples);
	}

	@Test
	public void resetEmptiesTheProfile() throws Exception {
		SwvProfileViewer view = configure(SwvProfileViewer.ID);
		int before = sum(refresh(view), 0);
		IAction reset = ViewActions.action(view, Messages.getString("SwvProfileViewer.33")); //$NON-NLS-1$
		Map<String, String[]> after = ui(() -> {
			// The reset and the read happen in one UI call, so no refresh runs between them.
			reset.run();
			return rows(view);
		});
		// The reset clears every count; sampling goes on, so a refresh right after finds few.
		assertTrue(after.containsKey("work")); //$NON-NLS-1$
		// For example, 1000 samples before the reset allows at most 99 after it.
		assertTrue(sum(after, 0) < before / 10, sum(after, 0) + " after, " + before + " before"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void savingTheProfileWritesItsRowsAsCsv() throws Exception {
		SwvProfileViewer view = configure(SwvProfileViewer.ID);
		Map<String, String[]> rows = refresh(view);
		File csv = File.createTempFile("profile", ".csv"); //$NON-NLS-1$ //$NON-NLS-2$
		// traceSave must report success before the file is read.
		assertTrue(ui(() -> view.traceSave(csv.getPath())));

		List<String> lines = Files.readAllLines(csv.toPath());
		// The file holds one header line plus one line per tree row.
		assertEquals(rows.size() + 1, lines.size());
		assertTrue(lines.get(0).startsWith("\"Function\",\"Samples\",\"%\""), lines.get(0)); //$NON-NLS-1$
		// The work line must start with the quoted name and the same sample count the tree showed.
		String work = "\"work\",\"" + rows.get("work")[0] + "\","; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(lines.stream().anyMatch(line -> line.startsWith(work)), lines.toString());
	}

	@Test
	public void perfCounterViewShowsCountersThatChangeBetweenTwoRefreshes() throws Exception {
		SwvPerfCounterViewer view = configure("com.fenvavio.swv.views.SwvPerfCounterViewer"); //$NON-NLS-1$
		String[][] first = perfCounters(view);
		String[][] second = perfCounters(view);

		// The table must have eight counter rows.
		assertEquals(8, first.length);
		for (int i : new int[] { 0, 1, 7 }) { // time, cycles, instructions
			assertEquals(first[i][0], second[i][0]);
			// Rows 0, 1 and 7 keep their names, but their values must change between the two
			// reads; the name is the failure message.
			assertNotEquals(first[i][1], second[i][1], first[i][0]);
		}
	}

	private static String[][] perfCounters(SwvPerfCounterViewer view) throws Exception {
		// The pause gives the counters time to change between reads.
		Thread.sleep(300);
		return ui(() -> {
			view.timerEventOccured(true, System.currentTimeMillis());
			return Arrays.stream(find(view.getControl(), Table.class, t -> true).getItems())
					.map((TableItem item) -> new String[] { item.getText(0), item.getText(1) }).toArray(String[][]::new);
		});
	}

	@Test
	public void functionLinkOpensTheSourceAtTheFunction() throws Exception {
		SwvProfileViewer view = configure(SwvProfileViewer.ID);
		refresh(view);
		ui(() -> {
			// This is the same call that clicking the function link makes.
			view.linkSelected("work"); //$NON-NLS-1$
			return null;
		});
		// The editor opens asynchronously on the UI thread.
		TestSession.waitFor(
				() -> ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() != null));
		ui(() -> {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			assertEquals(session.project.getFile("main.c"), ((IFileEditorInput) editor.getEditorInput()).getFile()); //$NON-NLS-1$
			ITextSelection selection = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
			// The selection must start where work(int n) appears in PROGRAM and cover just the
			// function name.
			assertEquals(PROGRAM.indexOf("work(int n)"), selection.getOffset()); //$NON-NLS-1$
			assertEquals("work", selection.getText()); //$NON-NLS-1$
			return null;
		});
	}
}
