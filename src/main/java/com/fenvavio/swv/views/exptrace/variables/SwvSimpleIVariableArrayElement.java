/*
 * Represents one indexed element of an array variable: it shares the parent's IVariable but
 * reports its own name and element type. The constructor works out that type once from the
 * parent's type; on failure it stores the problem, and getType rethrows it on every call, so the
 * inherited type, children and hasChildren methods take their error paths.
 */
package com.fenvavio.swv.views.exptrace.variables;

import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IArrayType;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;

/**
 * SwvSimpleVariableArrayElement represents an element in an array (e.g. myArr[1]).
 *
 */
public class SwvSimpleIVariableArrayElement extends SwvSimpleIVariable{

	// Index of this element in the parent array
	private long index;
	private IType type;
	private IProblemBinding problem;

	public SwvSimpleIVariableArrayElement(SwvSimpleIVariable parent, long index, IType parentType) {
		super(parent.getIVariable(), parent);

		this.index = index;

		try {
			// A parent type of int[4] gives int here; a parent type that is not an array gives
			// null with no problem stored.
			this.type = getArrayType(parentType);
		} catch (DOMException e) {
			this.type = null;
			this.problem = e.getProblem();
		}
	}

	@Override
	public String getName(){
		StringBuffer name = new StringBuffer();
		name.append(parent.getName());
		name.append('[');
		// Index 2 of arr gives arr[2]; nested elements chain, as in arr[1][0].
		name.append(index);
		name.append(']');

		return name.toString();
	}

	@Override
	public String getQualifiedName(){
		StringBuffer name = new StringBuffer();
		name.append(parent.getQualifiedName());
		name.append('[');
		name.append(index);
		name.append(']');

		return name.toString();
	}

	protected IType getArrayType(IType type) throws DOMException{
		if ( type instanceof IQualifierType)
			return this.getArrayType(((IQualifierType) type).getType());
		else if ( type instanceof ITypedef)
			return this.getArrayType(((ITypedef)type).getType());
		else if ( type instanceof IArrayType )
			return ((IArrayType)type).getType();
		else
			return null;
	}

	@Override
	protected IType getType() throws DOMException{
		if(type == null){
			throw new DOMException(problem);
		}
		else{
			return type;
		}
	}
}
