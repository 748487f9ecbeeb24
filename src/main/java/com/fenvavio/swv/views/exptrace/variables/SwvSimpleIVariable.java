package com.fenvavio.swv.views.exptrace.variables;

import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IArrayType;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IEnumeration;
import org.eclipse.cdt.core.dom.ast.IField;
import org.eclipse.cdt.core.dom.ast.IFunctionType;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.IValue;
import org.eclipse.cdt.core.dom.ast.IVariable;

/**
 * SwvSimpleVariable is a simple wrapper around IVariable that
 * allows recursive access to children.
 *
 */
public class SwvSimpleIVariable {

	// Simple IVariable serves as reference to source IVariable
	protected IVariable ivar;
	// This is a lazily tallied string representation of the IVariable's type
	protected String typeString;
	// is the parent variable, or null for a top-level variable
	protected SwvSimpleIVariable parent;

	/**
	 * Create a SwvSimpleIvariable with the given IVariable
	 * @param variable
	 */
	public SwvSimpleIVariable(IVariable variable){
		// Rejects null at once, since getName and getType call through ivar without a check.
		if(variable == null){
			throw new NullPointerException();
		}

		ivar = variable;
		typeString = null;
		parent = null;
	}

	public SwvSimpleIVariable(IVariable variable, SwvSimpleIVariable parent){
		if(variable == null){
			throw new NullPointerException();
		}

		ivar = variable;
		typeString = null;
		this.parent = parent;
	}

	/**
	 * Returns whether the underlying IVariable's type has getChildren
	 * @return
	 */
	public boolean hasChildren(){

		IType type;
		try {
			type = this.getType();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return checkForChildren(type);
	}

	/**
	 * Check if the given IType has children
	 * @param type
	 * @return
	 */
	protected boolean checkForChildren(IType type){
		// Qualifiers, typedefs and pointers are unwrapped down to the type they wrap; only arrays
		// and composites have children.
		if ( type instanceof IQualifierType) {
			return this.checkForChildren(((IQualifierType) type).getType());
		} else if ( type instanceof ITypedef) {
			return this.checkForChildren(((ITypedef)type).getType());
		}
		else if ( type instanceof IPointerType ) {
			return this.checkForChildren(((IPointerType)type).getType());
		}
		else if ( type instanceof IArrayType ) {
			return true;
		}
		else if ( type instanceof ICompositeType ) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns a string representation of this element's type
	 * @return
	 */
	public String getTypeString(){

		try {
			// The type string is cached after the first success; when getType throws, it stays
			// null and is built again on the next call.
			if(typeString == null){
				typeString = this.makeTypeString(getType());
			}
		} catch (DOMException e) {
			// the ivar has an invalid type
			e.printStackTrace();
		}

		return typeString;
	}

	protected String makeTypeString(IType type) throws DOMException {
		if(type == null){
			return "(??)";
		}
		else if(type instanceof IBasicType){
			return type.toString();
		}
		else if(type instanceof IQualifierType){
			StringBuffer sb = new StringBuffer();
			if ( ((IQualifierType)type).isVolatile()) {
				sb.append("volatile ");
			}
			if ( ((IQualifierType)type).isConst()) {
				sb.append("const ");
			}
			sb.append(makeTypeString(((IQualifierType)type).getType()));
			return sb.toString();
		}
		else if(type instanceof ITypedef){
			return ((ITypedef)type).getName();
		}
		else if(type instanceof IArrayType){
			StringBuffer sb = new StringBuffer();
			sb.append(makeTypeString(((IArrayType)type).getType()));
			sb.append("[]");
			return sb.toString();
		}
		else if (type instanceof ICompositeType) {
			if (((ICompositeType)type).isAnonymous()) {
				// Anonymous composites are named by their key: 1 gives struct and 2 gives union.
				if ( ((ICompositeType)type).getKey() == 1)
					return "struct";
				if ( ((ICompositeType)type).getKey() == 2)
					return "union";
				return "unknown composite type";
			}
			return ((ICompositeType)type).getName();
		}
		else if(type instanceof IPointerType){
			StringBuffer sb = new StringBuffer();
			if ( ((IPointerType)type).isVolatile()) {
				sb.append("volatile ");
			}
			if ( ((IPointerType)type).isConst()) {
				sb.append("const ");
			}
			// The pointer part is written before the pointed-to type, so int * shows as " * int".
			sb.append(" * ");

			sb.append(makeTypeString(((IPointerType)type).getType()));
			return sb.toString();
		}
		else if(type instanceof IFunctionType){
			StringBuffer sb = new StringBuffer();
			sb.append(makeTypeString(((IFunctionType)type).getReturnType()));
			IType[] params = ((IFunctionType)type).getParameterTypes();
			sb.append('(');
			for(int i = 0; i < params.length; i++){
				sb.append(makeTypeString(params[i]));
				if (i < params.length-1)
					sb.append(", ");
			}
			sb.append(')');
			return sb.toString();
		}
		else if (type instanceof IEnumeration) {
			return ((IEnumeration)type).getName();
		}

		return type.toString();
	}

	/**
	 * Returns the members of this object's IType
	 * @return
	 */
	public SwvSimpleIVariable[] getChildren(){
		try {
			return getChildrenRecursive(this.getType());
		} catch (DOMException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Recursive component of getChildren()
	 * @param type
	 * @return
	 * @throws DOMException
	 */
	protected SwvSimpleIVariable[] getChildrenRecursive(IType type) throws DOMException{
		if ( type instanceof IQualifierType) {
			return this.getChildrenRecursive(((IQualifierType) type).getType());
		} else if ( type instanceof ITypedef) {
			return this.getChildrenRecursive(((ITypedef)type).getType());
		}
		else if ( type instanceof IArrayType ) {
			// An array has children only when its size is known and positive; sizes above
			// Integer.MAX_VALUE are clamped to it.
			SwvSimpleIVariable[] children;

			IValue ivSize = ((IArrayType)type).getSize();
			if(ivSize != null){
				Long size = ivSize.numericalValue();

				if(size != null && size > 0){
					int iSize;
					if(size > Integer.MAX_VALUE){
						iSize = Integer.MAX_VALUE;
					}
					else{
						iSize = size.intValue();
					}

					// Create the array of array elements
					children = new SwvSimpleIVariableArrayElement[iSize];

					for(int i = 0; i < iSize; i++){
						// Each element is given the array's own type and looks up the element type
						// from it itself.
						children[i] = new SwvSimpleIVariableArrayElement(this, i, this.getType());
					}
				}
				else{
					return null;
				}
			}
			else{
				return null;
			}

			return children;
		}
		else if ( type instanceof ICompositeType ) {

			IField[] fields = ((ICompositeType)type).getFields();
			SwvSimpleIVariable[] children = new SwvSimpleIVariable[fields.length];

			for(int i = 0; i < fields.length; i++){
				// Fields become children with this variable as their parent, which builds the
				// dotted qualified name.
				children[i] = new SwvSimpleIVariable(fields[i], this);
			}
			return children;
		} else if ( type instanceof IPointerType ) {
			// children of the pointed-to type
			return this.getChildrenRecursive(((IPointerType)type).getType());
		}
		else
			return null;
	}

	/**
	 * Returns the parent
	 * @return
	 */
	public SwvSimpleIVariable getParent(){
		return parent;
	}

	public String getName(){
		return ivar.getName();
	}

	/**
	 * Returns the fully qualified name of this variable
	 * @return
	 */
	public String getQualifiedName(){
		if(parent == null){
			return this.getName();
		}
		else{
			return parent.getQualifiedName() + "." + this.getName();
		}
	}

	protected IVariable getIVariable(){
		return ivar;
	}

	/**
	 * Returns the IType of this object.
	 * @return
	 * @throws DOMException
	 */
	protected IType getType() throws DOMException{
		return ivar.getType();
	}
}
