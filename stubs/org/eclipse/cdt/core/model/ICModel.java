/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.ICModel (CDT is not served): the C model of the
 * workspace. Only the member the plug-in calls.
 */
package org.eclipse.cdt.core.model;

public interface ICModel {

	/**
	 * The C project of the open workspace project of that name, or null.
	 */
	ICProject getCProject(String name);
}
