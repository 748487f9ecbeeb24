/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.CoreModel (CDT is not served): the C model's entry
 * point. Every open workspace project counts as a C project.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class CoreModel {

	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICModel getCModel() {
		return name -> {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			return project.isOpen() ? () -> project : null;
		};
	}
}
