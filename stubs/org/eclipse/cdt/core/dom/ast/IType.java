/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IType (CDT is not served): a C type; its kinds
 * are the sub-interfaces.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IType {
}
