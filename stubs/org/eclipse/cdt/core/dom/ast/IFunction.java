/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IFunction (CDT is not served): a function
 * binding.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IFunction extends IBinding {
}
