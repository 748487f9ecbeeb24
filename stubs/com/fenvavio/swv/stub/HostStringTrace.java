/*
 * Stand-in for the ITM host strings of the debug stub and the target program behind it. It loads
 * the hoststrings.xml files the IDE names (toHost > channelGroup > string name/index/packing, the
 * text a printf-like format whose %[b], %[h] and %[w] take a byte, half-word or word parameter),
 * and while the trace is on the simulated program writes one of their strings every PERIOD of
 * target time, in turn from the first: its channel group as the stimulus register, its index, and its parameters
 * (the string's own pass count, then the target time in milliseconds), each cut to the width its
 * marker names. The log keeps the last buffer_size strings, formatted as the host shows them.
 * Part of the stand-in debug stub (SwvDebugStub); plain Java, no Eclipse dependency.
 */
package com.fenvavio.swv.stub;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class HostStringTrace {

	/** Target time between two strings of the simulated program, in nanoseconds. */
	private static final double PERIOD = 50e6;
	private static final int DEFAULT_BUFFER = 1024;
	/** %% or a marker: width letter, optional +1 (the next lane of the packed word), C flags/width/precision, conversion. */
	private static final Pattern MARKER = Pattern.compile("%(?:%|\\[([bhw])(?:\\+1)?\\]([-+ 0#]*\\d*(?:\\.\\d+)?)(?:hh|h|ll|l)?([diuxXoc]))"); //$NON-NLS-1$

	/** A string of a loaded file. */
	private record Definition(int register, int index, String format) {
	}

	/** A string the program wrote. */
	private record Written(double time, int register, int index, String text) {
	}

	private final Map<String, List<Definition>> files = new LinkedHashMap<>();
	private final Map<Definition, Integer> passes = new HashMap<>();
	private final ArrayDeque<Written> log = new ArrayDeque<>();
	private boolean on;
	private int bufferSize = DEFAULT_BUFFER;
	private double next;
	private long writtenCount;

	/** Parses the file; false (and nothing loaded) when it cannot be read or has no toHost root. */
	synchronized boolean load(String xml, double now) {
		advance(now);
		try {
			Element toHost = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xml)).getDocumentElement();
			if (!toHost.getTagName().equals("toHost")) { //$NON-NLS-1$
				return false;
			}
			List<Definition> definitions = new ArrayList<>();
			NodeList groups = toHost.getElementsByTagName("channelGroup"); //$NON-NLS-1$
			for (int g = 0; g < groups.getLength(); g++) {
				NodeList strings = ((Element) groups.item(g)).getElementsByTagName("string"); //$NON-NLS-1$
				for (int s = 0; s < strings.getLength(); s++) {
					Element string = (Element) strings.item(s);
					String index = string.getAttribute("index"); //$NON-NLS-1$
					definitions.add(new Definition(g, index.matches("\\d+") ? Integer.parseInt(index) : s, string.getTextContent())); //$NON-NLS-1$
				}
			}
			files.put(xml, definitions);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Unloads one file, or every file when xml is null. */
	synchronized void unload(String xml, double now) {
		advance(now);
		if (xml == null) {
			files.clear();
		} else {
			files.remove(xml);
		}
	}

	/** Switches the program's host strings on (from now) or off. */
	synchronized void configure(boolean enable, int size, double now) {
		advance(now);
		if (enable && !on) {
			next = now + PERIOD;
		}
		on = enable;
		bufferSize = size > 0 ? size : DEFAULT_BUFFER;
	}

	synchronized void reset(double now) {
		advance(now);
		log.clear();
	}

	/** The 0x25 reply: count, first and last time; unless AVAILABLE (0), every string of the log. */
	synchronized byte[] reply(byte type, double now) {
		advance(now);
		List<byte[]> texts = new ArrayList<>();
		int length = 32;
		for (Written string : log) {
			byte[] text = string.text.getBytes(StandardCharsets.ISO_8859_1);
			texts.add(text);
			length += 13 + text.length;
		}
		ByteBuffer reply = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		reply.putInt(log.size()).putDouble(log.isEmpty() ? 0 : log.getFirst().time).putDouble(now);
		if (type != 0) {
			reply.putInt(log.size()).putInt((int) (writtenCount - log.size()));
			reply.put((byte) 1).put(new byte[3]);
			int i = 0;
			for (Written string : log) {
				reply.putDouble(string.time).put((byte) 0).put((byte) 0).put((byte) string.register).put((byte) string.index);
				reply.put(texts.get(i++)).put((byte) 0);
			}
		}
		return Arrays.copyOf(reply.array(), reply.position());
	}

	/** Runs the program up to now: each PERIOD it writes the next string of the loaded files. */
	private void advance(double now) {
		List<Definition> all = new ArrayList<>();
		files.values().forEach(all::addAll);
		for (; on && next <= now; next += PERIOD) {
			if (all.isEmpty()) {
				continue;
			}
			Definition definition = all.get((int) (writtenCount % all.size()));
			int pass = passes.merge(definition, 1, Integer::sum);
			writtenCount++;
			log.addLast(new Written(next, definition.register, definition.index, format(definition.format, pass, next)));
			while (log.size() > bufferSize) {
				log.removeFirst();
			}
		}
	}

	/** The text with each marker replaced by its parameter, as C's printf would print it. */
	private static String format(String format, long pass, double time) {
		Matcher marker = MARKER.matcher(format);
		StringBuilder text = new StringBuilder();
		int parameter = 0;
		while (marker.find()) {
			String replacement = "%"; //$NON-NLS-1$
			if (marker.group(1) != null) {
				int bits = switch (marker.group(1)) {
				case "b" -> 8; //$NON-NLS-1$
				case "h" -> 16; //$NON-NLS-1$
				default -> 32;
				};
				long value = (parameter++ == 0 ? pass : (long) (time / 1e6)) & ((1L << bits) - 1);
				char conversion = marker.group(3).charAt(0);
				if (conversion == 'd' || conversion == 'i') {
					value = value << (64 - bits) >> (64 - bits);
				}
				String spec = "%" + marker.group(2) + (conversion == 'u' || conversion == 'i' ? 'd' : conversion); //$NON-NLS-1$
				try {
					replacement = conversion == 'c' ? String.valueOf((char) value) : String.format(spec, value);
				} catch (IllegalFormatException e) {
					// One way here is a precision on d, i, u, x, X or o. C's printf pads to that
					// precision, but Java's String.format throws for it, so such a marker stays as
					// written.
					replacement = marker.group();
				}
			}
			marker.appendReplacement(text, Matcher.quoteReplacement(replacement));
		}
		return marker.appendTail(text).toString();
	}
}
