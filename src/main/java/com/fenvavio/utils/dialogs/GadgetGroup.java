/*
 * Marks group boundaries in a gadget dialog's flat list. An opener creates a full-width Group and
 * returns it as the parent for the gadgets that follow, and a closer steps back out to the Group's
 * parent.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * {@code new GadgetGroup(title)} opens a titled group box that holds the gadgets after it;
 * {@code new GadgetGroup()} closes it.
 */
public class GadgetGroup extends GadgetData {

	private final boolean opens;

	public GadgetGroup(String title) {
		super(null, SWT.NONE, title, null, null);
		opens = true;
	}

	public GadgetGroup() {
		super(null, SWT.NONE, null, null, null);
		opens = false;
	}

	/**
	 * Enables or disables every control inside the group.
	 */
	public void setEnabled(boolean enabled) {
		// A closer never gets a widget, so on a closer, and before creation or after disposal,
		// this does nothing.
		if (isAlive()) {
			for (Control child : ((Composite) widget).getChildren()) {
				setEnabled(child, enabled);
			}
		}
	}

	private static void setEnabled(Control control, boolean enabled) {
		control.setEnabled(enabled);
		// Recurses so that controls inside nested composites, such as an inner group, change too.
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				setEnabled(child, enabled);
			}
		}
	}

	@Override
	protected Composite create(Composite parent, int columns) {
		if (!opens) {
			// A closer outside any group leaves the parent unchanged; with nested groups, each
			// closer leaves one level.
			return parent instanceof Group ? parent.getParent() : parent;
		}
		Group group = new Group(parent, SWT.NONE);
		group.setText(labelText);
		group.setLayout(new GridLayout(columns, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, columns, 1));
		widget = group;
		return group;
	}
}
