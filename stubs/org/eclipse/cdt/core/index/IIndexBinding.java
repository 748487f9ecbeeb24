/*
 * Stand-in for CDT's org.eclipse.cdt.core.index.IIndexBinding (CDT is not served): a binding found
 * in the index.
 */
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;

public interface IIndexBinding extends IBinding {
}
