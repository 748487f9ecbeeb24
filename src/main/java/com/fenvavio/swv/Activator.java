package com.fenvavio.swv;

import com.fenvavio.swv.views.helpers.SwvColorProvider;
import com.fenvavio.utils.general.AbstractCommonActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractCommonActivator {

	// The plug-in ID
	static public final String PLUGIN_ID = "com.fenvavio.swv"; //$NON-NLS-1$

	// The shared instance
	private static Activator instance;

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return instance;
	}

	/**
	 * The constructor
	 */
	public Activator() {
		// The shared instance is set by the framework's construction of the activator and cleared
		// in stop, so getDefault returns null outside the bundle's active lifetime.
		instance = this;
	}

	/**
	 * Returns the image descriptor registered under the given key, declaring
	 * it first if it is not yet in the registry
	 * 
	 * @param key
	 *            the image key
	 * @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor(final String key) {
		// Keys are lowercased so lookups match the lowercase names used when images are declared;
		// a null key throws here.
		final String name = key.toLowerCase();
		ImageDescriptor img = getImageRegistry().getDescriptor(name);
		if (img == null) {
			img = declareImage(name);
		}
		return img;
	}

	/**
	 * Called during the plugin start-up to initialize the plugin's image
	 * descriptor registry.
	 */
	@Override
	protected void initializeImageRegistry(final ImageRegistry reg) {
		declareImage("pause");
		declareImage("interrupt");
		declareImage("profile");
		declareImage("save");
		declareImage("stop");
		declareImage("trace");
		declareImage("crt64x64");
		declareImage("time_view");
		declareImage("event_view");
		declareImage("time_log_view");
		declareImage("zoom_in");
		declareImage("zoom_out");
		declareImage("trigger");
		declareImage("hoststrings");
		declareImage("info");
		declareImage("intgraph");
		declareImage("osgraph");
		declareImage("reset");
		declareImage("exptrace");
		declareImage("exptrace_add");
		declareImage("exptrace_del");

		declareImage("warning_co");
		// The overlay is built from the already-registered "hoststrings" and "warning_co" images,
		// so both must be declared before this put.
		reg.put("hoststrings.warning", new DecorationOverlayIcon(reg.get("hoststrings"),
				getImageDescriptor("warning_co"), IDecoration.BOTTOM_LEFT));
	}

	@Override
	public void post_start(final BundleContext context) {

	}

	/**
	 * This method is called when the plug-in is stopped
	 * 
	 * @param context
	 *            the bundle context
	 * @throws Exception
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		// The instance is cleared and colors disposed before the superclass stop so nothing uses
		// them while the bundle shuts down.
		instance = null;
		SwvColorProvider.dispose();
		super.stop(context);
	}
}
