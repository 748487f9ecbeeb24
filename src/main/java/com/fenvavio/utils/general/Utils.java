package com.fenvavio.utils.general;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Where the product is installed, and how its executables are named.
 */
public final class Utils {

	/**
	 * Java system property naming the install home folder, in place of the product's install
	 * location.
	 */
	private static final String INSTALL_HOME_PROPERTY = "swv.install.home"; //$NON-NLS-1$

	private Utils() {
	}

	/**
	 * @return the folder named by the system property {@value #INSTALL_HOME_PROPERTY}, else the
	 *         product's install location
	 */
	public static IPath getInstallHome() {
		String home = System.getProperty(INSTALL_HOME_PROPERTY);
		if (home == null) {
			// File turns the URL path into an OS path; for example, /opt/app/ becomes /opt/app.
			home = new File(Platform.getInstallLocation().getURL().getPath()).getPath();
		}
		return IPath.fromOSString(home);
	}

	/**
	 * @return ".exe" on Windows, else ""
	 */
	public static String getExeExtension() {
		return Platform.OS_WIN32.equals(Platform.getOS()) ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
