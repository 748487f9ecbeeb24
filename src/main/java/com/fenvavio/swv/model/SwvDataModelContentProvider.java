/*
 * Adapts an SwvDataModel tree to a JFace tree viewer. inputChanged keeps the new input as the root
 * only when it is a model, and getElements returns that root's getData() as the top-level rows.
 * Child, parent and hasChildren queries delegate to each model node, and anything that is not a
 * model yields an empty array, null or false.
 */
package com.fenvavio.swv.model;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IViewSite;

/**
 * This defines the content provider for the SWV tree view.
 * 
 */
public class SwvDataModelContentProvider implements IStructuredContentProvider, ITreeContentProvider {

	private SwvDataModel header = null;
	private IViewSite viewSite = null;

	public SwvDataModelContentProvider(IViewSite viewSite) {
		super();
		this.viewSite = viewSite;
	}

	public void dispose() {
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof SwvDataModel) {
			return ((SwvDataModel) parentElement).getChildren();
		} else {
			return new Object[0];
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The result is empty when the viewer's input is null, or until inputChanged has stored a
		// model root.
		if ((inputElement == null) || (header == null)) {
			return new Object[0];
		}
		return header.getData();
	}

	public Object getParent(Object element) {
		if (element instanceof SwvDataModel) {
			return ((SwvDataModel) element).getParent();
		} else {
			return null;
		}
	}

	public IViewSite getViewSite() {
		return viewSite;
	}

	public boolean hasChildren(Object parentElement) {
		if (parentElement instanceof SwvDataModel) {
			return ((SwvDataModel) parentElement).hasChildren();
		} else {
			return false;
		}
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof SwvDataModel) {
			header = (SwvDataModel) newInput;
		} else {
			header = null;
		}
	}

}
