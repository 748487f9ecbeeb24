/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IPointerType (CDT is not served): a pointer,
 * itself possibly const/volatile, to its target type. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IPointerType extends IType {

	boolean isConst();

	boolean isVolatile();

	IType getType();
}
