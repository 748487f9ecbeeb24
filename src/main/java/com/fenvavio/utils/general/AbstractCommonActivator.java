package com.fenvavio.utils.general;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Common base of the plug-in activators: tracing, error reporting to the log and the user, and
 * images loaded from the bundle's icons folder.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// Runs after super.start, so subclass code sees a started plug-in.
		post_start(context);
	}

	/**
	 * Called once the bundle has started.
	 */
	public void post_start(final BundleContext context) {
	}

	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	/**
	 * True when the debug option {@code <plug-in id>/debug} is on.
	 */
	public boolean isTracing() {
		return isDebugging();
	}

	public void trace(final String message) {
		if (isTracing()) {
			// Goes to standard output with the plug-in id in front, and only while tracing is on.
			System.out.println(getPluginID() + ": " + message); //$NON-NLS-1$
		}
	}

	public void trace(final Throwable e) {
		if (isTracing()) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Logs the exception and shows it to the user.
	 */
	public void reportException(final Throwable e) {
		Reporter.reportException(getPluginID(), e);
	}

	/**
	 * Logs the message as an error and shows it to the user.
	 */
	public void reportError(final String message) {
		Reporter.reportError(getPluginID(), message);
	}

	/**
	 * Registers the image {@code icons/<key>.gif} of this bundle under the key and returns its
	 * descriptor; an image that is not there is registered as the missing image.
	 */
	protected ImageDescriptor declareImage(final String key) {
		// The key is a bare name without the extension; for example, key "run" loads
		// icons/run.gif.
		final ImageDescriptor descriptor = ImageDescriptor
				.createFromURL(getBundle().getEntry("icons/" + key + ".gif")); //$NON-NLS-1$ //$NON-NLS-2$
		// ImageRegistry.put throws when the key is already registered, so each key may be declared
		// only once.
		getImageRegistry().put(key, descriptor);
		return descriptor;
	}
}
