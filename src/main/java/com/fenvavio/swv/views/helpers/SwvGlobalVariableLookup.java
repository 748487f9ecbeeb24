/*
 * Resolves a name to a global variable in a project's C/C++ index. getVariable finds all bindings
 * with that name in the index, including dependencies. It keeps variables whose scope is global or
 * missing and returns one only when exactly one remains. A null project, no match, several matches
 * or an index error all give null, and errors are printed to standard error.
 */
package com.fenvavio.swv.views.helpers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.EScopeKind;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SwvGlobalVariableLookup {
	private String name;
	IProject project;
	
	public SwvGlobalVariableLookup(String name,IProject project) {
		this.name = name;
		this.project = project;
	}

	public IVariable getVariable() {
		
		if(project==null) return null;
		
		ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
        IIndexManager manager = CCorePlugin.getIndexManager();
        List<IVariable> results = new ArrayList<IVariable>(1);
        try {
        	// The read lock is held only while the bindings are scanned and is released in finally
        	// even if the scan fails; a lock never acquired is not released.
        	IIndex index = manager.getIndex(cProject, IIndexManager.ADD_DEPENDENCIES);
            index.acquireReadLock();
            try {
                // The name is matched against every binding kind; the loop below keeps only global
                // variables.
                IIndexBinding[] bindings = index.findBindings(name.toCharArray(), IndexFilter.ALL, new NullProgressMonitor());
                for (int i = 0; i < bindings.length; i++) {
                	if(bindings[i] instanceof IVariable && isGlobal(bindings[i]))
                		results.add((IVariable) bindings[i]);
                }
            }
            catch (DOMException e) {
    			e.printStackTrace();
    		}
            finally {
                if (index != null)
                    index.releaseReadLock();
            }
        }
        catch (CoreException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only an unambiguous match is returned
        if (results.size() == 1)
            return results.get(0);
        // For example, two global variables with the same name in different files give null here.
        return null;
    }

	private boolean isGlobal(IBinding variable) throws DOMException {
		// A binding with no scope is counted as global.
		if(variable.getScope() == null)
			return true;
		
		if(variable.getScope().getKind() == EScopeKind.eGlobal)
			return true;
		
		return false;
	}
}
