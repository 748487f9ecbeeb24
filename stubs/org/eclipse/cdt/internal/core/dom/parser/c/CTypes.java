/*
 * Stand-in for CDT's C types (org.eclipse.cdt.internal.core.dom.parser.c: CBasicType, CTypedef,
 * CQualifierType, CPointerType, CArrayType, CStructure, CField, CEnumeration, CFunctionType; CDT
 * is not served). The type graph of a variable comes from gdb on the program's ELF: the MI command
 * -swv-types, defined in gdb's Python, walks gdb's own type of the expression and answers its
 * nodes; the nodes refer to each other by index, so a struct that points to itself is one node.
 */
package org.eclipse.cdt.internal.core.dom.parser.c;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IArrayType;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IEnumeration;
import org.eclipse.cdt.core.dom.ast.IField;
import org.eclipse.cdt.core.dom.ast.IFunctionType;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IScope;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.IValue;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;

public class CTypes {

	private static final String SCRIPT = """
			import gdb

			class SwvTypes(gdb.MICommand):
			    def __init__(self):
			        super().__init__("-swv-types")

			    def invoke(self, argv):
			        nodes = []
			        tagged = {}

			        def node(t):
			            key = str(t) if t.code in (gdb.TYPE_CODE_STRUCT, gdb.TYPE_CODE_UNION) and t.tag else None
			            if key in tagged:
			                return tagged[key]
			            n = {}
			            ref = str(len(nodes))
			            nodes.append(n)
			            if key:
			                tagged[key] = ref
			            u = t.unqualified()
			            quals = str(t).replace(str(u), "").split()
			            n.update(const=str("const" in quals), volatile=str("volatile" in quals))
			            if quals and u.code != gdb.TYPE_CODE_PTR:
			                n.update(kind="qualifier", target=node(u))
			            elif t.code == gdb.TYPE_CODE_TYPEDEF:
			                n.update(kind="typedef", name=t.name, target=node(t.target()))
			            elif t.code == gdb.TYPE_CODE_PTR:
			                n.update(kind="pointer", target=node(t.target()))
			            elif t.code == gdb.TYPE_CODE_ARRAY:
			                low, high = t.range()
			                n.update(kind="array", size=str(high - low + 1), target=node(t.target()))
			            elif t.code in (gdb.TYPE_CODE_STRUCT, gdb.TYPE_CODE_UNION):
			                n.update(kind="struct" if t.code == gdb.TYPE_CODE_STRUCT else "union", name=t.tag or "")
			                n["fields"] = [{"name": f.name or "", "type": node(f.type)} for f in t.fields()]
			            elif t.code == gdb.TYPE_CODE_ENUM:
			                n.update(kind="enum", name=t.tag or "")
			            elif t.code == gdb.TYPE_CODE_FUNC:
			                n.update(kind="function", target=node(t.target()))
			                n["parameters"] = [node(f.type) for f in t.fields()]
			            else:
			                n.update(kind="basic", name=str(t))
			            return ref

			        node(gdb.parse_and_eval(argv[0]).type)
			        return {"nodes": nodes}

			SwvTypes()
			"""; //$NON-NLS-1$

	private static File script;

	private final List<Map<String, Object>> nodes;
	private final IType[] types;

	private CTypes(List<Map<String, Object>> nodes) {
		this.nodes = nodes;
		types = new IType[nodes.size()];
	}

	/**
	 * The type of the expression, as gdb has it; the command is defined in the session when it
	 * does not know it yet.
	 */
	@SuppressWarnings("unchecked")
	public static IType of(MISession session, String expression) throws MIException {
		String command = "-swv-types " + quote(expression); //$NON-NLS-1$
		Map<String, Object> results;
		try {
			results = session.postCommand(command);
		} catch (MIException e) {
			if (!String.valueOf(e.getMessage()).startsWith("Undefined MI command")) { //$NON-NLS-1$
				throw e;
			}
			session.postCommand("-interpreter-exec console " + quote("source " + script().getPath())); //$NON-NLS-1$ //$NON-NLS-2$
			results = session.postCommand(command);
		}
		return new CTypes((List<Map<String, Object>>) results.get("nodes")).type("0"); //$NON-NLS-1$
	}

	private static synchronized File script() throws MIException {
		if (script == null) {
			try {
				script = File.createTempFile("swvtypes", ".py"); //$NON-NLS-1$ //$NON-NLS-2$
				script.deleteOnExit();
				Files.writeString(script.toPath(), SCRIPT);
			} catch (IOException e) {
				throw new MIException(e.getMessage(), e.toString());
			}
		}
		return script;
	}

	/** An MI c-string. */
	public static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private IType type(Object ref) {
		int index = Integer.parseInt((String) ref);
		if (types[index] == null) {
			types[index] = create(nodes.get(index));
		}
		return types[index];
	}

	@SuppressWarnings("unchecked")
	private IType create(Map<String, Object> node) {
		String name = (String) node.get("name"); //$NON-NLS-1$
		Object target = node.get("target"); //$NON-NLS-1$
		boolean isConst = Boolean.parseBoolean((String) node.get("const")); //$NON-NLS-1$
		boolean isVolatile = Boolean.parseBoolean((String) node.get("volatile")); //$NON-NLS-1$
		switch ((String) node.get("kind")) { //$NON-NLS-1$
		case "qualifier": //$NON-NLS-1$
			return new Qualifier(isConst, isVolatile, target);
		case "pointer": //$NON-NLS-1$
			return new Pointer(isConst, isVolatile, target);
		case "typedef": //$NON-NLS-1$
			return new Typedef(name, target);
		case "array": //$NON-NLS-1$
			return new IArrayType() {
				@Override
				public IType getType() {
					return type(target);
				}

				@Override
				public IValue getSize() {
					return () -> Long.valueOf((String) node.get("size")); //$NON-NLS-1$
				}
			};
		case "struct": //$NON-NLS-1$
		case "union": //$NON-NLS-1$
			return new Composite(name, "union".equals(node.get("kind")) ? 2 : 1, (List<Map<String, Object>>) node.get("fields")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case "enum": //$NON-NLS-1$
			// An enum keeps only its tag here, since the gdb script sends no enumerators; CDT's
			// CEnumeration lists its enumerators.
			return new Enumeration(name);
		case "function": //$NON-NLS-1$
			return new IFunctionType() {
				@Override
				public IType getReturnType() {
					return type(target);
				}

				@Override
				public IType[] getParameterTypes() {
					return ((List<Object>) node.get("parameters")).stream().map(CTypes.this::type).toArray(IType[]::new); //$NON-NLS-1$
				}
			};
		default:
			// Any type the script matches to no other kind, an int or a float for instance,
			// becomes a basic type whose only content is gdb's printed name, given through
			// toString. CDT's CBasicType gives a kind and modifiers instead.
			return new IBasicType() {
				@Override
				public String toString() {
					return name;
				}
			};
		}
	}

	/** A type that is also a binding: its name; its scope is not known. */
	private abstract static class Named {
		final String name;

		Named(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public IScope getScope() {
			return null;
		}
	}

	/** A const/volatile qualified type or pointer, and its target. */
	private abstract class Qualified {
		final boolean isConst;
		final boolean isVolatile;
		final Object target;

		Qualified(boolean isConst, boolean isVolatile, Object target) {
			this.isConst = isConst;
			this.isVolatile = isVolatile;
			this.target = target;
		}

		public boolean isConst() {
			return isConst;
		}

		public boolean isVolatile() {
			return isVolatile;
		}

		public IType getType() {
			return type(target);
		}
	}

	private class Qualifier extends Qualified implements IQualifierType {
		Qualifier(boolean isConst, boolean isVolatile, Object target) {
			super(isConst, isVolatile, target);
		}
	}

	private class Pointer extends Qualified implements IPointerType {
		Pointer(boolean isConst, boolean isVolatile, Object target) {
			super(isConst, isVolatile, target);
		}
	}

	private class Typedef extends Named implements ITypedef {
		final Object target;

		Typedef(String name, Object target) {
			super(name);
			this.target = target;
		}

		@Override
		public IType getType() {
			return type(target);
		}
	}

	private static class Enumeration extends Named implements IEnumeration {
		Enumeration(String name) {
			super(name);
		}
	}

	private class Composite extends Named implements ICompositeType {
		final int key;
		final List<Map<String, Object>> fields;

		Composite(String name, int key, List<Map<String, Object>> fields) {
			super(name);
			this.key = key;
			this.fields = fields;
		}

		@Override
		public int getKey() {
			return key;
		}

		@Override
		public boolean isAnonymous() {
			return name.isEmpty();
		}

		@Override
		public IField[] getFields() {
			return fields.stream().map(Field::new).toArray(IField[]::new);
		}
	}

	private class Field extends Named implements IField {
		final Object type;

		Field(Map<String, Object> field) {
			super((String) field.get("name")); //$NON-NLS-1$
			type = field.get("type"); //$NON-NLS-1$
		}

		@Override
		public IType getType() {
			return type(type);
		}
	}
}
