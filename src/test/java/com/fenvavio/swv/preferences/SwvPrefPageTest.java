/*
 * Opens the SWV preference page in a real preference dialog and checks its defaults, that a change
 * is stored, and that a refresh rate below 500 is refused. Controls are found by type in the
 * page's tree in find's walk order, so the tests rely on layout order: the first Text is the
 * refresh rate and the second checkbox the smart-format setting. After each test the dialog is
 * closed if still open and both edited preferences are reset, so every test starts from the
 * defaults 1000 and true.
 */
package com.fenvavio.swv.preferences;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.findAll;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.swv.Activator;

public class SwvPrefPageTest {

	/**
	 * Set by openPage; close uses it without a null check, so every test must call openPage first.
	 */
	private PreferenceDialog dialog;

	/** Opens the page the way the settings dialog's link does, by its id. */
	private SwvPrefPage openPage() throws Exception {
		return ui(() -> {
			dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"com.fenvavio.swv.preferences.SwvPrefPage", null, null); //$NON-NLS-1$
			// Non-blocking, so open returns inside ui and the test can work the page.
			dialog.setBlockOnOpen(false);
			dialog.open();
			return (SwvPrefPage) dialog.getSelectedPage();
		});
	}

	private Button findOk(Control control) {
		// OK is matched by the id stored as its data, boxed to compare with getData, rather than
		// by label.
		return find(control, Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()));
	}

	@AfterEach
	public void close() throws Exception {
		ui(() -> {
			// Pressing OK in the first test has already closed the dialog, leaving a null shell.
			if (dialog.getShell() != null) {
				dialog.close();
			}
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			// Only the two preferences the tests change are reset.
			store.setToDefault(ISwvConstants.P_REFRESH_RATE);
			store.setToDefault(ISwvConstants.P_SMART_FORMAT);
			return null;
		});
	}

	@Test
	public void pageShowsTheDefaultsAndStoresAChangedValue() throws Exception {
		SwvPrefPage page = openPage();
		ui(() -> {
			List<String> texts = findAll(page.getControl(), Text.class, t -> true).stream().map(Text::getText).toList();
			// Five text fields in walk order; the first is the refresh rate at its default 1000.
			assertEquals(List.of("1000", "15000", "1024", "1024", "1024"), texts); //$NON-NLS-1$
			List<Button> checks = findAll(page.getControl(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
			assertEquals(2, checks.size());
			checks.forEach(c -> assertTrue(c.getSelection()));

			findAll(page.getControl(), Text.class, t -> true).get(0).setText("750"); //$NON-NLS-1$
			// setSelection fires no event, so Selection is sent for the page to take the change.
			checks.get(1).setSelection(false);
			checks.get(1).notifyListeners(SWT.Selection, new Event());
			findOk(dialog.getShell()).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertEquals(750, store.getInt(ISwvConstants.P_REFRESH_RATE));
		assertFalse(store.getBoolean(ISwvConstants.P_SMART_FORMAT));
		// Saved to the instance scope, which is what survives a restart.
		assertEquals("750", InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).get(ISwvConstants.P_REFRESH_RATE, null)); //$NON-NLS-1$
	}

	@Test
	public void refreshRateBelowHalfASecondIsRefused() throws Exception {
		SwvPrefPage page = openPage();
		ui(() -> {
			Text refresh = findAll(page.getControl(), Text.class, t -> true).get(0);
			refresh.setText("499"); //$NON-NLS-1$
			// KeyUp is sent so the page checks the new value and updates its validity.
			refresh.notifyListeners(SWT.KeyUp, new Event());
			assertFalse(page.isValid());
			assertFalse(findOk(dialog.getShell()).isEnabled());
			return null;
		});
		// The refused value never reaches the store, which still holds the default 1000.
		assertEquals(1000, Activator.getDefault().getPreferenceStore().getInt(ISwvConstants.P_REFRESH_RATE));
	}
}
