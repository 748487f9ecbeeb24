/*
 * Structured content provider with no behaviour: getElements returns null for any input, and input
 * changes and dispose are ignored.
 */
package com.fenvavio.swv.views.master;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SwvTabViewContentProvider implements IStructuredContentProvider {

	@Override
	public void dispose() {

	}

	@Override
	public Object[] getElements(Object inputElement) {

		return null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
