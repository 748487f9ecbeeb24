/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.ICompositeType (CDT is not served): a struct or
 * union with its fields. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface ICompositeType extends IBinding, IType {

	/**
	 * 1 for a struct, 2 for a union.
	 */
	int getKey();

	boolean isAnonymous();

	IField[] getFields();
}
