/*
 * Stand-in for the exception and RTOS task activity of the simulated Cortex-M target behind the
 * debug stub (SwvDebugStub). A few exceptions and interrupts (SVCall, SysTick, IRQ0, IRQ3) and a
 * few RTOS tasks become ready at rates of their own and run for a number of core cycles that
 * varies from run to run; a run that becomes ready while another of its kind runs starts when
 * that one ends (tail-chaining), and every run returns to thread mode (or to the idle task). From
 * what ran, at the configured core clock, it keeps the exception statistics (packet 0x23) and the
 * entry/exit logs of the exception (36) and RTOS (38) event trace, timed in nanoseconds since the
 * stub started.
 */
package com.fenvavio.swv.stub;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

final class EventSimulation {

	private static final String[][] NAMES = {
			{ "Thread", "Reset", "NMI", "HardFault", "MemManage", "BusFault", "UsageFault", "Reserved7", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
					"Reserved8", "Reserved9", "Reserved10", "SVCall", "DebugMonitor", "Reserved13", "PendSV", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
					"SysTick", "IRQ0", "IRQ1", "IRQ2", "IRQ3" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Idle", "MainTask", "CommsTask", "LedTask" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/** Per kind (0 exceptions, 1 RTOS tasks): number, runs per second, fewest and most cycles a run. */
	private static final int[][][] SOURCES = {
			{ { 11, 150, 80, 200 }, { 15, 1000, 150, 400 }, { 16, 400, 300, 900 }, { 19, 90, 500, 1400 } },
			{ { 1, 200, 20000, 60000 }, { 2, 50, 40000, 150000 }, { 3, 10, 5000, 10000 } } };
	/** Entry, exit and return to thread mode in one log item. */
	private static final int ENTER_EXIT_RETURN = 7;
	/** Largest run the exception log can carry: its items hold the run time in a 2-byte field. */
	private static final double MAX_EXCEPTION_RUN = Short.MAX_VALUE;
	private static final int MAX_ITEMS_A_REPLY = 1024;

	private final Random random = new Random(0x5357);
	private final boolean[] running = new boolean[2];
	private final double[] busyUntil = new double[2];
	private final double[][] ready = { new double[SOURCES[0].length], new double[SOURCES[1].length] };

	// Exception statistics, per source of kind 0.
	private boolean collecting;
	private double collectingSince;
	private final int[] count = new int[SOURCES[0].length];
	private final double[] timeIn = new double[count.length];
	private final double[] minIn = new double[count.length];
	private final double[] maxIn = new double[count.length];
	private final double[] minBetween = new double[count.length];
	private final double[] maxBetween = new double[count.length];
	private final double[] totalBetween = new double[count.length];
	private final double[] last = new double[count.length];
	private final double[] first = new double[count.length];

	/** The event logs, per kind: capacity, items and the mode their positions are counted in. */
	private static final class Log {
		boolean enabled;
		int capacity;
		int size;
		double[] time = new double[64];
		byte[] number = new byte[64];
		int[] run = new int[64];
		/** Position of each item when gaps count by their logarithm (log mode). */
		int[] logPosition = new int[64];
		boolean byEvent = true;

		void add(int source, double entry, double length) {
			if (size == time.length) {
				time = Arrays.copyOf(time, size * 2);
				number = Arrays.copyOf(number, size * 2);
				run = Arrays.copyOf(run, size * 2);
				logPosition = Arrays.copyOf(logPosition, size * 2);
			}
			time[size] = entry;
			number[size] = (byte) source;
			run[size] = (int) length;
			logPosition[size] = size == 0 ? 0 : logPosition[size - 1] + logOf(run[size - 1]) + logOf(entry - time[size - 1]);
			size++;
		}

		/** Event-log position of item i in the current mode; every item takes two events. */
		int position(int i) {
			return byEvent ? 2 * i : logPosition[i];
		}

		int positions() {
			return size == 0 ? 0 : byEvent ? 2 * size : logPosition[size - 1] + logOf(run[size - 1]);
		}
	}

	private final Log[] logs = { new Log(), new Log() };

	private static int logOf(double nanos) {
		return (int) (Math.log10(nanos) + 0.5);
	}

	/** The names of kind 0 (exceptions, by number) or 1 (tasks). */
	String[] names(int kind) {
		return NAMES[kind];
	}

	/** Runs both kinds up to now; statistics are collected while statisticsOn. */
	void advance(double now, int clock, boolean statisticsOn) {
		if (statisticsOn && !collecting) {
			resetStatistics(now);
		}
		collecting = statisticsOn;
		for (int kind = 0; kind < 2; kind++) {
			boolean active = logs[kind].enabled || (kind == 0 && collecting);
			if (active && !running[kind]) {
				busyUntil[kind] = now;
				for (int s = 0; s < SOURCES[kind].length; s++) {
					ready[kind][s] = now + random.nextDouble() * 1e9 / SOURCES[kind][s][1];
				}
			}
			running[kind] = active;
			while (active) {
				int s = 0;
				for (int i = 1; i < SOURCES[kind].length; i++) {
					s = ready[kind][i] < ready[kind][s] ? i : s;
				}
				int[] source = SOURCES[kind][s];
				// Entry on a core cycle, when the one running before has returned.
				double entry = Math.ceil(Math.max(ready[kind][s], busyUntil[kind]) * clock / 1e9) * 1e9 / clock;
				double length = (source[2] + random.nextInt(source[3] - source[2] + 1)) * 1e9 / clock;
				if (kind == 0) {
					length = Math.min(length, MAX_EXCEPTION_RUN);
				}
				if (entry + length > now) {
					break;
				}
				run(kind, s, entry, length);
				busyUntil[kind] = entry + length;
				ready[kind][s] += 1e9 / source[1] * (0.9 + 0.2 * random.nextDouble());
			}
		}
	}

	private void run(int kind, int s, double entry, double length) {
		Log log = logs[kind];
		if (log.enabled && log.size < log.capacity) {
			log.add(SOURCES[kind][s][0], entry, length);
		}
		if (kind == 0 && collecting) {
			if (count[s] > 0) {
				double between = entry - last[s];
				minBetween[s] = count[s] == 1 ? between : Math.min(minBetween[s], between);
				maxBetween[s] = Math.max(maxBetween[s], between);
				totalBetween[s] += between;
			} else {
				first[s] = entry;
				minIn[s] = length;
			}
			count[s]++;
			timeIn[s] += length;
			minIn[s] = Math.min(minIn[s], length);
			maxIn[s] = Math.max(maxIn[s], length);
			last[s] = entry;
		}
	}

	void resetStatistics(double now) {
		collectingSince = now;
		for (double[] values : new double[][] { timeIn, minIn, maxIn, minBetween, maxBetween, totalBetween, last, first }) {
			Arrays.fill(values, 0);
		}
		Arrays.fill(count, 0);
	}

	/** Event trace configuration: 1 on (with a capacity), 0 off, 4 restart the log; 3 names only. */
	void configure(int kind, int mode, int capacity) {
		Log log = logs[kind];
		if (mode == 1) {
			log.enabled = true;
			log.capacity = capacity;
		} else if (mode == 0) {
			log.enabled = false;
		}
		if (mode != 3) {
			log.size = 0;
		}
	}

	/**
	 * Reply to 0x23: one group with a row for every simulated exception. Overhead (time in the
	 * handlers) and sleep (the rest since collecting began) follow when exception sampling collects
	 * them; the preemption counts follow when asked for, and are 0 as runs never nest.
	 */
	void statistics(SwvDebugStub.Reply reply, double now, boolean preemption, boolean overheadAndSleep) {
		int flags = (preemption ? 1 : 0) | (overheadAndSleep ? 6 : 0);
		reply.write(new byte[] { 1, 0, (byte) flags, (byte) (overheadAndSleep ? 16 : 0) }, 0, 4);
		reply.write(0);
		reply.putShort(count.length);
		reply.write(0); // depth
		reply.write(0); // nothing lost
		reply.putDouble(now);
		if (overheadAndSleep) {
			double overhead = Arrays.stream(timeIn).sum();
			reply.putDouble(overhead).putDouble(Math.max(0, now - collectingSince - overhead));
		}
		for (int s = 0; s < count.length; s++) {
			int number = SOURCES[0][s][0];
			reply.write(number);
			reply.putString(NAMES[0][number]).putInt(count[s]);
			reply.putDouble(timeIn[s]).putDouble(minIn[s]).putDouble(maxIn[s]).putDouble(minBetween[s]);
			reply.putDouble(maxBetween[s]).putDouble(totalBetween[s]).putDouble(last[s]).putDouble(first[s]);
			if (preemption) {
				reply.putZeros(20);
			}
		}
	}

	/**
	 * Reply to 36 (kind 0) or 38 (kind 1): the summary, then for a window the items in it, at most
	 * 1024. Windows: 1 all, 2 by time, 3 by item number (last included), 4 by event-log position;
	 * 8 switches positions to events (0) or logarithmic gaps (1) and answers the position of an item.
	 */
	void log(int kind, ByteBuffer request, SwvDebugStub.Reply reply, double now) {
		Log log = logs[kind];
		int which = request.get(0);
		int from = 0;
		int to = log.size - 1;
		if (which == 8) {
			log.byEvent = request.getInt(1) == 0;
		} else if (which == 2) {
			double start = request.getDouble(1);
			double end = request.getDouble(9);
			while (from < log.size && log.time[from] + log.run[from] < start) {
				from++;
			}
			while (to >= from && log.time[to] > end) {
				to--;
			}
		} else if (which == 3 || which == 4) {
			int start = request.getInt(1);
			int end = request.getInt(5);
			if (which == 3) {
				from = Math.max(0, start);
				to = Math.min(to, end);
			} else {
				while (from < log.size && nextPosition(log, from) <= start) {
					from++;
				}
				while (to >= from && log.position(to) > end) {
					to--;
				}
			}
		}
		to = Math.min(to, from + MAX_ITEMS_A_REPLY - 1);
		int item = which == 8 ? Math.min(Math.max(request.getInt(5), 0), Math.max(log.size - 1, 0)) : 0;
		reply.putInt(log.size).putInt(which == 8 ? (log.size == 0 ? 0 : log.position(item)) : log.positions());
		reply.putDouble(log.size == 0 ? 0 : log.time[0]);
		reply.putDouble(log.enabled && log.size < log.capacity ? now
				: log.size == 0 ? 0 : log.time[log.size - 1] + log.run[log.size - 1]);
		byte[] present = new byte[16];
		for (int[] source : SOURCES[kind]) {
			present[source[0] / 4] |= 1 << ((source[0] & 3) * 2);
		}
		reply.write(present, 0, 16);
		if (which == 0 || which == 8) {
			return;
		}
		int items = Math.max(0, to - from + 1);
		reply.putShort(items).putInt(from).putInt(items == 0 ? 0 : log.position(from));
		reply.write(1);
		reply.write(0);
		for (int i = from; i < from + items; i++) {
			reply.putDouble(log.time[i]);
			reply.write(log.number[i]);
			reply.write(ENTER_EXIT_RETURN);
			if (kind == 0) {
				reply.putShort(log.run[i]);
			} else {
				reply.putInt(log.run[i]);
			}
		}
	}

	/** The position after item i: the next item's, or the end of the log. */
	private static int nextPosition(Log log, int i) {
		return i + 1 < log.size ? log.position(i + 1) : log.positions();
	}
}
