/*
 * Stand-in for CDT's org.eclipse.cdt.core.dom.ast.IBasicType (CDT is not served): a built-in type;
 * its toString() is the type as written ("unsigned int").
 */
package org.eclipse.cdt.core.dom.ast;

public interface IBasicType extends IType {
}
