/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IScope (CDT is not served): the scope of a
 * binding, as IBinding.getScope() gives it. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IScope {

	EScopeKind getKind();
}
