/*
 * Stand-in for CDT's org.eclipse.cdt.core.index.IIndex (CDT is not served): the index of a C
 * project. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IIndex {

	int FIND_DEFINITIONS = 0x2;

	void acquireReadLock() throws InterruptedException;

	void releaseReadLock();

	/**
	 * The bindings of the given name, of any kind.
	 */
	IIndexBinding[] findBindings(char[] name, IndexFilter filter, IProgressMonitor monitor) throws CoreException;

	/**
	 * The names of the binding of the kinds in flags (FIND_DEFINITIONS).
	 */
	IIndexName[] findNames(IBinding binding, int flags) throws CoreException;
}
