/*
 * Stand-in for CDT's org.eclipse.cdt.core.index.IIndexFileLocation (CDT is not served): where an
 * indexed file is. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.index;

public interface IIndexFileLocation {

	/**
	 * The workspace path of the file, or its absolute path when it is not in the workspace.
	 */
	String getFullPath();
}
