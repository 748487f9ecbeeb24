package com.fenvavio.utils.dialogs;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A radio button with an image; radio buttons of one group exclude each other. The value is "true"
 * or "false".
 */
public class GadgetRadioButton extends GadgetCheckbox {

	private final ImageDescriptor image;

	public GadgetRadioButton(String gadgetID, int style, String labelText, String tip, String value,
			ImageDescriptor image) {
		// SWT.RADIO is added to any given style, so the checkbox code creates a radio button.
		super(gadgetID, SWT.RADIO | style, labelText, tip, value);
		this.image = image;
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		super.create(parent, columns);
		if (image != null) {
			Image created = image.createImage();
			((Button) widget).setImage(created);
			// Each create makes a new image owned by this button, and it is freed when the button
			// is disposed.
			widget.addDisposeListener(event -> created.dispose());
		}
		return parent;
	}
}
