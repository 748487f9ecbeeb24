/*
 * Holds the menu state for one view item: its name as label and tooltip, an icon looked up from
 * the item's image name, the part it belongs to, and whether it is the active trace.
 */
package com.fenvavio.swv.views.master;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.helpers.AbstractSwvViewPart;
import com.fenvavio.swv.views.helpers.SwvViewPartItem;

import org.eclipse.jface.resource.ImageDescriptor;

public class SwvConfigureActionInfo {
	private SwvViewPartItem item;
	String text;
	String tip;
	ImageDescriptor image;
	boolean checked;
	AbstractSwvViewPart part;

	SwvConfigureActionInfo(SwvViewPartItem item) {
		this.item = item;
		this.text = item.getName();
		this.tip = text;
		image = Activator.getDefault().getImageDescriptor(item.getImageName());
		// Starts unchecked; the drop-down treats the first checked entry as the configured one.
		checked = false;
		part = item.getPart();
	}

	public SwvViewPartItem getItem() {
		return item;
	}

	public AbstractSwvViewPart getPart() {
		return part;
	}

}
