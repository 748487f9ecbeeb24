/*
 * Checkbox menu entry for one trace item in the configure drop-down. When chosen, it asks the
 * drop-down to stop any other checked item, gives up if the user refuses, and then makes its check
 * mark and the drop-down button's image match the item's state.
 */
package com.fenvavio.swv.views.master;

import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class SwvConfigureAction extends Action {

	SwvConfigureActionInfo cfg;
	ImageDescriptor baseImage;
	SwvConfigureDropdownAction parentAction;

	SwvConfigureAction(SwvConfigureDropdownAction parentAction, SwvConfigureActionInfo cfg, int accelerator, ImageDescriptor baseImage) {
		super(cfg.text, Action.AS_CHECK_BOX);
		setText(getAcceleratorText(cfg.text, accelerator));
		this.cfg = cfg;
		this.parentAction = parentAction;
		this.baseImage = baseImage;
	}

	/**
	 * Builds the menu label with a numeric mnemonic, so accelerator 2 with text "Trace" gives "&2.
	 * Trace", and the '&' marks 2 as the keyboard shortcut.
	 */
	String getAcceleratorText(String text, int accelerator) {
		StringBuilder sb = new StringBuilder();
		sb.append('&');
		sb.append(accelerator);
		sb.append('.');
		sb.append(' ');
		sb.append(text);
		return sb.toString();
	}

	public void run() {
		AbstractSwvViewPart part = cfg.getPart();

		if (part != null) {
			SwvConfigureActionInfo current = parentAction.getConfiguredAction();

			boolean terminated = true;

			// Only a different item that is already checked needs stopping; with nothing checked,
			// or this same item checked, terminated stays true.
			if (current != null && !current.equals(cfg)) {
				terminated = parentAction.terminateAction(current);
			}

			if (!terminated) {
				// Keep existing state if they don't really want to terminate
				return;
			}

			// The button shows this entry's icon while its item is checked and goes back to the
			// shared base image otherwise.
			setChecked(cfg.checked);

			if (cfg.checked) {
				parentAction.setImageDescriptor(this.getImageDescriptor());
			} else {
				parentAction.setImageDescriptor(baseImage);
			}
		}
	}

}
