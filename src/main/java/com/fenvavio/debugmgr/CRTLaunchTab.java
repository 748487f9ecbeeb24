/*
 * Shows the project, program, stub host and stub port as a two-column form of labelled text
 * fields. It fills the fields from the configuration's attributes, writes the trimmed texts back,
 * and refuses the configuration while the program is empty or the port is not a number. Every edit
 * asks the dialog to update itself from this tab.
 */
package com.fenvavio.debugmgr;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;

/**
 * The main tab of an SWV debug session: project, program (ELF), debug stub host and port.
 */
public class CRTLaunchTab extends AbstractLaunchConfigurationTab {

	/**
	 * Set by createControl; the other methods assume it has run.
	 */
	private Text project;
	private Text program;
	private Text host;
	private Text port;

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		project = addField(composite, "Project:"); //$NON-NLS-1$
		program = addField(composite, "Program (ELF file):"); //$NON-NLS-1$
		host = addField(composite, "Debug stub host:"); //$NON-NLS-1$
		port = addField(composite, "Debug stub port:"); //$NON-NLS-1$
		setControl(composite);
	}

	/**
	 * Adds one row: the label in the first column and a text field that fills the second.
	 */
	private Text addField(Composite composite, String label) {
		new Label(composite, SWT.NONE).setText(label);
		Text text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Only host and port get defaults. With no program set, isValid refuses a new
		// configuration until one is entered.
		configuration.setAttribute(CRTDebugUtils.ATTR_STUB_HOST, CRTDebugUtils.DEFAULT_STUB_HOST);
		configuration.setAttribute(CRTDebugUtils.ATTR_STUB_PORT, CRTDebugUtils.DEFAULT_STUB_PORT);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			project.setText(configuration.getAttribute(CRTDebugUtils.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
			program.setText(configuration.getAttribute(CRTDebugUtils.ATTR_PROGRAM_NAME, "")); //$NON-NLS-1$
			host.setText(configuration.getAttribute(CRTDebugUtils.ATTR_STUB_HOST, CRTDebugUtils.DEFAULT_STUB_HOST));
			// The port is stored as an int and shown in decimal text.
			port.setText(String.valueOf(configuration.getAttribute(CRTDebugUtils.ATTR_STUB_PORT, CRTDebugUtils.DEFAULT_STUB_PORT)));
		} catch (CoreException e) {
			// A configuration that cannot be read shows the error and leaves the fields after the
			// failing one as they were.
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(CRTDebugUtils.ATTR_PROJECT_NAME, project.getText().trim());
		configuration.setAttribute(CRTDebugUtils.ATTR_PROGRAM_NAME, program.getText().trim());
		configuration.setAttribute(CRTDebugUtils.ATTR_STUB_HOST, host.getText().trim());
		try {
			// A port that is not a number keeps the attribute's previous value; isValid refuses
			// the texts anyway.
			configuration.setAttribute(CRTDebugUtils.ATTR_STUB_PORT, Integer.parseInt(port.getText().trim()));
		} catch (NumberFormatException e) {
			// isValid refuses the configuration
		}
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Cleared first, so a message from an earlier check or from initializeFrom does not
		// outlive the current texts.
		setErrorMessage(null);
		if (program.getText().trim().isEmpty()) {
			setErrorMessage("Enter the program (ELF file)."); //$NON-NLS-1$
		} else if (!port.getText().trim().matches("\\d{1,5}")) { //$NON-NLS-1$
			setErrorMessage("Enter the debug stub port as a number."); //$NON-NLS-1$
		}
		return getErrorMessage() == null;
	}

	@Override
	public String getName() {
		return "Main"; //$NON-NLS-1$
	}
}
