package com.fenvavio.utils.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a title, a message and a text in a scrolling field, with OK and Cancel.
 */
public class DisplayTextDialog extends TitleAreaDialog {

	private static final int MAX_VISIBLE_LINES = 20;

	private final String title;

	private final String message;

	private final String text;

	private final int lines;

	private final boolean editable;

	/**
	 * @param lines
	 *            height of the text field in lines (at most 20 are shown at once)
	 * @param editable
	 *            whether the user may edit the text
	 */
	public DisplayTextDialog(Shell shell, String title, String message, String text, int lines, boolean editable) {
		super(shell);
		this.title = title;
		this.message = message;
		this.text = text;
		this.lines = lines;
		this.editable = editable;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Text field = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (editable ? 0 : SWT.READ_ONLY));
		field.setText(text);
		GridData data = new GridData(GridData.FILL_BOTH);
		// The height is clamped to 1 to 20 lines: 0 or a negative count gives one line, 50 gives
		// 20, and longer text scrolls.
		data.heightHint = convertHeightInCharsToPixels(Math.max(1, Math.min(lines, MAX_VISIBLE_LINES)));
		// The width is fixed at 80 average characters. Wider lines scroll sideways, and the dialog
		// can be resized.
		data.widthHint = convertWidthInCharsToPixels(80);
		field.setLayoutData(data);
		setTitle(title);
		setMessage(message);
		// The title appears both in the title area and in the window bar.
		getShell().setText(title);
		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
