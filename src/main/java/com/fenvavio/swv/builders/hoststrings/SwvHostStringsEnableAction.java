/*
 * Toggles the host-strings nature on the projects in the current structured selection and shows a
 * check mark for the nature's state. selectionChanged stores the selection that run later acts on,
 * and sets the check only when exactly one project, or one element adapting to a project, is
 * selected. run toggles every selected project independently, so a mixed selection adds the nature
 * to some and removes it from others.
 */
package com.fenvavio.swv.builders.hoststrings;

import com.fenvavio.utils.general.Reporter;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action toggles the HostStrings nature
 */

public class SwvHostStringsEnableAction implements IObjectActionDelegate {

	private ISelection selection;

	public SwvHostStringsEnableAction() {
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object element = it.next();
				IProject project = null;
				if (element instanceof IProject) {
					project = (IProject) element;
				} else if (element instanceof IAdaptable) {
					// getAdapter may return null, in which case the element is skipped.
					project = ((IAdaptable) element).getAdapter(IProject.class);
				}
				if (project != null) {
					try {
						if (hasHostStringsNature(project)) {
							SwvHostStringsNature.removeFrom(project);
						} else {
							SwvHostStringsNature.addTo(project);
						}

					} catch (CoreException e) {
						// A failure on one project is reported, and the loop continues with the
						// rest of the selection.
						Reporter.reportException(getClass().getSimpleName(), e);
					}
				}
			}
		}
	}

	private IProject getProject(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			// we only care if we have only one item selected
			if (((IStructuredSelection) selection).size() != 1) {
				// With zero or several items selected the check mark is cleared, because there is
				// no single state to show.
				return null;
			}

			Iterator<?> it = ((IStructuredSelection) selection).iterator();
			while (it.hasNext()) {
				Object element = it.next();
				if (element instanceof IProject) {
					return (IProject) element;
				} else if (element instanceof IAdaptable) {
					// Only the first element is examined, since the size check guarantees there is
					// exactly one.
					return ((IAdaptable) element).getAdapter(IProject.class);
				}
			}
		}
		return null;
	}

	private boolean hasHostStringsNature(IProject project) {
		try {
			return project.hasNature(SwvHostStringsNature.NATURE_ID);
		} catch (CoreException e) {
			// A project whose nature cannot be queried counts as not having it, so run will try to
			// add the nature.
			return false;
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
		IProject project = getProject(selection);
		if (project == null) {
			action.setChecked(false);
		} else {
			action.setChecked(hasHostStringsNature(project));
		}
	}

}
