/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IASTFileLocation (CDT is not served): where a
 * name lies in its file. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IASTFileLocation {

	/**
	 * The 0-based character offset in the file.
	 */
	int getNodeOffset();
}
