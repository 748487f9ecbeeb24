package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A label, a text field holding a file path and a button that picks the file with a file dialog.
 */
public class GadgetBrowse extends GadgetText {

	private final String[] filterExtensions;

	private final String filterPath;

	/**
	 * @param filterPath
	 *            folder the file dialog starts in when the field is empty; empty for none
	 */
	public GadgetBrowse(String gadgetID, String labelText, String tip, String[] filterExtensions, String filterPath,
			String value) {
		super(gadgetID, SWT.BORDER, labelText, tip, value);
		this.filterExtensions = filterExtensions;
		this.filterPath = filterPath;
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		// The text gadget spans one column fewer, so the Browse button fits in the last grid
		// column.
		super.create(parent, columns - 1);
		Button browse = new Button(parent, SWT.PUSH);
		browse.setText("Browse..."); //$NON-NLS-1$
		browse.addListener(SWT.Selection, event -> {
			FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(filterExtensions);
			String current = ((Text) widget).getText();
			// Seeding the dialog with the current path opens it at the file already chosen.
			dialog.setFileName(current);
			// The start folder applies only while the field is empty; otherwise the current path
			// decides where the dialog opens.
			if (current.isEmpty() && filterPath != null && !filterPath.isEmpty()) {
				dialog.setFilterPath(filterPath);
			}
			String file = dialog.open();
			// A cancelled dialog returns null and leaves the field as it was.
			if (file != null) {
				((Text) widget).setText(file);
			}
		});
		return parent;
	}
}
