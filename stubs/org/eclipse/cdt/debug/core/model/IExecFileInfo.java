/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.IExecFileInfo (CDT is not served): what a
 * debug target knows of its executable. Only the member the plug-in calls.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.debug.core.DebugException;

public interface IExecFileInfo {

	/**
	 * The global variables of the executable.
	 */
	IGlobalVariableDescriptor[] getGlobals() throws DebugException;
}
