/*
 * Stand-in for the target's statistical profiler (DWT PC sampling and the DWT performance counters)
 * as the debug stub reports it in the profile reply (0x22). While profiling and PC sampling are
 * configured, the simulated core is sampled at the configured rate: each sample lands on a halfword
 * of one of the functions of the loaded ELF (a function gets samples in proportion to its size),
 * giving per-function counts, first/last times, separations and coverage bitmaps. The DWT counters
 * (cycles, CPI, exception, sleep, load/store, folded, instructions) advance by the cycles of each
 * sample period at the configured core clock. Part of the stand-in debug stub (SwvDebugStub).
 */
package com.fenvavio.swv.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class ProfileSimulation {

	/** A function of the loaded ELF and what the samples found in it. */
	private static class Function {
		final ElfSymbols.Symbol symbol;
		final int halfwords;
		int samples;
		double firstIn;
		double lastIn;
		double separation;
		byte[] coverage;

		Function(ElfSymbols.Symbol symbol) {
			this.symbol = symbol;
			this.halfwords = (int) Math.max(1, symbol.size / 2);
			this.coverage = new byte[(halfwords + 7) / 8];
		}
	}

	private final Random random = new Random(0x5157);
	private ElfSymbols elf;
	private final List<Function> functions = new ArrayList<>();
	private int totalHalfwords;

	// Configuration: profiling, PC sampling, CPI counters, coverage, core clock.
	private boolean profiling;
	private int sampleRate;
	private boolean cpi;
	private boolean coverage;
	private int clock;

	/** Target time up to which samples have been taken. */
	private double sampledUntil;
	// DWT counters: cycles, CPI, exception overhead, sleep, load/store, folded, instructions.
	private final double[] counters = new double[7];

	/**
	 * Takes the samples due up to now under the configuration so far, then the new configuration:
	 * profile is the 8 bytes of the profile configuration, pcSample the 6 of PC sampling.
	 */
	void update(ElfSymbols loaded, byte[] profile, byte[] pcSample, int coreClock, double now) {
		if (loaded != elf) {
			elf = loaded;
			functions.clear();
			totalHalfwords = 0;
			if (loaded != null) {
				for (ElfSymbols.Symbol symbol : loaded.symbols) {
					if (symbol.function && symbol.size > 0) {
						Function function = new Function(symbol);
						functions.add(function);
						totalHalfwords += function.halfwords;
					}
				}
			}
		}
		sample(now);
		profiling = profile[0] != 0;
		coverage = profile[6] != 0;
		sampleRate = pcSample[0] != 0 ? ByteBuffer.wrap(pcSample).order(ByteOrder.LITTLE_ENDIAN).getInt(1) : 0;
		cpi = pcSample[0] != 0 && pcSample[5] != 0;
		clock = coreClock;
	}

	private void sample(double now) {
		if (!profiling || sampleRate <= 0 || totalHalfwords == 0) {
			sampledUntil = now;
			return;
		}
		double period = 1e9 / sampleRate;
		double cycles = (double) clock / sampleRate;
		while (sampledUntil + period <= now) {
			sampledUntil += period;
			int halfword = random.nextInt(totalHalfwords);
			for (Function function : functions) {
				if (halfword < function.halfwords) {
					if (function.samples == 0) {
						function.firstIn = sampledUntil;
					} else {
						function.separation += sampledUntil - function.lastIn;
					}
					function.samples++;
					function.lastIn = sampledUntil;
					function.coverage[halfword / 8] |= 1 << (halfword % 8);
					break;
				}
				halfword -= function.halfwords;
			}
			double extra = cycles * (0.05 + 0.1 * random.nextDouble());
			double exception = cycles * 0.01 * random.nextDouble();
			double loadStore = cycles * (0.1 + 0.1 * random.nextDouble());
			double folded = cycles * 0.02 * random.nextDouble();
			// These sums never wrap, unlike the hardware DWT, whose CYCCNT is 32 bits and whose
			// CPI, exception, sleep, load/store and fold counters are 8 bits each.
			counters[0] += cycles;
			counters[1] += extra;
			counters[2] += exception;
			counters[4] += loadStore;
			counters[5] += folded;
			counters[6] += cycles - extra - exception - loadStore + folded; // the core never sleeps
		}
	}

	/** Clears the samples and counters; sampling goes on from now. */
	void reset(double now) {
		sample(now);
		for (Function function : functions) {
			function.samples = 0;
			function.firstIn = 0;
			function.lastIn = 0;
			function.separation = 0;
			function.coverage = new byte[function.coverage.length];
		}
		Arrays.fill(counters, 0);
	}

	/** The profile reply (after {@link #update}): the header, one group with the counters, a row per function. */
	byte[] reply(double now) {
		int size = 4 + 21 + (cpi ? 8 * counters.length : 0);
		for (Function function : functions) {
			size += 4 + function.symbol.name.length() + 1 + 36 + (coverage ? 2 + function.coverage.length : 0);
		}
		ByteBuffer reply = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		reply.put((byte) 1).put((byte) 0).put((byte) (coverage ? 1 : 0)).put((byte) 0);
		reply.put((byte) 0).putShort((short) functions.size()).put((byte) (cpi ? 8 * counters.length : 0)).put((byte) 0);
		reply.putInt(0).putInt(0).putDouble(now);
		if (cpi) {
			for (double counter : counters) {
				reply.putDouble(counter);
			}
		}
		for (int i = 0; i < functions.size(); i++) {
			Function function = functions.get(i);
			reply.putInt(i).put(function.symbol.name.getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
			reply.putInt((int) function.symbol.address).putInt((int) (function.symbol.address + function.symbol.size));
			reply.putInt(function.samples).putDouble(function.firstIn).putDouble(function.lastIn).putDouble(function.separation);
			if (coverage) {
				reply.putShort((short) function.coverage.length).put(function.coverage);
			}
		}
		return reply.array();
	}
}
