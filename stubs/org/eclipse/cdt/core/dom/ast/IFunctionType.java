/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IFunctionType (CDT is not served): the type of a
 * function. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IFunctionType extends IType {

	IType getReturnType();

	IType[] getParameterTypes();
}
