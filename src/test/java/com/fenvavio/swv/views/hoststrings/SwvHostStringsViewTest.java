package com.fenvavio.swv.views.hoststrings;

import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.tests.TestSession;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.hoststrings.model.SwvHostStringItem;
import com.fenvavio.swv.views.master.SwvViews;

/** The host strings view in the workbench, on a debug session whose project has a hoststrings.xml. */
public class SwvHostStringsViewTest {

	private static final String VIEW_ID = "com.fenvavio.swv.views.SwvHostStringsView"; //$NON-NLS-1$
	private static final String PROGRAM = "#include <unistd.h>\nint main(void) { for (;;) usleep(1000); }\n"; //$NON-NLS-1$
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
		Files.writeString(session.project.getLocation().append("hoststrings.xml").toPath(), HOST_STRINGS); //$NON-NLS-1$
		view = ui(() -> (SwvHostStringsView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(VIEW_ID));
	}

	@AfterEach
	public void close() throws Exception {
		ui(() -> {
			view.getSite().getPage().hideView(view);
			return null;
		});
		session.close();
	}

	/** The view's tool bar action with the text, as the user presses it. */
	private IAction action(String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem contribution && text.equals(contribution.getAction().getText())) {
				return contribution.getAction();
			}
		}
		throw new AssertionError(text);
	}

	private List<SwvHostStringItem> rows() throws Exception {
		return ui(() -> {
			Table table = (Table) ((Composite) view.getControl().getChildren()[0]).getChildren()[0];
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
		new SwvRequestBaudRateAndConnect((byte) 1, props.getIntProperty(SwvProperties.PROP_CLOCK)).post();
		assertTrue(ui(() -> view.traceConfigure(4, props)));
		IAction refresh = action("Refresh"); //$NON-NLS-1$
		TestSession.waitFor(() -> {
			try {
				ui(() -> {
					refresh.run();
					return null;
				});
				return rows().size() >= 4;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<SwvHostStringItem> rows = rows();
		rows.sort((a, b) -> Double.compare(a.time, b.time));
		// The simulated program writes the strings in turn, each with its own pass count.
		assertEquals("Boot done", rows.get(0).text); //$NON-NLS-1$
		assertEquals("Count 0x0001", rows.get(1).text); //$NON-NLS-1$
		assertTrue(rows.get(2).text.matches("Pair 1 and -?\\d+"), rows.get(2).text); //$NON-NLS-1$
		assertEquals("Boot done", rows.get(3).text); //$NON-NLS-1$
		assertEquals(Arrays.asList(0, 1, 2, 0), rows.subList(0, 4).stream().map(row -> (int) row.index).toList());
		double last = rows.get(rows.size() - 1).time;

		ui(() -> {
			action("Reset").run(); //$NON-NLS-1$
			return null;
		});
		// Only what the program wrote after the reset may show.
		List<SwvHostStringItem> after = rows();
		assertTrue(after.size() < rows.size() && after.stream().allMatch(row -> row.time > last), after.toString());
	}

	@Test
	public void startTraceIsRefusedWithTheLicenceMessage() throws Exception {
		IAction start = action("Start trace"); //$NON-NLS-1$
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			start.setChecked(true);
			start.run();
		});
		AtomicReference<String> message = new AtomicReference<>();
		TestSession.waitFor(() -> {
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
						message.set(labels(shell));
						shell.close();
					}
				}
			});
			return message.get() != null;
		});
		assertTrue(message.get().contains("Trace is not allowed with the UNREGISTERED licence."), message.get()); //$NON-NLS-1$
		assertFalse(ui(() -> view.isConfigured() || start.isChecked()));
		assertTrue(rows().isEmpty());
	}

	private static String labels(Control control) {
		StringBuilder text = new StringBuilder(control instanceof Label label ? label.getText() : ""); //$NON-NLS-1$
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				text.append(labels(child));
			}
		}
		return text.toString();
	}
}
