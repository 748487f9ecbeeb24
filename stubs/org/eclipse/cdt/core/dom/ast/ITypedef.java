/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.ITypedef (CDT is not served): a typedef: its
 * name and the type it names. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface ITypedef extends IBinding, IType {

	IType getType();
}
