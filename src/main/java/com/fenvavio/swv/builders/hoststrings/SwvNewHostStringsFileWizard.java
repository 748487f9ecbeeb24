package com.fenvavio.swv.builders.hoststrings;

import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Creates hoststrings.xml through a single SwvNewHostStringsFileWizardPage, then adds the
 * host-strings nature to the file's project and opens the file in an editor. init must run before
 * addPages, since the page is built from the stored selection and the editor opens on the stored
 * workbench's active page.
 */
public class SwvNewHostStringsFileWizard extends Wizard implements INewWizard {

	IProject project;
	private IStructuredSelection selection;
	private SwvNewHostStringsFileWizardPage newFileWizardPage;
	private IWorkbench workbench;

	public SwvNewHostStringsFileWizard() {
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	@Override
	public void addPages() {
		newFileWizardPage = new SwvNewHostStringsFileWizardPage(selection);
		addPage(newFileWizardPage);
	}

	@Override
	public boolean performFinish() {
		final IFile file = newFileWizardPage.createNewFile();
		// A null file means creation failed, and returning false keeps the wizard open.
		if (file == null) {
			return false;
		}
		try {
			// The nature is added so the new XML file gets built; a failure is reported and keeps
			// the wizard open even though the file already exists.
			SwvHostStringsNature.addTo(file.getProject());
		} catch (CoreException e) {
			Reporter.reportException(getClass().getSimpleName(), e);
			return false;
		}

		try {
			IDE.openEditor(
					workbench.getActiveWorkbenchWindow().getActivePage(),
					file);
		} catch (PartInitException e) {
			// If the editor cannot open, the file and nature stay in place but the wizard stays
			// open.
			return false;
		}
		return true;
	}
}
