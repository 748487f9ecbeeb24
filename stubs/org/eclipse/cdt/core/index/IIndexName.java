/*
 * Stand-in for CDT's org.eclipse.cdt.core.index.IIndexName (CDT is not served): an occurrence of a
 * binding's name in a file. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.core.runtime.CoreException;

public interface IIndexName {

	IIndexFile getFile() throws CoreException;

	IASTFileLocation getFileLocation();
}
