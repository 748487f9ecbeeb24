package com.fenvavio.swv.views.exptrace.variables;

import com.fenvavio.swv.views.helpers.AbstractSwvViewParent;
import com.fenvavio.swv.views.helpers.SwvGlobalVariableLookup;
import com.fenvavio.utils.general.Reporter;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.debug.core.model.IExecFileInfo;
import org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugException;

/**
 * SwvVariableFinder is a wrapper for the global variable descriptors of the
 * debug target. These are used to lookup IVariables in the AST of the project.
 *
 */
public class SwvVariableFinder {

	/**
	 * Debug target and project lookups go through this view, so it must have a debug target when
	 * the finder is built.
	 */
	private AbstractSwvViewParent parentView;

	/*
	 * We create both because certain entries may be null. nonNullVariables
	 * will be lazily initialized.
	 */

	// variables may contain null entries
	private SwvSimpleIVariable[] variables;
	// nonNullVariables may not have the same index as variables
	private SwvSimpleIVariable[] nonNullVariables;

	public SwvVariableFinder(AbstractSwvViewParent aParent){
		this.variables = null;
		this.nonNullVariables = null;

		this.parentView = aParent;

		// With no globals, both arrays stay null and getNonNullVariables returns an empty array.
		IGlobalVariableDescriptor[] globals = getGlobals();

		if(globals == null || globals.length == 0){
			return;
		}
		// The length of the variables list corresponds with the globals list;
		// some entries may be null (cannot find the relevant variable in given launch)
		variables = new SwvSimpleIVariable[globals.length];

		// Index i in variables matches index i in the globals; a slot stays null when the name is
		// not found in the AST.
		for(int i = 0; i < globals.length; i++){
			// For each IGlobalVariableDescriptor
			IVariable var = findVariableInAST(globals[i].getName());

			if(var != null){
				// We found the variable in the AST
				variables[i] = new SwvSimpleIVariable(var);
			}
		}
	}

	/**
	 * Returns the IGlobalVariableDescriptors from the target elf
	 * @return
	 */
	private IGlobalVariableDescriptor[] getGlobals(){
		IGlobalVariableDescriptor[] globals = null;
		// Yields null when the target does not adapt to IExecFileInfo or getGlobals throws.
		IExecFileInfo info = (IExecFileInfo) parentView.getDebugTarget().getAdapter(IExecFileInfo.class);
		if (info != null) {
			try {
				globals = info.getGlobals();
			} catch (DebugException e) { Reporter.reportException(this.getClass().getSimpleName(), e); }
		}

		return globals;
	}

	/**
	 * findVariableInAST looks in the AST for a variable matching varName
	 * @param varName
	 */
	private IVariable findVariableInAST(String varName){
		IProject project = parentView.getProject(parentView.getCurrentLaunch());
		SwvGlobalVariableLookup lookup = new SwvGlobalVariableLookup(varName, project);
		return lookup.getVariable();
	}

	public SwvSimpleIVariable[] getVariables(){
		return variables;
	}

	/**
	 * The filtered array is built once and cached, because variables does not change after
	 * construction.
	 */
	public SwvSimpleIVariable[] getNonNullVariables(){
		if(variables == null){
			return new SwvSimpleIVariable[0];
		}
		else if(nonNullVariables == null){
			List<SwvSimpleIVariable> nonNulls = new LinkedList<SwvSimpleIVariable>();

			for(SwvSimpleIVariable sv : variables){
				if(sv != null){
					nonNulls.add(sv);
				}
			}

			nonNullVariables = nonNulls.toArray(new SwvSimpleIVariable[0]);
		}

		return nonNullVariables;
	}
}
