package com.fenvavio.debugcommon.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;

/**
 * The program and project of a debug launch, from the attributes of its launch configuration.
 */
public class CRTDebugUtils {

	/** Name of the workspace project of the program. */
	public static final String ATTR_PROJECT_NAME = "com.fenvavio.debugmgr.project"; //$NON-NLS-1$
	/** Path of the program's ELF file, absolute or relative to the project. */
	public static final String ATTR_PROGRAM_NAME = "com.fenvavio.debugmgr.program"; //$NON-NLS-1$
	/** Host of the debug stub. */
	public static final String ATTR_STUB_HOST = "com.fenvavio.debugmgr.stubHost"; //$NON-NLS-1$
	/** TCP port of the debug stub. */
	public static final String ATTR_STUB_PORT = "com.fenvavio.debugmgr.stubPort"; //$NON-NLS-1$
	public static final String DEFAULT_STUB_HOST = "localhost"; //$NON-NLS-1$
	/**
	 * Used when a configuration has no stub host or port; the launch tab writes the same defaults.
	 */
	public static final int DEFAULT_STUB_PORT = 61234;

	/**
	 * @return the absolute path of the launch's program, or null
	 */
	public static String getProgramName(ILaunch launch) {
		String program = getAttribute(launch, ATTR_PROGRAM_NAME);
		// A missing attribute and an empty one both mean no program.
		if (program == null || program.isEmpty()) {
			return null;
		}
		IPath path = new Path(program);
		IProject project = getProject(launch);
		// A relative path resolves against the project location. Without a located project it
		// stays relative.
		if (!path.isAbsolute() && project != null && project.getLocation() != null) {
			path = project.getLocation().append(path);
		}
		return path.toOSString();
	}

	/**
	 * @return the launch's workspace project, or null if it names none
	 */
	public static IProject getProject(ILaunch launch) {
		String name = getAttribute(launch, ATTR_PROJECT_NAME);
		if (name == null || name.isEmpty()) {
			return null;
		}
		// Returns a handle whether or not such a project exists in the workspace.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	private static String getAttribute(ILaunch launch, String attribute) {
		try {
			// A missing configuration, or one that fails to read, gives null just like a missing
			// attribute.
			return launch == null || launch.getLaunchConfiguration() == null ? null
					: launch.getLaunchConfiguration().getAttribute(attribute, (String) null);
		} catch (CoreException e) {
			return null;
		}
	}
}
