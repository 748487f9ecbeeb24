package com.fenvavio.swv.editors.hoststrings;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Gives the host string elements of a SwvHostStringsDocument, in document order.
 */
public class SwvHostStringsEditorContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a SwvHostStringsDocument; any other input throws ClassCastException.
		return ((SwvHostStringsDocument) inputElement).getHostStrings().toArray();
	}
}
