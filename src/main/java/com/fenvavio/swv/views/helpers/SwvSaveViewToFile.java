package com.fenvavio.swv.views.helpers;

import com.fenvavio.utils.gui.StructuredViewSaver;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Save contents of a TableViewer or TreeViewer to a file
 * @see StructuredViewSaver for more details
 * 
 */
public class SwvSaveViewToFile extends StructuredViewSaver {

	/**
	 * Constructor 
	 * @param viewer the TableViewer to use
	 */
	public SwvSaveViewToFile(TableViewer viewer) {
		// All saving behaviour comes from StructuredViewSaver; this class only fixes the viewer
		// type.
		super(viewer);
	}

	/**
	 * Constructor 
	 * @param viewer the TreeViewer to use
	 */
	public SwvSaveViewToFile(TreeViewer viewer) {
		super(viewer);
	}
}
