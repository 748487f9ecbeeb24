package com.fenvavio.utils.help;

import org.eclipse.help.HelpSystem;
import org.osgi.framework.FrameworkUtil;

/**
 * Ids of the plug-in's help contexts.
 */
public final class HelpContextHelper {

	private HelpContextHelper() {
	}

	/**
	 * @return the id {@code <plug-in id>.<name>} of a registered help context, or null when no help
	 *         context has that id
	 */
	public static String buildHelpContextID(String name) {
		String id = FrameworkUtil.getBundle(HelpContextHelper.class).getSymbolicName() + "." + name; //$NON-NLS-1$
		// An id the help system does not know gives null, so callers can leave help unset.
		return HelpSystem.getContext(id) != null ? id : null;
	}
}
