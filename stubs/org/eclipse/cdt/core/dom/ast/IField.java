/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IField (CDT is not served): a field of a struct
 * or union.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IField extends IVariable {
}
