/*
 * Builds the settings dialog for host strings tracing: a browse field for the XML definition file,
 * seeded with the location given to the constructor, and text fields for the ID and the capture
 * buffer size, both seeded from the stored properties. The dialog registers itself as its own
 * validator, so validate runs on the entered values and refuses them with a message while the
 * chosen file does not exist.
 */
package com.fenvavio.swv.views.hoststrings;

import com.fenvavio.swv.views.dialog.SwvBaseConfigureDialog;
import com.fenvavio.swv.views.helpers.SwvProperties;
import com.fenvavio.utils.dialogs.GadgetBrowse;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetText;
import com.fenvavio.utils.dialogs.IGadgetValidator;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * User configurable settings
 */
public class SwvConfigureHostStringsDialog extends SwvBaseConfigureDialog implements IGadgetValidator {

	/**
	 * Default path for the file browse field; getDialogData passes it unchanged when it builds the
	 * gadgets.
	 */
	public String defLocation;

	public SwvConfigureHostStringsDialog(Shell parentShell, SwvProperties properties, String location) {
		super(parentShell, properties);
		defLocation = location;
		addValidator(this);
	}

	@Override
	public GadgetData[] getDialogData() {
		GadgetGroup group = new GadgetGroup("Host Strings settings"); //$NON-NLS-1$
		return new GadgetData[] {
				group,
				new GadgetBrowse("hsFile", "HostStrings file", "Host Strings XML definition file", new String[] { "*.xml", "*" }, new String(),
						defLocation), 
				new GadgetText("hsId", 2048, "Host Strings ID", properties.getProperty("hsId")),
				new GadgetText("captureSize", 2048, "Capture buffer size", "Size of capture buffer (events)", properties
						.getProperty("captureSize")),
				new GadgetGroup(), 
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

	public static final String dialogTitle = "Configure Host Strings";
	public static final String dialogMessage = "Configuration settings for Host strings";

	@Override
	public String validate(GadgetData[] data) {
		String hsFile = getValue("hsFile", data);
		File file = new File(hsFile);
		// A null return means the values are accepted; any string returned is shown as the reason
		// they are refused.
		if (!file.exists()) {
			return String.format("Cannot find HostStrings file %s", hsFile);
		}
		return null;
	};
}
