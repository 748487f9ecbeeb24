/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IArrayType (CDT is not served): an array:
 * element type and size. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IArrayType extends IType {

	IType getType();

	/**
	 * The number of elements, or null when not known.
	 */
	IValue getSize();
}
