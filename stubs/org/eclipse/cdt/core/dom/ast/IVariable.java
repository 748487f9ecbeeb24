/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IVariable (CDT is not served): a variable
 * binding. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IVariable extends IBinding {

	IType getType();
}
