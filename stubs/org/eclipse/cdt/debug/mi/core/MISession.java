/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.MISession (CDT is not served): the MI channel
 * to Debian's gdb, started as `gdb --interpreter=mi2` on the program's ELF. A command goes to gdb
 * with a token; the result record of that token is read back and parsed into its results.
 */
package org.eclipse.cdt.debug.mi.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.mi.core.command.CommandFactory;

public class MISession {

	private final Process gdb;
	private final BufferedReader reader;
	private final Writer writer;
	private final MIInferior inferior = new MIInferior();
	private final CommandFactory commandFactory = new CommandFactory();
	private int token;

	/**
	 * @param gdb gdb in MI mode, its error output joined to its output
	 */
	public MISession(Process gdb) {
		this.gdb = gdb;
		reader = new BufferedReader(new InputStreamReader(gdb.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(gdb.getOutputStream(), StandardCharsets.UTF_8);
	}

	public CommandFactory getCommandFactory() {
		return commandFactory;
	}

	public MIInferior getMIInferior() {
		return inferior;
	}

	/**
	 * Sends an MI command and waits for its result record. The results come back as a map of name to
	 * value, a value being a String, a Map (tuple) or a List. An ^error record is an MIException with
	 * gdb's message, and so is a gdb that has gone.
	 */
	public synchronized Map<String, Object> postCommand(String command) throws MIException {
		// CDT's MISession posts Command objects and hands results back through them; here the
		// command is text and the parsed results are returned.
		String prefix = ++token + "^"; //$NON-NLS-1$
		try {
			writer.write(token + command + "\n"); //$NON-NLS-1$
			writer.flush();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(prefix)) {
					int comma = line.indexOf(',');
					Map<String, Object> results = comma < 0 ? Map.of() : new Parser(line, comma + 1).results('\n');
					if (line.startsWith("error", prefix.length())) { //$NON-NLS-1$
						String msg = String.valueOf(results.get("msg")); //$NON-NLS-1$
						throw new MIException(msg, msg);
					}
					return results;
				}
			}
		} catch (IOException e) {
			throw new MIException(e.getMessage(), command);
		}
		throw new MIException("gdb has exited", command); //$NON-NLS-1$
	}

	/**
	 * Ends gdb; the program's state becomes terminated.
	 */
	public void terminate() {
		inferior.setTerminated();
		gdb.destroy();
	}

	/**
	 * Reads the results of an MI record: name=value pairs, values being "c-strings", {tuples} and
	 * [lists] (of values or of name=value pairs).
	 */
	private static class Parser {
		private final String text;
		private int pos;

		Parser(String text, int pos) {
			this.text = text;
			this.pos = pos;
		}

		private char peek() {
			return pos < text.length() ? text.charAt(pos) : '\n';
		}

		Map<String, Object> results(char end) {
			Map<String, Object> results = new LinkedHashMap<>();
			while (peek() != end && peek() != '\n') {
				int equals = text.indexOf('=', pos);
				String name = text.substring(pos, equals);
				pos = equals + 1;
				results.put(name, value());
				if (peek() == ',') {
					pos++;
				}
			}
			pos++;
			return results;
		}

		private Object value() {
			char c = text.charAt(pos++);
			if (c == '"') {
				return string();
			}
			if (c == '{') {
				return results('}');
			}
			List<Object> list = new ArrayList<>();
			while (peek() != ']' && peek() != '\n') {
				if ("\"{[".indexOf(peek()) < 0) { //$NON-NLS-1$
					pos = text.indexOf('=', pos) + 1;
				}
				list.add(value());
				if (peek() == ',') {
					pos++;
				}
			}
			pos++;
			return list;
		}

		private String string() {
			StringBuilder s = new StringBuilder();
			for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
				if (c == '\\') {
					c = text.charAt(pos++);
					if (c >= '0' && c <= '7') {
						c = (char) Integer.parseInt(text.substring(pos - 1, pos + 2), 8);
						pos += 2;
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					}
				}
				s.append(c);
			}
			return s.toString();
		}
	}
}
