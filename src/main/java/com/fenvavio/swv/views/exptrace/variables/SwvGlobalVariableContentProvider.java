/*
 * Feeds a JFace tree viewer from SwvSimpleIVariable wrappers, handing children, parent and
 * hasChildren to each wrapper; it keeps no state, and elements of any other type yield null or
 * false.
 */
package com.fenvavio.swv.views.exptrace.variables;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SwvGlobalVariableContentProvider implements ITreeContentProvider {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		Object[] children = null;
		// Children come from the element's resolved type: a struct gives its fields, a sized array
		// gives one element per index, and other elements get null.
		if (parentElement instanceof SwvSimpleIVariable)
			children = ((SwvSimpleIVariable)parentElement).getChildren();
		return children;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		Object parent = null;
		// Top-level wrappers have no parent, so they report null and sit at the root.
		if (element instanceof SwvSimpleIVariable)
			parent = ((SwvSimpleIVariable)element).getParent();
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
	    boolean hasChildren = false;
		if (element instanceof SwvSimpleIVariable)
			hasChildren =  ((SwvSimpleIVariable)element).hasChildren();
		return hasChildren;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		Object[] elements = null;
		// Only a SwvSimpleIVariable[] input is accepted, and it is returned as the roots; any
		// other input gives null.
		if (inputElement instanceof SwvSimpleIVariable[])
			elements = (SwvSimpleIVariable[]) inputElement;
		
		return elements;
	}
}
