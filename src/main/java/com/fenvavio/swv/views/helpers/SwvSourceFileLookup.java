/*
 * Finds where a C function is defined using the CDT index and opens that source file in an editor
 * with the function name selected. openInEditor gathers candidate definitions from the given
 * project, and from every C project in the workspace when that finds none. queryLocation picks one
 * candidate, asking the user through a dialog on the stored shell when there are several. openFile
 * maps the indexed path to a workspace resource, and openFileInEditor opens it on the UI thread.
 */
package com.fenvavio.swv.views.helpers;

import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.dialog.SwvQueryLocationDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class SwvSourceFileLookup {
	Shell shell;

	/**
	 * One candidate definition, holding the indexed file path and the character offset of the
	 * function name; the fields stay null and 0 when the index has no file or location.
	 */
	private class LocationInfo {
		String fileName;
		int offset;
	}

	public SwvSourceFileLookup(Shell shell) {
		this.shell = shell;
	}

	private String openFile(String functionName, IProject project, ArrayList<LocationInfo> locations) {
		String fileName = null;
		LocationInfo location = queryLocation(functionName, locations);
		if (location == null) return fileName; // nothing selected

		// The indexed path is first tried as a workspace path. After that, the loop drops one
		// leading segment at a time and tries the rest relative to the project, so
		// "/home/u/ws/app/src/main.c" ends as "src/main.c" if that file is in the project. Once
		// every segment is gone, no editor opens and null is returned.
		IPath filePath = new Path(location.fileName);
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = workspaceRoot.findMember(filePath);

		// Strip leading segments until the file is found within the project
		while (resource == null || !resource.exists()) {
			filePath = filePath.removeFirstSegments(1);

			if (filePath.segmentCount() == 0) {
				break;
			}

			resource = project.getFile(filePath);
		}

		if (resource != null && resource.exists()) {
			fileName = resource.getFullPath().toPortableString();
			openFileInEditor(resource, location.offset, functionName.length());
		}
		return fileName;
	}

	/**
	 * Runs through asyncExec, so it returns before the editor opens, and a failure is reported
	 * rather than returned to the caller.
	 */
	private void openFileInEditor(final IResource file, final int offset, final int len) {
		Display display = PlatformUI.getWorkbench().getDisplay();

		if (display != null) {
			display.asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

					try {
						HashMap<String, Integer> map = new HashMap<String, Integer>();

						// A temporary text marker spans offset to offset+len, which IDE.openEditor
						// uses to select the function name; the marker is deleted right after so
						// none stays on the file.
						map.put(IMarker.CHAR_START, new Integer(offset));
						map.put(IMarker.CHAR_END, new Integer(offset + len));

						IMarker marker = file.createMarker(IMarker.TEXT);
						marker.setAttributes(map);
						IDE.openEditor(page, marker);
						marker.delete();
					} catch (Exception e) {
						Activator.getDefault().reportException(e);
					}
				}
			});
		}
	}

	/**
	 * Appends one entry for each definition of each function binding with this name, so calls for
	 * several projects add up in one list. The read lock covers both index queries and is released
	 * in finally even if they throw.
	 */
	private void addLocations(IIndexManager indexMgr, ICProject project, String functionName,
			ArrayList<LocationInfo> locations) throws Exception {
		IIndex index = indexMgr.getIndex(project);
		index.acquireReadLock();
		IIndexBinding[] bindings;

		try {
			bindings = index.findBindings(functionName.toCharArray(), IndexFilter.ALL, new NullProgressMonitor());

			for (int i = 0; i < bindings.length; i++) {
				if (bindings[i] instanceof IFunction) {
					IFunction func = (IFunction) bindings[i];
					IIndexName[] names = index.findNames(func, (IIndex.FIND_DEFINITIONS));

					for (int j = 0; j < names.length; j++) {
						LocationInfo location = new LocationInfo();

						IIndexFile file = names[j].getFile();
						IASTFileLocation loc = names[j].getFileLocation();

						if (file != null) {
							IIndexFileLocation filelocation = file.getLocation();
							location.fileName = filelocation.getFullPath();
						}

						if (loc != null) {
							location.offset = loc.getNodeOffset();
						}

						locations.add(location);
					}
				}
			}
		} finally {
			if (index != null) {
				index.releaseReadLock();
			}
		}
	}

	/**
	 * Returns the workspace path of the opened file, or null when the project or its C project is
	 * null, nothing is found, the user cancels, or the path cannot be resolved; index errors are
	 * reported, not thrown.
	 */
	public String openInEditor(IProject project, String functionName) {
		String displayedFile = null;
		if (project == null) {
			return displayedFile;
		}

		ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
		if (cProject == null) {
			return displayedFile;
		}

		IIndexManager indexMgr = CCorePlugin.getIndexManager();
		ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();

		try {
			addLocations(indexMgr, cProject, functionName, locations);

			// Every workspace project is scanned only when the given project yields no definition.
			if (locations.size() == 0) {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IProject[] projects = workspace.getRoot().getProjects();

				for (int i = 0; i < projects.length; i++) {
					cProject = CoreModel.getDefault().getCModel().getCProject(projects[i].getName());

					if (cProject == null) {
						continue;
					}

					addLocations(indexMgr, cProject, functionName, locations);
				}
			}

			displayedFile = openFile(functionName, project, locations);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		Activator.getDefault().trace(functionName);
		return displayedFile;
	}

	/**
	 * With no candidates the result is null, and a single candidate is taken without asking. With
	 * more, the user picks a file name and the first candidate with that name is used, so
	 * candidates that share a file name resolve to the earliest one.
	 */
	private LocationInfo queryLocation(String functionName, ArrayList<LocationInfo> locations) {
		LocationInfo selected = null;

		switch (locations.size()) {
		case 0: {
			break;
		}

		case 1: {
			selected = locations.get(0);
			break;
		}

		default: {
			String[] fileList = new String[locations.size()];

			for (int i = 0; i < locations.size(); i++) {
				fileList[i] = (locations.get(i)).fileName;
			}

			// Let the user choose among several candidate locations
			SwvQueryLocationDialog dialog = new SwvQueryLocationDialog(shell, functionName);
			dialog.setData(fileList);

			int answer = dialog.open();

			if (answer == Window.OK) {
				String selectedFile = dialog.getSelectedFile();

				if (selectedFile != null) {
					for (int i = 0; i < locations.size(); i++) {
						if (selectedFile.equals((locations.get(i)).fileName)) {
							selected = locations.get(i);
							break;
						}
					}
				}
			}

			break;
		}
		}

		return selected;
	}
}
