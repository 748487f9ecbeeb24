/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor (CDT is not
 * served): a global variable of the executable. Only the members the plug-in calls.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.IPath;

public interface IGlobalVariableDescriptor {

	String getName();

	/**
	 * The source file that defines the variable, or null if not known.
	 */
	IPath getPath();
}
