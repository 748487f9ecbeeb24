/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IBinding (CDT is not served): a named thing of
 * the program in the index. Only the members the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IBinding {

	String getName();

	/**
	 * The scope the binding is declared in, or null when not known.
	 */
	IScope getScope() throws DOMException;
}
