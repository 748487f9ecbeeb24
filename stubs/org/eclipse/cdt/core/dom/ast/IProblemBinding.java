/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IProblemBinding (CDT is not served): a binding
 * that could not be resolved, carried by a DOMException.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IProblemBinding extends IBinding, IType {
}
