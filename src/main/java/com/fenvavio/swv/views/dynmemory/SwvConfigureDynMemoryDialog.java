/*
 * Configures dynamic memory tracing by adding one text field, the capture buffer size in events,
 * ahead of the common rate setting the base dialog supplies.
 */
package com.fenvavio.swv.views.dynmemory;

import com.fenvavio.swv.views.dialog.SwvBaseConfigureDialog;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.swt.widgets.Shell;

public class SwvConfigureDynMemoryDialog extends SwvBaseConfigureDialog {

	public final static String dialogTitle = "Configure Dynamic Memory";
	
	public SwvConfigureDynMemoryDialog(Shell parentShell, SwvProperties props) {
		super(parentShell, props);
	}

	@Override
	public GadgetData[] getDialogData() {
		// Called from the base constructor after properties is assigned, so the field starts from
		// the stored captureSize value.
		return new GadgetData[] {
				new GadgetText("captureSize", 2048, "Capture buffer size", "Size of capture buffer (events)", properties.getProperty("captureSize")),
		};
	}

	@Override
	public String getDialogMessage() {
		return dialogMessage;
	}

	@Override
	public String getDialogTitle() {
		return dialogTitle;
	}
}
