/*
 * Stand-in for CDT's org.eclipse.cdt.core.CommandLauncher (CDT is not served by any registry):
 * only the members the plug-in calls. It starts a process, then waits for it while copying its
 * output and error streams.
 */
package org.eclipse.cdt.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandLauncher {

	public static final int OK = 0;
	public static final int ILLEGAL_COMMAND = -1;

	private Process process;
	private String commandLine = ""; //$NON-NLS-1$
	private String errorMessage = ""; //$NON-NLS-1$

	/**
	 * Starts the command in the working directory, with this process's environment (the plug-in
	 * passes no env). Returns null when the command cannot be started, with the reason in
	 * getErrorMessage().
	 */
	public Process execute(IPath commandPath, String[] args, String[] env, IPath workingDirectory,
			IProgressMonitor monitor) {
		List<String> command = new ArrayList<>();
		command.add(commandPath.toOSString());
		command.addAll(List.of(args));
		commandLine = String.join(" ", command); //$NON-NLS-1$
		try {
			process = new ProcessBuilder(command).directory(workingDirectory.toFile()).start();
		} catch (IOException e) {
			errorMessage = e.getMessage();
			process = null;
		}
		return process;
	}

	/**
	 * Copies the process's output and error into the streams until it ends. Returns OK once it
	 * ended, whatever its exit code, and ILLEGAL_COMMAND when waiting was interrupted.
	 */
	public int waitAndRead(OutputStream output, OutputStream error, IProgressMonitor monitor) {
		// The monitor is never read here, so cancelling does not stop the process, unlike CDT,
		// which destroys it and returns COMMAND_CANCELED.
		Thread errorReader = new Thread(() -> copy(process.getErrorStream(), error));
		errorReader.start();
		copy(process.getInputStream(), output);
		try {
			errorReader.join();
			process.waitFor();
		} catch (InterruptedException e) {
			errorMessage = e.toString();
			return ILLEGAL_COMMAND;
		}
		return OK;
	}

	private void copy(InputStream in, OutputStream out) {
		try (in) {
			in.transferTo(out);
		} catch (IOException e) {
			errorMessage = e.getMessage();
		}
	}

	public String getCommandLine() {
		return commandLine;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
