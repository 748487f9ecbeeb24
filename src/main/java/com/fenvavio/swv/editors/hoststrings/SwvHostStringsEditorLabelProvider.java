/*
 * Supplies cell text and icons for host-string nodes: column 0 shows the name attribute with an
 * icon, and column 1 shows the element's text. Icons come from the plugin's image registry, and
 * the warning icon marks an empty name or a '%' that is not part of a packing placeholder.
 */
package com.fenvavio.swv.editors.hoststrings;

import com.fenvavio.swv.Activator;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Node;

public class SwvHostStringsEditorLabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// For example, "temp 0x%[h]04x" matches the placeholder test and gets the normal icon.
		// "50%" has a lone '%' and gets the warning icon. "50%%" gets the normal icon. The
		// placeholder test needs at least one character after the closing bracket, so "x %[w]"
		// falls through to the warning.
		if (columnIndex == 0) {
			ImageRegistry imageRegistry = Activator.getDefault().getImageRegistry();
			String name = ((Node) element).getAttributes().getNamedItem(SwvHostStringsDocument.NAME_ATTRIBUTE).getNodeValue();
			String value = ((Node) element).getTextContent();
			if (name.isEmpty()) {
				return imageRegistry.get("hoststrings.warning");
			} else if (value.matches(".*%\\[[bhw](\\+1)?\\].+")) {
				return imageRegistry.get("hoststrings");
			} else if (!value.matches(".*%%.*") && value.matches(".*%.*")) {
				/* A lone '%' without a packing specifier */
				return imageRegistry.get("hoststrings.warning");
			}
			return imageRegistry.get("hoststrings");
		}
		return null;
	}
	
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0) {
			return ((Node) element).getAttributes().getNamedItem(SwvHostStringsDocument.NAME_ATTRIBUTE).getNodeValue();
		} else if (columnIndex == 1) {
			return ((Node) element).getTextContent();
		}
		return null;
	}

	/**
	 * The provider never fires label changes, so listeners are not kept.
	 */
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

}
