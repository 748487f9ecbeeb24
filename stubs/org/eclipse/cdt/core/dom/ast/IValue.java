/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IValue (CDT is not served): a compile-time
 * value. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IValue {

	/**
	 * The value as a number, or null when it is not numerical.
	 */
	Long numericalValue();
}
