/*
 * Dialog that collects a name for a new host string and builds its value from that name plus an
 * optional width placeholder picked in a combo. Each name edit is checked against word characters
 * and against the names already in the editor's table, and OK is enabled only when the check
 * passes. Each name edit or width choice also regenerates the value field. On OK the name and
 * value text are copied into fields that the caller reads through the getters after open returns.
 */
package com.fenvavio.swv.editors.hoststrings;

import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class SwvHostStringsAddDialog extends GadgetDialog {
	// TODO Internationalisation.
	private static String parameterComboItems[] = {
		"<none>", "8 bits", "16 bits", "24 bits"
	};
	
	/* Parameter format appended to the value, indexed by the combo selection */
	private static String parameterComboItemFormat[] = {
		null, "0x%[b]02x", "0x%[h]04x", "0x%[w]06x"
	};
	
	/**
	 * valueResult is set only in okPressed, so it stays null after a cancel; nameResult is also
	 * refreshed on every name edit.
	 */
	private String nameResult = null;
	private String valueResult = null;
	
	private Text nameText;
	private Combo parameterCombo;
	private Text valueText;

	/**
	 * The editor's table supplies the parent shell and the existing names for the duplicate check.
	 */
	private Table table;
	
	private static String message = Messages.getString("SwvHostStringsAddDialog.0");
	private static String title = Messages.getString("SwvHostStringsAddDialog.1");

	// TODO Implement parameter strings
	public SwvHostStringsAddDialog(Table table) {
		super(table.getShell(), title, message);
		this.table = table;
		// getDialogData returns an empty gadget array whatever its arguments, so every visible
		// control comes from createDialogArea.
		setData(getDialogData(null, 0));
	}

	private GadgetData[] getDialogData(String filter, int selectedSection) {
		return new GadgetData[0];
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		
		ModifyListener nameTextModifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doNameValidate();
				doUpdateValue();
			}
		};
		
		ModifyListener parameterComboModifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doUpdateValue();
			}
		};

		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(Messages.getString("SwvHostStringsAddDialog.2"));
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		nameText.addModifyListener(nameTextModifyListener);
		
		Label parameterLabel = new Label(composite, SWT.NONE);
		parameterLabel.setText(Messages.getString("SwvHostStringsAddDialog.3"));
		parameterLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		parameterCombo = new Combo(composite, SWT.READ_ONLY);
		parameterCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		parameterCombo.setItems(parameterComboItems);
		// Index 3 preselects the 24-bit format. The listener is attached after this select, so the
		// value field stays empty until the name is edited or another width is picked.
		parameterCombo.select(3);
		parameterCombo.addModifyListener(parameterComboModifyListener);
		
		Label valueLabel = new Label(composite, SWT.NONE);
		valueLabel.setText(Messages.getString("SwvHostStringsAddDialog.6"));
		valueLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// The generated value can be edited by hand, but the next name edit or width change
		// overwrites it; okPressed takes whatever text is here.
		valueText = new Text(composite, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));		
		return composite;
	}
	
	/**
	 * An empty name disables OK without an error message. A name with any non-word character, or
	 * one equal to an existing row, disables OK and shows a message. For example, "my name" fails
	 * on the space, and "count_1" passes unless a row is named exactly that, since the comparison
	 * is case-sensitive.
	 */
	private void doNameValidate() {
		String newName = nameText.getText();
		if (newName.isEmpty()) {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return;
		} 
		if (!newName.matches("\\w+")) {
			setErrorMessage(Messages.getString("SwvHostStringsAddDialog.4"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return;
		}
		// Table items report their first-column text, which the label provider fills with the name
		// attribute.
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().contentEquals(newName)) {
				setErrorMessage(Messages.getString("SwvHostStringsAddDialog.5"));
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				return;
			}
		}
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}
	
	private void doUpdateValue() {
		nameResult = nameText.getText();
		String formatString = parameterComboItemFormat[parameterCombo.getSelectionIndex()];
		String value = nameText.getText();
		if (formatString != null) {
			value += " " + formatString;
		}
		valueText.setText(value);
	}
	
	@Override
	protected void okPressed() {
		nameResult = nameText.getText();
		valueResult = valueText.getText();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// This runs after the superclass creates the buttons, because getButton finds OK only once
		// it exists; OK starts disabled until a valid name is typed.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	public String getHostStringName() {
		return nameResult;
	}
	
	public String getHostStringValue() {
		return valueResult;
	}
}
