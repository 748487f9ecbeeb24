/*
 * Pairs a display name with a CDT AST IVariable; both are set once in the constructor and only
 * read back through getters.
 */
package com.fenvavio.swv.views.exptrace.variables;

import org.eclipse.cdt.core.dom.ast.IVariable;

public class SwvGlobalVariable {
	
	private String name;
	private IVariable variable;
	
	public SwvGlobalVariable(String aName, IVariable aVariable){
		this.name = aName;
		this.variable = aVariable;
	}
	
	public String getName(){
		return this.name;
	}
	
	public IVariable getVariable(){
		return this.variable;
	}
}
