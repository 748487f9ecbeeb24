/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.ICProject (CDT is not served): a C project: a
 * workspace project as CDT sees it.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {

	IProject getProject();
}
