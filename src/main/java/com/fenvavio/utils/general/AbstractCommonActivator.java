package com.fenvavio.utils.general;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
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
		report(new Status(IStatus.ERROR, getPluginID(), String.valueOf(e.getMessage()), e));
	}

	/**
	 * Logs the message as an error and shows it to the user.
	 */
	public void reportError(final String message) {
		report(new Status(IStatus.ERROR, getPluginID(), message));
	}

	private void report(final IStatus status) {
		getLog().log(status);
		if (PlatformUI.isWorkbenchRunning()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(() -> MessageDialog.openError(display.getActiveShell(), getPluginID(),
					status.getMessage()));
		}
	}

	/**
	 * Registers the image {@code icons/<key>.gif} of this bundle under the key and returns its
	 * descriptor; an image that is not there is registered as the missing image.
	 */
	protected ImageDescriptor declareImage(final String key) {
		final ImageRegistry registry = getImageRegistry();
		ImageDescriptor descriptor = registry.getDescriptor(key);
		if (descriptor == null) {
			final URL url = getBundle().getEntry("icons/" + key + ".gif"); //$NON-NLS-1$ //$NON-NLS-2$
			descriptor = url != null ? ImageDescriptor.createFromURL(url)
					: ImageDescriptor.getMissingImageDescriptor();
			registry.put(key, descriptor);
		}
		return descriptor;
	}
}
