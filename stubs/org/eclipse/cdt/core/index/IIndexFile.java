/*
 * Stand-in for CDT's org.eclipse.cdt.core.index.IIndexFile (CDT is not served): a file in the
 * index. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.index;

import org.eclipse.core.runtime.CoreException;

public interface IIndexFile {

	IIndexFileLocation getLocation() throws CoreException;
}
