/*
 * Drives the host-strings editor end to end as a user would: the test creates the "hsedit"
 * project, runs the new-file wizard to produce hoststrings.xml and open the editor, then adds,
 * deletes and edits rows through the editor's buttons and cell editor, saves, and reads the file
 * from disk. Widgets are located by type and label with find, and every widget access goes through
 * ui so it runs on the display thread while the test runs on its own thread. Teardown closes
 * editors without saving and deletes the project, so the next run starts with no project.
 */
package com.fenvavio.swv.editors.hoststrings;

import static com.fenvavio.swv.tests.TestApplication.find;
import static com.fenvavio.swv.tests.TestApplication.shell;
import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import com.fenvavio.swv.builders.hoststrings.SwvHostStringsNature;
import com.fenvavio.swv.builders.hoststrings.SwvNewHostStringsFileWizard;

public class SwvHostStringsEditorTest {

	/**
	 * Only a handle at this point; createWithWizard creates and opens the project, and delete
	 * removes it.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("hsedit"); //$NON-NLS-1$

	@AfterEach
	public void delete() throws Exception {
		// With false the editors close without saving, so a dirty editor left by a failed
		// assertion is not written back.
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		// Forced delete including the contents on disk, so the next project.create does not meet
		// an existing project.
		project.delete(true, true, null);
	}

	/** The wizard's job: a project's hoststrings.xml from the template, the nature, the editor. */
	private SwvHostStringsEditor createWithWizard() throws Exception {
		// The project must exist and be open before the wizard is initialised with it as the
		// selection.
		project.create(null);
		project.open(null);
		return ui(() -> {
			SwvNewHostStringsFileWizard wizard = new SwvNewHostStringsFileWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// A blocking open would run the dialog's event loop inside this syncExec and Finish
			// would never be pressed.
			dialog.setBlockOnOpen(false);
			dialog.open();
			assertTrue(wizard.canFinish());
			// Firing Selection on the button with the platform's Finish label runs the wizard's
			// finish, which opens the editor read back below.
			find(dialog.getShell(), Button.class, b -> IDialogConstants.FINISH_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// If another editor is active the cast throws, and ui rethrows that to the test.
			return (SwvHostStringsEditor) page.getActiveEditor();
		});
	}

	@Test
	public void wizardCreatesTheFileAndTheEditorAddsDeletesEditsAndSaves() throws Exception {
		SwvHostStringsEditor editor = createWithWizard();
		IFile file = project.getFile("hoststrings.xml"); //$NON-NLS-1$
		assertTrue(file.exists());
		assertTrue(project.hasNature(SwvHostStringsNature.NATURE_ID));
		// The editor's table: the one whose rows are the document's string elements.
		Table table = ui(() -> find(editor.getSite().getShell(), Table.class,
				t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof Node));
		// The table's grandparent is the area holding the Add and Delete buttons, so button
		// searches stay inside this editor.
		Composite editorArea = ui(() -> table.getParent().getParent());
		// The template gives two string rows before any edit.
		assertEquals(2, (int) ui(() -> table.getItemCount()));

		// Add: the dialog opens from the button and blocks, so it is filled in once it shows.
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Queued with asyncExec, not ui, because the Add dialog blocks the handler that opens it;
		// this thread must stay free to wait for the dialog's shell.
		display.asyncExec(() -> find(editorArea, Button.class, b -> Messages.getString("SwvHostStringsEditor.3").equals(b.getText())) //$NON-NLS-1$
				.notifyListeners(SWT.Selection, new Event()));
		// shell polls for up to ten seconds for a visible shell with this title.
		Shell dialogShell = shell(Messages.getString("SwvHostStringsAddDialog.1")); //$NON-NLS-1$
		ui(() -> {
			// The first Text found in the dialog is the name field.
			Text name = find(dialogShell, Text.class, t -> true);
			Button ok = find(dialogShell, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText()));
			// A name with a space must leave OK disabled; "Speed" is accepted and confirmed.
			name.setText("Bad name"); //$NON-NLS-1$
			assertFalse(ok.isEnabled());
			name.setText("Speed"); //$NON-NLS-1$
			ok.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		ui(() -> {
			// The new row is appended as the third row, and its value column (1) gets a default
			// that begins with the name.
			assertEquals("Speed 0x%[w]06x", table.getItem(2).getText(1)); //$NON-NLS-1$
			// Delete the first string, then edit the value of what is now the first.
			table.setSelection(0);
			// setSelection fires no event, so Selection is sent by hand for the editor to see
			// which row the Delete button acts on.
			table.notifyListeners(SWT.Selection, new Event());
			find(editorArea, Button.class, b -> Messages.getString("SwvHostStringsEditor.4").equals(b.getText())) //$NON-NLS-1$
					.notifyListeners(SWT.Selection, new Event());
			assertEquals(2, table.getItemCount());
			// A click in the value cell of the selected row opens its editor; Enter applies it.
			table.setSelection(0);
			// The click lands 4 pixels inside the top-left corner of the value column's cell of
			// row 0.
			Rectangle cell = table.getItem(0).getBounds(1);
			Event click = new Event();
			click.button = 1;
			click.x = cell.x + 4;
			click.y = cell.y + 4;
			// MouseDown with button 1 opens an inline Text inside the table, which the next find
			// picks up.
			table.notifyListeners(SWT.MouseDown, click);
			Text value = find(table, Text.class, t -> true);
			value.setText("Count is %d"); //$NON-NLS-1$
			// DefaultSelection is the event Enter sends to a Text; it applies the value and marks
			// the editor dirty.
			value.notifyListeners(SWT.DefaultSelection, new Event());
			assertTrue(editor.isDirty());
			// Saved with a null progress monitor.
			editor.doSave(null);
			return null;
		});
		// Read from the file system at the file's location, so the check sees what reached disk.
		String saved = Files.readString(file.getLocation().toFile().toPath());
		assertFalse(saved.contains("Hello"), saved); //$NON-NLS-1$
		// Indices are renumbered after the delete: the former second row, Counter, is now 0 and
		// the added Speed row is 1, saved with a packing attribute "w".
		assertTrue(saved.contains("<string index=\"0\" name=\"Counter\">Count is %d</string>"), saved); //$NON-NLS-1$
		assertTrue(saved.contains("<string index=\"1\" name=\"Speed\" packing=\"w\">Speed 0x%[w]06x</string>"), saved); //$NON-NLS-1$
	}
}
