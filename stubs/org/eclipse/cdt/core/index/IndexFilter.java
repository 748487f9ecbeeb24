/*
 * Stand-in for CDT's org.eclipse.cdt.core.index.IndexFilter (CDT is not served): which bindings a
 * search returns. Only ALL, the filter the plug-in passes.
 */
package org.eclipse.cdt.core.index;

public class IndexFilter {

	public static final IndexFilter ALL = new IndexFilter();
}
