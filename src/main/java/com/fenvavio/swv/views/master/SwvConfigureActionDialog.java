/*
 * Builds a dialog that shows every trace item as a radio button, each with its own icon and a
 * "Configure" tooltip, inside one "Trace type" group.
 */
package com.fenvavio.swv.views.master;

import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetRadioButton;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

public class SwvConfigureActionDialog extends GadgetDialog {
	private static final String TITLE = "Configure Red Trace";
	private static final String MESSAGE = "Select the type of trace required";

	public SwvConfigureActionDialog(Shell parentShell, ArrayList<SwvConfigureActionInfo> actions) {
		super(parentShell, TITLE, MESSAGE);
		setData(getDialogData(actions));
	}

	private GadgetData[] getDialogData(ArrayList<SwvConfigureActionInfo> actions) {
		GadgetData[] data;

		// Two extra slots open and close the group: with 3 actions the array holds 5 entries, the
		// group at 0, buttons at 1 to 3 and the closing group at 4.
		data = new GadgetData[actions.size() + 2];
		data[0] = new GadgetGroup("Trace type");

		for (int i = 0; i < actions.size(); i++) {
			SwvConfigureActionInfo info = actions.get(i);
			data[i+1] = new GadgetRadioButton(info.text, 0, info.text, "Configure " + info.text, null, info.image);
		}
		data[actions.size() + 1] = new GadgetGroup();

		return data;
	}
}
