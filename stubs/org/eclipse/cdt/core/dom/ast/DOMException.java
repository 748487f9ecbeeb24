/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.DOMException (CDT is not served): a failure to
 * resolve a binding or type, with the problem binding.
 */
package org.eclipse.cdt.core.dom.ast;

public class DOMException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IProblemBinding problem;

	public DOMException(IProblemBinding problem) {
		this.problem = problem;
	}

	public IProblemBinding getProblem() {
		return problem;
	}
}
