/*
 * Stand-in for CDT's org.eclipse.cdt.core.CCorePlugin (CDT is not served): only the member the
 * plug-in calls, the index manager (CIndex, answered by gdb on the program's ELF).
 */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.internal.core.index.CIndex;

public class CCorePlugin {

	public static IIndexManager getIndexManager() {
		return CIndex.MANAGER;
	}
}
