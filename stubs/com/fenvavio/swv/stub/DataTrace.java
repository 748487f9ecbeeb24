/*
 * Stand-in for the target's DWT data trace (part of the stand-in debug stub SwvDebugStub): the
 * comparators the IDE sets (SwvConfigureWatchpointForTrace), a simulated program that reads and
 * writes the watched locations of the stub's memory over time from PCs inside the ELF's functions,
 * and the trace log of those accesses that SwvRequestWatchpointTrace asks for (the layout
 * SwvExpTraceData parses). Plain Java, no Eclipse dependency.
 */
package com.fenvavio.swv.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;

class DataTrace {

	/** Target time of one pass of the simulated program's loop. */
	static final double STEP_NANOS = 10e6;
	/** Every WRITE_EVERY-th pass the program writes a watched location: its value plus one. */
	static final int WRITE_EVERY = 5;

	private static final int PC = 0x10;
	private static final int READ = 0x20;
	private static final int WRITE = 0x30;
	private static final int OFFSET = 0x00;

	/** One entry of the log: identical consecutive accesses count as repeats of one entry. */
	private static class Entry {
		double time;
		int event;
		int size;
		int value;
		int repeat;
	}

	/** The comparators: type, trace type, address (4), mask (4), access type; null when free. */
	private final byte[][] units;
	private final LongFunction<Byte> read;
	private final BiConsumer<Long, Byte> write;
	private final Supplier<ElfSymbols> elf;
	private final List<Entry> log = new ArrayList<>();
	private int dropped;
	private boolean enabled;
	private int capacity;
	private long step;

	DataTrace(byte[][] units, LongFunction<Byte> read, BiConsumer<Long, Byte> write, Supplier<ElfSymbols> elf) {
		this.units = units;
		this.read = read;
		this.write = write;
		this.elf = elf;
	}

	/** Data trace configuration (SwvConfigureWatchTrace): 1 on, 0 off, 4 clear the log. */
	void configure(int function, byte[] config, double now) {
		advance(now);
		if (function == 4) {
			dropped += log.size();
			log.clear();
		}
		enabled = config[0] == 1;
		capacity = Math.min(ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN).getInt(13), Short.MAX_VALUE);
	}

	/** Runs the simulated program up to the time now. */
	void advance(double now) {
		List<ElfSymbols.Symbol> functions = new ArrayList<>();
		if (elf.get() != null) {
			elf.get().symbols.stream().filter(s -> s.function && s.size > 0).forEach(functions::add);
		}
		for (; step * STEP_NANOS <= now; step++) {
			for (int unit = 0; unit < units.length; unit++) {
				if (units[unit] != null) {
					pass(unit, ByteBuffer.wrap(units[unit]).order(ByteOrder.LITTLE_ENDIAN), functions);
				}
			}
		}
	}

	/** One pass of the program over a watched location: a read, and every few passes a write of the value plus one. */
	private void pass(int unit, ByteBuffer comparator, List<ElfSymbols.Symbol> functions) {
		int size = comparator.get(0) == 'B' ? 1 : comparator.get(0) == 'H' ? 2 : 4;
		long address = comparator.getInt(2) & 0xffffffffL;
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = value << 8 | read.apply(address + i) & 0xff;
		}
		trace(unit, comparator, READ, size, value, pc(functions, unit));
		if ((step + unit) % WRITE_EVERY == 0) {
			value = value + 1 & (size == 4 ? -1 : (1 << 8 * size) - 1);
			for (int i = 0; i < size; i++) {
				write.accept(address + i, (byte) (value >> 8 * i));
			}
			trace(unit, comparator, WRITE, size, value, pc(functions, unit + 1));
		}
	}

	/** A PC inside one of the ELF's functions, a different one from pass to pass. */
	private int pc(List<ElfSymbols.Symbol> functions, int unit) {
		if (functions.isEmpty()) {
			return 0;
		}
		ElfSymbols.Symbol function = functions.get((int) ((step + unit) % functions.size()));
		return (int) (function.address + (step * 2) % function.size);
	}

	/** Logs an access the comparator matches, as its trace type asks (value, PC, address offset). */
	private void trace(int unit, ByteBuffer comparator, int access, int size, int value, int pc) {
		byte accessType = comparator.get(10);
		if (!enabled || accessType == 'R' && access != READ || accessType == 'W' && access != WRITE) {
			return;
		}
		byte traceType = comparator.get(1);
		if (traceType == 'P' || traceType == 'C') {
			log(unit | PC, 4, pc);
		}
		if (traceType == 'A' || traceType == 'D') {
			log(unit | OFFSET, 2, comparator.getInt(2) & 0xffff);
		}
		if (traceType != 'P' && traceType != 'A') {
			log(unit | access, size, value);
		}
	}

	private void log(int event, int size, int value) {
		Entry last = log.isEmpty() ? null : log.get(log.size() - 1);
		if (last != null && last.event == event && last.size == size && last.value == value && last.repeat < 0xffff) {
			last.repeat++;
			return;
		}
		Entry entry = new Entry();
		entry.time = step * STEP_NANOS;
		entry.event = event;
		entry.size = size;
		entry.value = value;
		log.add(entry);
		while (log.size() > capacity) {
			log.remove(0);
			dropped++;
		}
	}

	/** The log in the layout of SwvExpTraceData: 0 header only, 1 all, 2 a time window, else an index window. */
	byte[] reply(ByteBuffer request, double now) {
		advance(now);
		int function = request.get(0);
		int first = function == 1 || function == 2 ? dropped : Math.max(request.getInt(1), dropped);
		int last = function == 0 ? first - 1 : function == 1 || function == 2 ? dropped + log.size() - 1
				: Math.min(request.getInt(5), dropped + log.size() - 1);
		List<Entry> items = new ArrayList<>();
		for (int index = first; index <= last; index++) {
			Entry entry = log.get(index - dropped);
			if (function != 2 || entry.time >= request.getDouble(1) && entry.time <= request.getDouble(9)) {
				items.add(entry);
			}
		}
		int mask = 0;
		for (int unit = 0; unit < units.length; unit++) {
			mask |= units[unit] != null ? 1 << unit : 0;
		}
		ByteBuffer reply = ByteBuffer.allocate(52 + 16 * items.size()).order(ByteOrder.LITTLE_ENDIAN);
		reply.putInt(items.size()).putInt(0);
		reply.putDouble(log.isEmpty() ? 0 : log.get(0).time).putDouble(log.isEmpty() ? now : log.get(log.size() - 1).time);
		reply.putInt(mask).position(40);
		reply.putShort((short) items.size()).putInt(first).putInt(0).put((byte) 1).put((byte) 0);
		for (Entry entry : items) {
			reply.putDouble(entry.time).put((byte) entry.event).put((byte) entry.size).putInt(entry.value)
					.putShort((short) entry.repeat);
		}
		return reply.array();
	}
}
