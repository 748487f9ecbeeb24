package com.fenvavio.swv.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.swv.packets.SwvLoadELFSymbols;
import com.fenvavio.swv.packets.SwvRequestBaudRateAndConnect;
import com.fenvavio.swv.stub.SwvDebugStub;

/**
 * A debug session as a user starts one: the stand-in stub on a free port, a C program compiled
 * by gcc into a workspace project, and a launch of the session's configuration type on it.
 */
public class TestSession implements AutoCloseable {

	public final IProject project;
	public final SwvDebugStub stub;
	public final ILaunch launch;

	public TestSession(String projectName, String program) throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// An existing project is reused and opened either way.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		Files.writeString(project.getLocation().append("main.c").toPath(), program); //$NON-NLS-1$
		// -no-pie fixes the symbol addresses, and inheritIO puts gcc's errors in the test output.
		Process gcc = new ProcessBuilder("gcc", "-g", "-O0", "-no-pie", "-o", "main.elf", "main.c") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				.directory(project.getLocation().toFile()).inheritIO().start();
		assertEquals(0, gcc.waitFor());
		// With port 0 the stub takes a free port, and the launch is told that port.
		stub = new SwvDebugStub(0);
		stub.start();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy config = manager
				.getLaunchConfigurationType("com.fenvavio.debugmgr.launchConfigurationType").newInstance(null, projectName); //$NON-NLS-1$
		config.setAttribute(CRTDebugUtils.ATTR_PROJECT_NAME, project.getName());
		config.setAttribute(CRTDebugUtils.ATTR_PROGRAM_NAME, "main.elf"); //$NON-NLS-1$
		config.setAttribute(CRTDebugUtils.ATTR_STUB_PORT, stub.getPort());
		// The configuration is saved first and then launched in debug mode.
		launch = config.doSave().launch(ILaunchManager.DEBUG_MODE, null);
	}

	/** Waits up to ten seconds for the condition to hold; an exception it throws is thrown here. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 100 polls 100 ms apart give 10 seconds.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		// One more call means a condition that turns true at the last moment still passes, and a
		// timeout is an AssertionError.
		assertTrue(condition.call());
	}

	/** Connects to the stub with the core clock, as the settings dialog does. */
	public void connect(int clock) throws Exception {
		new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.SET_BAUD, clock).post();
	}

	/** Has the stub load the program's symbols, as the settings dialog does. */
	public void loadSymbols() throws Exception {
		new SwvLoadELFSymbols(SwvLoadELFSymbols.FnLoadFile, SwvLoadELFSymbols.FileStateLeaveOpen, CRTDebugUtils.getProgramName(launch))
				.post();
	}

	/** Terminates the session and waits until the manager has let it go. */
	@Override
	public void close() throws Exception {
		launch.terminate();
		// The stub is closed only after the manager has dropped the launch; the saved
		// configuration is deleted last.
		waitFor(() -> CRTDebugManager.getDefault().getCurrentLaunch() == null);
		stub.close();
		launch.getLaunchConfiguration().delete();
	}
}
