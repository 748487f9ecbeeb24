/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IQualifierType (CDT is not served): a const
 * and/or volatile qualified type. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IQualifierType extends IType {

	boolean isConst();

	boolean isVolatile();

	IType getType();
}
