/*
 * Stand-in for CDT's index (org.eclipse.cdt.internal.core.index.CIndex and its index manager; CDT
 * is not served). CDT builds its index from the sources; here gdb answers, on the ELF of the live
 * debug session of the project (its MISession): functions with the file and character offset of
 * their name (gdb's file and line, then the file is read), and variables with their C type graph.
 * A project without a live session has an empty index.
 */
package org.eclipse.cdt.internal.core.index;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.EScopeKind;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.dom.ast.IScope;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.internal.core.dom.parser.c.CTypes;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.mi.CRTDebugManager;

public class CIndex implements IIndex {

	public static final IIndexManager MANAGER = new IIndexManager() {
		@Override
		public IIndex getIndex(ICProject project) {
			return new CIndex(project.getProject());
		}

		@Override
		public IIndex getIndex(ICProject project, int options) {
			// Options are ignored; CDT's manager uses them to add referenced projects' indexes.
			return getIndex(project);
		}
	};

	/** C names at file level, static or not, are in the translation unit's scope. */
	private static final IScope GLOBAL_SCOPE = () -> EScopeKind.eGlobal;

	private final IProject project;

	private CIndex(IProject project) {
		this.project = project;
	}

	/**
	 * The MI session of a live debug session of the project, or null.
	 */
	private MISession getMISession() {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			GDBProcess gdb = CRTDebugManager.getDefault().getGdbProcess(launch);
			if (gdb != null && !launch.isTerminated() && project.equals(CRTDebugUtils.getProject(launch))) {
				return gdb.getTarget().getMISession();
			}
		}
		return null;
	}

	@Override
	public void acquireReadLock() {
	}

	@Override
	public void releaseReadLock() {
	}

	/**
	 * The functions (gdb's -symbol-info-functions) and variables (-symbol-info-variables) of the
	 * program with debug information named so, one binding a definition.
	 */
	@Override
	public IIndexBinding[] findBindings(char[] name, IndexFilter filter, IProgressMonitor monitor) throws CoreException {
		// The filter and monitor are ignored, unlike CDT's index, which keeps only bindings the
		// filter accepts.
		MISession session = getMISession();
		if (session == null) {
			return new IIndexBinding[0];
		}
		List<IIndexBinding> bindings = new ArrayList<>();
		String regex = CTypes.quote("^" + new String(name).replaceAll("\\W", "\\\\$0") + "$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (Map<String, Object> symbol : symbols(session, "-symbol-info-functions --name " + regex)) { //$NON-NLS-1$
			bindings.add(new Function(symbol));
		}
		for (Map<String, Object> symbol : symbols(session, "-symbol-info-variables --name " + regex)) { //$NON-NLS-1$
			bindings.add(new Variable(session, symbol));
		}
		return bindings.toArray(new IIndexBinding[0]);
	}

	/**
	 * The definition of a function: its name in its source file.
	 */
	@Override
	public IIndexName[] findNames(IBinding binding, int flags) throws CoreException {
		// Declarations, references and variables get no names here, unlike CDT's index, which
		// answers each kind the flags ask for.
		if (!(binding instanceof Function) || (flags & FIND_DEFINITIONS) == 0) {
			return new IIndexName[0];
		}
		Function function = (Function) binding;
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new File(function.file).toURI());
		String path = files.length > 0 ? files[0].getFullPath().toString() : function.file;
		int offset = offset(function.file, function.line, function.name);
		return new IIndexName[] { new IIndexName() {
			@Override
			public IIndexFile getFile() {
				return () -> () -> path;
			}

			@Override
			public IASTFileLocation getFileLocation() {
				return () -> offset;
			}
		} };
	}

	/**
	 * The character offset of the name in the file, looked for from the start of the line.
	 */
	private static int offset(String file, int line, String name) throws CoreException {
		String text;
		try {
			text = Files.readString(new File(file).toPath());
		} catch (IOException e) {
			throw new CoreException(Status.error(e.toString(), e));
		}
		int start = 0;
		for (int i = 1; i < line; i++) {
			start = text.indexOf('\n', start) + 1;
			if (start == 0) {
				start = text.length();
			}
		}
		Matcher matcher = Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(text); //$NON-NLS-1$ //$NON-NLS-2$
		return matcher.find(start) ? matcher.start() : start;
	}

	/**
	 * The symbols with debug information of a gdb -symbol-info-* reply, each with its file's
	 * filename and fullname.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> symbols(MISession session, String command) throws CoreException {
		List<Map<String, Object>> symbols = new ArrayList<>();
		Map<String, Object> results = (Map<String, Object>) post(session, command).get("symbols"); //$NON-NLS-1$
		for (Object file : (List<Object>) results.getOrDefault("debug", List.of())) { //$NON-NLS-1$
			for (Object symbol : (List<Object>) ((Map<String, Object>) file).get("symbols")) { //$NON-NLS-1$
				Map<String, Object> entry = new HashMap<>((Map<String, Object>) symbol);
				entry.put("filename", ((Map<String, Object>) file).get("filename")); //$NON-NLS-1$ //$NON-NLS-2$
				entry.put("fullname", ((Map<String, Object>) file).get("fullname")); //$NON-NLS-1$ //$NON-NLS-2$
				symbols.add(entry);
			}
		}
		return symbols;
	}

	private static Map<String, Object> post(MISession session, String command) throws CoreException {
		try {
			return session.postCommand(command);
		} catch (MIException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
	}

	/** A binding defined at file level, from a symbol of gdb's -symbol-info-* reply. */
	private abstract static class Binding implements IIndexBinding {
		final String name;

		Binding(Map<String, Object> symbol) {
			name = (String) symbol.get("name"); //$NON-NLS-1$
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IScope getScope() {
			return GLOBAL_SCOPE;
		}
	}

	private static class Function extends Binding implements IFunction {
		final String file;
		final int line;

		Function(Map<String, Object> symbol) {
			super(symbol);
			file = (String) symbol.get("fullname"); //$NON-NLS-1$
			line = Integer.parseInt((String) symbol.get("line")); //$NON-NLS-1$
		}
	}

	/**
	 * A variable defined at file level; its type graph is asked of gdb ('file'::name) when first
	 * needed.
	 */
	private static class Variable extends Binding implements IVariable {
		final MISession session;
		final String expression;
		IType type;

		Variable(MISession session, Map<String, Object> symbol) {
			super(symbol);
			this.session = session;
			expression = "'" + symbol.get("fullname") + "'::" + name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/**
		 * The variable's type, or null when gdb cannot give it.
		 */
		@Override
		public synchronized IType getType() {
			if (type == null) {
				try {
					type = CTypes.of(session, expression);
				} catch (MIException e) {
					return null;
				}
			}
			return type;
		}
	}
}
