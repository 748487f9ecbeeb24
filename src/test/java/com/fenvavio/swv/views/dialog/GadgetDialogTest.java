/*
 * Tests dialogs built on GadgetDialog by opening them without blocking, driving their widgets with
 * synthetic Selection events, and then checking what they wrote into SwvProperties, their return
 * code and whether their shell is gone. The dialog field is shared: open sets it, control and the
 * tests read it, and the AfterEach close disposes whatever is still open, so open must run before
 * any control or press call. A dialog that refuses its values is recognised by its shell still
 * being there after the default button is pressed.
 */
package com.fenvavio.swv.views.dialog;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.findAll;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.preferences.ISwvConstants;
import com.fenvavio.swv.views.dynmemory.SwvConfigureDynMemoryDialog;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.swv.views.hoststrings.SwvConfigureHostStringsDialog;
import com.fenvavio.swv.views.profile.SwvConfigureProfileDialog;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetText;

public class GadgetDialogTest {

	private GadgetDialog dialog;

	private static Shell workbenchShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * setBlockOnOpen(false) makes the JFace open call return at once, so the test can go on to
	 * drive the widgets; with blocking on, open would not return until the dialog was closed.
	 */
	private void open(GadgetDialog opened) {
		dialog = opened;
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	/**
	 * The filter accepts every control of the type, so the index is a position in the order
	 * findAll returns them; the tests depend on that order, for example index 0 for the size Text.
	 */
	private <T> T control(Class<T> type, int index) {
		return findAll(dialog.getShell(), type, c -> true).get(index);
	}

	/**
	 * A bare Selection event runs the listeners but changes no widget state, so callers set the
	 * button's selection first, as with check.setSelection before press.
	 */
	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	@AfterEach
	public void close() throws Exception {
		// A dialog that an OK press already closed has a null shell and is left alone; both
		// branches yield a boolean.
		ui(() -> dialog.getShell() == null || dialog.close());
	}

	@Test
	public void configureDialogWritesItsValuesIntoTheProperties() throws Exception {
		SwvProperties properties = ui(SwvProperties::new);
		properties.setIntProperty(SwvProperties.PROP_CAPTURE_SIZE, 4096);
		ui(() -> {
			open(new SwvConfigureDynMemoryDialog(workbenchShell(), properties));
			// Defaults shows the default size; what is edited after it still reaches the caller.
			press(find(dialog.getShell(), Button.class, b -> "Defaults".equals(b.getText()))); //$NON-NLS-1$
			// 4096 was stored, but after Defaults the first Text reads 1024, so Defaults replaces
			// the shown value.
			assertEquals("1024", control(Text.class, 0).getText()); //$NON-NLS-1$
			control(Text.class, 0).setText("2048"); //$NON-NLS-1$
			CCombo rate = control(CCombo.class, 0);
			assertEquals("1000", rate.getText()); //$NON-NLS-1$
			// Unchecking the collection rate's check button disables its combo and sets it to 0.
			Button check = find(dialog.getShell(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
			check.setSelection(false);
			// The selection is cleared before the event, so the listener sees the unchecked state.
			press(check);
			assertFalse(rate.getEnabled());
			press(dialog.getShell().getDefaultButton());
			return null;
		});
		assertEquals(Window.OK, dialog.getReturnCode());
		assertNull(dialog.getShell());
		// The 2048 typed after Defaults is what reaches the properties, not the default 1024.
		assertEquals(2048, properties.getIntProperty(SwvProperties.PROP_CAPTURE_SIZE));
		// The cleared check stores a rate of 0, not the combo's earlier 1000.
		assertEquals(0, properties.getIntProperty(SwvProperties.PROP_RATE));
	}

	/**
	 * Without a debug session the clock cannot be detected and shows 0; with performance counters
	 * on, the sample rate chosen in the dialog, not the stored one, is held against the limit.
	 */
	@Test
	public void profileDialogWithoutAProbeChecksTheChosenSampleRate() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(ISwvConstants.P_PERFORMANCE_COUNTERS, true);
		SwvProperties properties = ui(SwvProperties::new);
		properties.setIntProperty(SwvProperties.PROP_MAX_SAMPLE_RATE, 5000);
		try {
			ui(() -> {
				open(new SwvConfigureProfileDialog(workbenchShell(), properties));
				return null;
			});
			ui(() -> {
				// With no session the clock combo shows 0.
				assertEquals("0", control(CCombo.class, 0).getText()); //$NON-NLS-1$
				Button perf = find(dialog.getShell(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
				perf.setSelection(true);
				press(perf);
				// 20000 is refused: the shell is still open after the default button is pressed.
				control(CCombo.class, 1).setText("20000"); //$NON-NLS-1$
				press(dialog.getShell().getDefaultButton());
				assertNotNull(dialog.getShell());
				// 8000 is above the stored maximum of 5000 yet accepted and stored, so the stored
				// value is not the limit being checked.
				control(CCombo.class, 1).setText("8000"); //$NON-NLS-1$
				press(dialog.getShell().getDefaultButton());
				return null;
			});
		} finally {
			// Restored in finally so a failed assertion cannot leave performance counters switched
			// on for later tests.
			store.setToDefault(ISwvConstants.P_PERFORMANCE_COUNTERS);
		}
		assertNull(dialog.getShell());
		assertEquals(8000, properties.getIntProperty(SwvProperties.PROP_MAX_SAMPLE_RATE));
	}

	@Test
	public void validatorRefusalKeepsTheDialogOpenWithItsMessage() throws Exception {
		// The temporary file exists, so its path passes the check and the same path with a suffix
		// does not.
		File hostStrings = Files.createTempFile("hoststrings", ".xml").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		SwvProperties properties = ui(SwvProperties::new);
		String before = properties.getProperty(SwvProperties.PROP_HOST_STRINGS_FILE);
		ui(() -> {
			open(new SwvConfigureHostStringsDialog(workbenchShell(), properties, null));
			control(Text.class, 0).setText(hostStrings.getPath() + ".missing"); //$NON-NLS-1$
			press(dialog.getShell().getDefaultButton());
			assertNotNull(dialog.getShell());
			assertEquals("Cannot find HostStrings file " + hostStrings.getPath() + ".missing", dialog.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// A refused path leaves the property at its earlier value.
			assertEquals(before, properties.getProperty(SwvProperties.PROP_HOST_STRINGS_FILE));

			control(Text.class, 0).setText(hostStrings.getPath());
			press(dialog.getShell().getDefaultButton());
			return null;
		});
		assertNull(dialog.getShell());
		assertEquals(hostStrings.getPath(), properties.getProperty(SwvProperties.PROP_HOST_STRINGS_FILE));
	}

	@Test
	public void groupCheckboxEnablesItsGroup() throws Exception {
		ui(() -> {
			GadgetGroup group = new GadgetGroup("Trace settings"); //$NON-NLS-1$
			GroupCheckbox enable = new GroupCheckbox("Enable trace", group); //$NON-NLS-1$
			GadgetDialog gadgets = new GadgetDialog(workbenchShell(), "Add Expression", "Enter the expression."); //$NON-NLS-1$ //$NON-NLS-2$
			// The check button is bound to the group, and the Text after the group is the one it
			// enables or disables, as the assertions below show.
			gadgets.setData(new GadgetData[] { enable, group, new GadgetText(SWT.BORDER, "Format:", null, "%d"), //$NON-NLS-1$ //$NON-NLS-2$
					new GadgetGroup() });
			open(gadgets);
			Text format = control(Text.class, 0);
			// The check starts unselected, so the group's Text is disabled.
			assertFalse(format.getEnabled());
			Button check = (Button) enable.getWidget();
			check.setSelection(true);
			press(check);
			assertTrue(format.getEnabled());
			check.setSelection(false);
			press(check);
			assertFalse(format.getEnabled());
			return null;
		});
	}
}
