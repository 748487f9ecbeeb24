/*
 * Tests the host strings builder and its enable action on a workspace project named hsbuild, which
 * xml creates on first use and which is deleted after each test. The build test takes the XML file
 * from malformed to valid and back, checking that a malformed file carries exactly one error
 * marker naming the file and that a valid one yields a derived header with one define per string,
 * numbered in order. The action test runs the action twice and checks that it first adds the
 * nature, with the builder first in the build spec, and then removes both.
 */
package com.fenvavio.swv.builders.hoststrings;

import static com.fenvavio.swv.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SwvHostStringsBuilderTest {

	/**
	 * Only a handle; the project itself is created lazily in xml.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("hsbuild"); //$NON-NLS-1$

	@AfterEach
	public void delete() throws Exception {
		project.delete(true, true, null);
	}

	/**
	 * Creates and opens the project on first use, then writes the content to the XML file,
	 * replacing it when present, so one test can rewrite the file several times.
	 */
	private IFile xml(String content) throws Exception {
		if (!project.exists()) {
			project.create(null);
			project.open(null);
		}
		IFile file = project.getFile(SwvHostStringsBuilder.XML_FILENAME);
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	private void assertToolError(IFile xml) throws Exception {
		IMarker[] markers = xml.findMarkers(SwvHostStringsBuilder.MARKER_ID, false, IResource.DEPTH_ZERO);
		// Exactly one marker is expected, so a duplicated error marker also fails the check.
		assertEquals(1, markers.length);
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains(SwvHostStringsBuilder.XML_FILENAME)); //$NON-NLS-1$
	}

	@Test
	public void buildWritesTheHeaderAndMarksAMalformedFile() throws Exception {
		// A malformed file before any header: the tool writes none, and its message still marks the file.
		IFile xml = xml("<toHost><channelGroup>"); //$NON-NLS-1$
		SwvHostStringsNature.addTo(project);
		// A full build runs the builder on the malformed file.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertToolError(xml);

		xml("<toHost><channelGroup><string name=\"Start\">Start</string>" //$NON-NLS-1$
				+ "<string name=\"Count\">Count 0x%[h]04x</string></channelGroup></toHost>"); //$NON-NLS-1$
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IFile header = project.getFile(SwvHostStringsBuilder.HEADER_FILENAME);
		assertTrue(header.exists() && header.isDerived());
		String text = Files.readString(header.getLocation().toFile().toPath());
		// Strings are numbered in document order from 0: Start is 0, Count is 1.
		assertTrue(text.contains("#define Start 0") && text.contains("#define Count 1"), text); //$NON-NLS-1$ //$NON-NLS-2$
		// The successful build must have cleared the earlier error marker.
		assertEquals(0, xml.findMarkers(SwvHostStringsBuilder.MARKER_ID, false, IResource.DEPTH_ZERO).length);

		xml("<toHost><channelGroup>"); //$NON-NLS-1$
		// An incremental build must also pick up the changed file and mark it again.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertToolError(xml);
	}

	@Test
	public void enableActionTogglesTheNatureAndTheBuilder() throws Exception {
		xml("<toHost/>"); //$NON-NLS-1$
		SwvHostStringsEnableAction enable = new SwvHostStringsEnableAction();
		// An anonymous check-box Action whose checked state the enable action sets from the
		// selection.
		IAction action = new Action("", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
		};
		ui(() -> {
			enable.selectionChanged(action, new StructuredSelection(project));
			// Unchecked before the first run, since the project does not yet have the nature.
			assertFalse(action.isChecked());
			enable.run(action);
			// The callable returns null because only its side effects matter.
			return null;
		});
		assertTrue(project.hasNature(SwvHostStringsNature.NATURE_ID));
		// The builder must come first in the build spec.
		assertEquals(SwvHostStringsBuilder.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
		ui(() -> {
			enable.selectionChanged(action, new StructuredSelection(project));
			assertTrue(action.isChecked());
			enable.run(action);
			return null;
		});
		assertFalse(project.hasNature(SwvHostStringsNature.NATURE_ID));
		// Disabling also removes the builder, which leaves an empty build spec.
		assertEquals(0, project.getDescription().getBuildSpec().length);
	}
}
