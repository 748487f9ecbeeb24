import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox the way EclipseStarter.main does, but lets the framework shut down when the
 * application ends and exits with the application's exit code (EclipseStarter.main alone keeps
 * the JVM running). Run by eclipse.sh as a single-file source program.
 */
public class EclipseLauncher {
	public static void main(String[] args) throws Exception {
		// Must be set before main starts the framework. False lets the framework stop when the
		// application returns, so the JVM can exit.
		EclipseStarter.setInitialProperties(Map.of("osgi.noShutdown", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.main(args);
	}
}
