/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.ICThread (CDT is not served): a thread of a
 * C/C++ debug target. Only what the plug-in uses: it is an IThread.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.debug.core.model.IThread;

public interface ICThread extends IThread {
}
