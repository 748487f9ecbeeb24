/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.EScopeKind (CDT is not served): the kind of a
 * scope. Only the kind the plug-in tests for.
 */
package org.eclipse.cdt.core.dom.ast;

public enum EScopeKind {
	/** The translation unit: what C names at file level are declared in. */
	eGlobal
}
