package com.fenvavio.utils.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog built from a flat array of gadgets, shown in array order; a titled {@link GadgetGroup}
 * opens a group box and {@code new GadgetGroup()} closes it. The gadgets keep their values, so they can be
 * read after the dialog closed. On OK the validators run, and a refusal keeps the dialog open with
 * the refusal as error message.
 */
public class GadgetDialog extends TitleAreaDialog {

	private static final int COLUMNS = 3;

	protected GadgetData[] dialogData = new GadgetData[0];

	protected String dialogTitle;

	protected String dialogMessage;

	private final List<IGadgetValidator> validators = new ArrayList<>();

	public GadgetDialog(Shell parentShell) {
		super(parentShell);
	}

	public GadgetDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		dialogTitle = title;
		dialogMessage = message;
	}

	public void setData(GadgetData[] data) {
		// A null array becomes an empty one, so the loops below never meet a null array.
		dialogData = data == null ? new GadgetData[0] : data;
		for (GadgetData gadget : dialogData) {
			if (gadget != null) {
				// Each gadget learns its dialog here, which getHost then returns.
				gadget.setHost(this);
			}
		}
	}

	public GadgetData[] getData() {
		return dialogData;
	}

	/**
	 * @return the gadgets' values, at the gadgets' indices (null for groups and null gadgets)
	 */
	public String[] getValues() {
		String[] values = new String[dialogData.length];
		for (int i = 0; i < dialogData.length; i++) {
			values[i] = dialogData[i] == null ? null : dialogData[i].getValue();
		}
		return values;
	}

	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	public void setDialogMessage(String message) {
		dialogMessage = message;
	}

	public void addValidator(IGadgetValidator validator) {
		validators.add(validator);
	}

	/**
	 * Restores the gadgets' values saved by {@link #storeSettings}, keyed by the gadget's name, or
	 * its label when it has none.
	 */
	public void loadSettings(IDialogSettings section, GadgetData[] data) {
		if (section == null || data == null) {
			return;
		}
		for (GadgetData gadget : data) {
			String key = settingsKey(gadget);
			// Only keys present in the section are restored; gadgets without one keep their
			// current values.
			if (key != null && section.get(key) != null) {
				gadget.loadSetting(section.get(key));
			}
		}
	}

	public void storeSettings(IDialogSettings section, GadgetData[] data) {
		for (GadgetData gadget : data) {
			String key = settingsKey(gadget);
			// Null values are not stored, so a later load leaves those gadgets as they are.
			if (key != null && gadget.getValue() != null) {
				section.put(key, gadget.getValue());
			}
		}
	}

	private static String settingsKey(GadgetData gadget) {
		if (gadget == null || gadget instanceof GadgetGroup) {
			return null;
		}
		// An unnamed gadget falls back to its label, so two unnamed gadgets with the same label
		// share one setting.
		return gadget.getName() != null ? gadget.getName() : gadget.labelText;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite body = new Composite(area, SWT.NONE);
		body.setLayout(new GridLayout(COLUMNS, false));
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite current = body;
		for (GadgetData gadget : dialogData) {
			if (gadget != null) {
				// Each gadget returns the parent for the gadgets after it, which is how a group
				// box takes its members.
				current = gadget.create(current, COLUMNS);
			}
		}
		return body;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		if (dialogTitle != null) {
			setTitle(dialogTitle);
			getShell().setText(dialogTitle);
		}
		setMessage(dialogMessage);
		for (GadgetData gadget : dialogData) {
			if (gadget != null) {
				// hostCreated runs after super.createContents, once the button bar exists as well.
				gadget.hostCreated(this);
			}
		}
		return contents;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Takes the values from the widgets, runs the gadgets' OK hooks and the validators, and closes
	 * the dialog unless a validator refuses.
	 */
	@Override
	protected void okPressed() {
		for (GadgetData gadget : dialogData) {
			if (gadget != null) {
				// All values are synced before any OK hook runs, so every hook sees every gadget's
				// final value.
				gadget.sync();
			}
		}
		for (GadgetData gadget : dialogData) {
			if (gadget != null) {
				gadget.okPressed();
			}
		}
		for (IGadgetValidator validator : validators) {
			String error = validator.validate(dialogData);
			// The first refusal ends the checks. The values stay synced, so a second OK starts
			// from what is shown.
			if (error != null) {
				setErrorMessage(error);
				return;
			}
		}
		super.okPressed();
	}
}
