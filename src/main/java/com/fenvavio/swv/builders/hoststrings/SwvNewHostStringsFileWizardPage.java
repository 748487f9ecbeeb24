package com.fenvavio.swv.builders.hoststrings;

import com.fenvavio.swv.Activator;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class SwvNewHostStringsFileWizardPage extends WizardNewFileCreationPage {

	static final String PAGE_TITLE = Messages
			.getString("SwvHostStringsFileWizardPage.0"); //$NON-NLS-1$
	static final String PAGE_DESCRIPTION = Messages
			.getString("SwvHostStringsFileWizardPage.1"); //$NON-NLS-1$
	static final String ERROR_BAD_NAME = Messages
			.getString("SwvHostStringsFileWizardPage.2"); //$NON-NLS-1$
	static final String ERROR_BAD_PARENT = Messages
			.getString("SwvHostStringsFileWizardPage.3"); //$NON-NLS-1$

	public SwvNewHostStringsFileWizardPage(IStructuredSelection selection) {
		super("NewHostStringsFileWizardPage", selection);
		setTitle(PAGE_TITLE);
		setDescription(PAGE_DESCRIPTION);

		// The name is preset to the only name that validatePage accepts.
		setFileName(SwvHostStringsBuilder.XML_FILENAME);
	}

	/**
	 * Generate the initial contents of the file
	 */
	@Override
	protected InputStream getInitialContents() {
		try {
			// The template is read from the bundle; a null return leaves the new file empty.
			return Activator.getDefault().getBundle()
					.getEntry("/templates/hoststrings/hoststrings.xml") //$NON-NLS-1$
					.openStream();
		} catch (final IOException e) {
			// If the template cannot be read, we just won't put initial
			// contents in the file.
			return null;
		}
	}

	/**
	 * validate when the dialog becomes visible
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Validating before showing the page makes any error appear immediately instead of
			// after the first edit.
			validatePage();
		}
		super.setVisible(visible);
	}

	/**
	 * Validate that a valid file name and location are specified
	 */
	@Override
	protected boolean validatePage() {
		if (!super.validatePage()) {
			return false;
		}
		// validate the file name
		if (!getFileName().contentEquals(SwvHostStringsBuilder.XML_FILENAME)) {
			setErrorMessage(ERROR_BAD_NAME);
			return false;
		}
		// validate the file location
		final IPath fullPath = getContainerFullPath();
		// A single path segment means the project root, which is where the builder looks for
		// hoststrings.xml; subfolders are rejected.
		if (fullPath.segmentCount() != 1) {
			setErrorMessage(ERROR_BAD_PARENT);
			return false;
		}

		return true;
	}
}
