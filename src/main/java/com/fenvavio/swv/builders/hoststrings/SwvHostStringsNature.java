package com.fenvavio.swv.builders.hoststrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The host strings nature: a project that has it runs SwvHostStringsBuilder on its hoststrings.xml.
 */
public class SwvHostStringsNature implements IProjectNature {

	public static final String NATURE_ID = "com.fenvavio.swv.builders.hoststrings.SwvHostStringsNature"; //$NON-NLS-1$

	private IProject project;

	/**
	 * Gives the project the nature, which puts the builder in its build spec.
	 */
	public static void addTo(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		// The IDs are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and cannot grow.
		List<String> natures = new ArrayList<>(Arrays.asList(description.getNatureIds()));
		// Adding the nature a second time changes nothing, and the description is written back
		// only when the list changed.
		if (!natures.contains(NATURE_ID)) {
			natures.add(NATURE_ID);
			description.setNatureIds(natures.toArray(new String[0]));
			project.setDescription(description, null);
		}
	}

	/**
	 * Takes the nature, and with it the builder, from the project.
	 */
	public static void removeFrom(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		List<String> natures = new ArrayList<>(Arrays.asList(description.getNatureIds()));
		// remove returns false when the nature is absent, and then the project description is not
		// written.
		if (natures.remove(NATURE_ID)) {
			description.setNatureIds(natures.toArray(new String[0]));
			project.setDescription(description, null);
		}
	}

	/**
	 * Puts the host strings builder first in the build spec.
	 */
	@Override
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<>(Arrays.asList(description.getBuildSpec()));
		// If the builder is already in the build spec, the spec is left as it is, so configure can
		// run more than once.
		for (ICommand command : commands) {
			if (command.getBuilderName().equals(SwvHostStringsBuilder.BUILDER_ID)) {
				return;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(SwvHostStringsBuilder.BUILDER_ID);
		// The header must exist before a C build compiles the sources that include it.
		commands.add(0, command);
		description.setBuildSpec(commands.toArray(new ICommand[0]));
		project.setDescription(description, null);
	}

	/**
	 * Removes the host strings builder from the build spec.
	 */
	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<>(Arrays.asList(description.getBuildSpec()));
		// removeIf drops every command with this builder name, duplicates included.
		if (commands.removeIf(c -> c.getBuilderName().equals(SwvHostStringsBuilder.BUILDER_ID))) {
			description.setBuildSpec(commands.toArray(new ICommand[0]));
			project.setDescription(description, null);
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
