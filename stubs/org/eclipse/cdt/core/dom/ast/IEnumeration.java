/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IEnumeration (CDT is not served): an enum type;
 * its name is the tag.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IEnumeration extends IBinding, IType {
}
