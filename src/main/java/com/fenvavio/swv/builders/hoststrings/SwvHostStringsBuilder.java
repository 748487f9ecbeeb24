/*
 * Regenerates hoststrings.h in the project root by running the external hoststring tool on
 * hoststrings.xml from the same folder, and turns the tool's error output into problem markers on
 * the XML file. A full build, or a build with no delta, runs the tool, while an incremental build
 * runs it only on a relevant change. Each run goes through invokeHostStringTool, which clears old
 * markers, launches the tool, refreshes the header and marks it derived, then adds markers from
 * the exit code and error text.
 */
package com.fenvavio.swv.builders.hoststrings;

import com.fenvavio.swv.Activator;
import com.fenvavio.utils.general.Utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * This builder will invoke the hoststring tool any time the hoststrings.xml
 * file is changed, or the hoststrings.h file is missing.
 */

public class SwvHostStringsBuilder extends IncrementalProjectBuilder {

	public static final String BUILDER_ID = "com.fenvavio.swv.builders.hoststrings.SwvHostStringsBuilder";
	public static final String MARKER_ID = "com.fenvavio.swv.SwvHostStringsMarker";
	public static final String XML_FILENAME = "hoststrings.xml";
	public static final String HEADER_FILENAME = "hoststrings.h";
	public static final String HOSTSTRING_TOOL_PATH = "bin/hoststring" + Utils.getExeExtension();

	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {

		// Without an accessible XML file there is nothing to compile, so neither full nor
		// incremental builds run the tool.
		if (!this.getHostStringsXMLFile().isAccessible())
			return null;

		if (kind == FULL_BUILD) {
			fullBuild(monitor);
		} else {
			// A null delta means no earlier build state is known for this project, so it falls
			// back to a full run.
			IResourceDelta delta = getDelta(getProject());
			if (delta == null)
				fullBuild(monitor);
			else
				incrementalBuild(delta, monitor);
		}

		return null;
	}

	protected void clean(IProgressMonitor monitor) throws CoreException {
		// delete markers set and files created
		clearMarkers();
		getHostStringsHeaderFile().delete(false, monitor);
	}

	private IFile getHostStringsXMLFile() {
		return getProject().getFile(XML_FILENAME);
	}

	private IFile getHostStringsHeaderFile() {
		return getProject().getFile(HEADER_FILENAME);
	}

	private IPath getHostStringToolPath() {
		return Utils.getInstallHome().append(HOSTSTRING_TOOL_PATH);
	}

	void fullBuild(final IProgressMonitor monitor) throws CoreException {
		invokeHostStringTool(monitor);
	}

	void clearMarkers() throws CoreException {
		this.getHostStringsXMLFile().deleteMarkers(MARKER_ID, false, IResource.DEPTH_ZERO);
	}

	void incrementalBuild(final IResourceDelta delta, final IProgressMonitor monitor) throws CoreException {

		final IResourceDelta hostStringsXMLFileDelta = delta.findMember(this.getHostStringsXMLFile()
				.getProjectRelativePath());
		final IResourceDelta hostStringsHeaderFileDelta = delta.findMember(this.getHostStringsHeaderFile()
				.getProjectRelativePath());

		// The tool runs when the XML file was added or changed, when the header's delta reports
		// removal or a move, or when the header is not accessible. For example, an edit to a
		// source file alone leaves both deltas null and the header present, so nothing runs.
		if (((hostStringsXMLFileDelta != null) && ((hostStringsXMLFileDelta.getKind() == IResourceDelta.ADDED) || (hostStringsXMLFileDelta
				.getKind() == IResourceDelta.CHANGED)))
				|| ((hostStringsHeaderFileDelta != null) && ((hostStringsHeaderFileDelta.getKind() == IResourceDelta.REMOVED) || (hostStringsHeaderFileDelta
						.getKind() == IResourceDelta.MOVED_TO)))
				|| !this.getHostStringsHeaderFile().isAccessible())
			invokeHostStringTool(monitor);

	}

	/**
	 * Failure is reported in two ways. A launch that yields no process throws a CoreException with
	 * code 75, while a run that exits non-zero or leaves error text creates markers on the XML
	 * file.
	 */
	private void invokeHostStringTool(final IProgressMonitor monitor) throws CoreException {
		int rc = 0;
		IProgressMonitor m = monitor;
		if (m == null) {
			m = new NullProgressMonitor();
		}

		m.beginTask(Messages.getString("SwvHostStringsBuilder.2") + " " + getProject().getName(), 100);

		final OutputStream outputStream = new ByteArrayOutputStream();
		final OutputStream errorStream = new ByteArrayOutputStream();

		final CommandLauncher launcher = new CommandLauncher();

		// pre-run actions
		clearMarkers();
		String errorMessage = null; // hold on to the error message for
									// generating markers

		// run the command
		final IPath buildCommand = this.getHostStringToolPath();
		// Only the bare file name is passed; it resolves because the working directory is the
		// project's location on disk, where the XML file lives.
		final String[] buildArgs = { this.getHostStringsXMLFile().getName() };
		final IPath workingDirectory = this.getProject().getLocation();
		final Process p = launcher.execute(buildCommand, buildArgs, null, workingDirectory, m);
		if (p != null) {
			// show the command line in the progress monitor
			m.subTask(Messages.getString("SwvHostStringsBuilder.0") + " " + launcher.getCommandLine());
			// When waiting does not return zero, the launcher's own error message replaces the
			// captured stderr text as the marker message.
			if (launcher.waitAndRead(outputStream, errorStream, new SubProgressMonitor(m, 0)) != 0) {
				errorMessage = launcher.getErrorMessage();
			}
		} else {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 75,
					launcher.getErrorMessage(), null));
		}

		m.subTask(Messages.getString("SwvHostStringsBuilder.1") + " " + this.getProject().getName());

		// refresh the generated header file
		final IFile file = this.getHostStringsHeaderFile();
		// The header is written outside the workspace API, so it must be refreshed before it can
		// be marked derived; a failed run may have written none.
		file.refreshLocal(IResource.DEPTH_ZERO, m);
		if (file.exists())
			file.setDerived(true, m);

		// interpret the run status
		rc = p.exitValue();

		// convert error output to string
		if (errorMessage == null) {
			// Otherwise the full stderr text is used; it is the empty string if the tool wrote
			// nothing.
			errorMessage = errorStream.toString();
		}

		// A failing exit code gives one error marker holding the whole message, unsplit.
		if (rc != 0) {
			// create problem marker on unsuccessful completion
			IMarker marker;

			marker = this.getHostStringsXMLFile().createMarker(MARKER_ID);
			marker.setAttribute(IMarker.MESSAGE, errorMessage);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		}

		else if (!errorMessage.isEmpty()) {
			// create warning problem markers on successful completion with
			// warnings
			IMarker marker;
			// Each stderr line becomes its own trimmed warning marker. For example, "a\r\n b\n"
			// splits into "a\r" and " b", since split drops the trailing empty string, and these
			// are trimmed to "a" and "b".
			final String[] errorLines = errorMessage.split("\n");
			for (int i = 0; i < errorLines.length; i++) {
				marker = this.getHostStringsXMLFile().createMarker(MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, errorLines[i].trim());
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			}
		}
	}
}
