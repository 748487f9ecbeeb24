/*
 * Stand-in for the debug stub (the program that commands the probe) and the Cortex-M target
 * behind it. A TCP server on localhost that answers the SWV packets of com.fenvavio.swv.packets:
 * a request is kind (1 byte), payload length (4 bytes) and payload; a reply is kind, status
 * (0 ok, 1 NAK), payload length and payload, all little-endian. It loads the symbols of the ELF
 * file the IDE names, keeps a simulated memory (initialised from the ELF's loadable sections) and
 * answers from its state, its configuration and the time since it started. Exception statistics
 * and the exception and RTOS event logs come from EventSimulation, the profile from
 * ProfileSimulation, host strings from HostStringTrace, the data trace log from DataTrace.
 * Plain Java: `java -cp target/classes com.fenvavio.swv.stub.SwvDebugStub [port]`; the port
 * defaults to the system property swv.stub.port, else 61234.
 */
package com.fenvavio.swv.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvDebugStub implements Closeable {

	public static final int DEFAULT_PORT = 61234;

	/** Highest SWO baud rate of the simulated probe. */
	private static final int MAX_SWO_BAUD = 4000000;
	/** Bits one PC sample takes on the SWO line: a 5-byte packet, 10 bits per byte (NRZ). */
	private static final int BITS_PER_PC_SAMPLE = 50;

	private final ServerSocket server;
	private final List<Socket> clients = new ArrayList<>();
	private final long startNanos = System.nanoTime();

	// The simulated target and the probe's configuration.
	private final int actualClock = Integer.getInteger("swv.stub.clock", 50000000); //$NON-NLS-1$
	private int configuredClock;
	private String elfPath;
	private ElfSymbols elf;
	private final Map<Long, byte[]> memory = new HashMap<>();
	private int requests;
	private byte[] pcSample = new byte[6];
	private boolean interruptSampling;
	private byte[] timeStamp = new byte[3];
	private final byte[][] watchUnits = new byte[4][];
	private final DataTrace dataTrace = new DataTrace(watchUnits, this::readByte, this::writeByte, () -> elf);
	private byte[] profile = new byte[8];
	private final ProfileSimulation profiler = new ProfileSimulation();
	private byte[] interruptStatistics = new byte[8];
	private final Map<Integer, byte[]> eventTrace = new HashMap<>();
	private final EventSimulation events = new EventSimulation();
	private final Map<Integer, byte[]> itmTrace = new HashMap<>();
	private final Map<String, String> hostStringFiles = new LinkedHashMap<>();
	private byte hostStringRules;
	private final HostStringTrace hostStrings = new HostStringTrace();

	/** Binds to the port on localhost; 0 takes a free port (see {@link #getPort()}). */
	public SwvDebugStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("swv.stub.port", DEFAULT_PORT); //$NON-NLS-1$
		SwvDebugStub stub = new SwvDebugStub(port);
		System.out.println("SWV debug stub listening on localhost:" + stub.getPort()); //$NON-NLS-1$
		stub.acceptLoop();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Serves connections on a daemon thread. */
	public void start() {
		Thread thread = new Thread(this::acceptLoop, "swv-debug-stub"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops listening and drops every connection. */
	@Override
	public void close() throws IOException {
		server.close();
		synchronized (clients) {
			for (Socket client : clients) {
				client.close();
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				synchronized (clients) {
					// A client accepted while the stub closes is closed with the others.
					if (server.isClosed()) {
						client.close();
						continue;
					}
					clients.add(client);
				}
				Thread thread = new Thread(() -> serve(client), "swv-debug-stub-client"); //$NON-NLS-1$
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// Closed.
			}
		}
	}

	private void serve(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] head = new byte[5];
			while (true) {
				in.readFully(head);
				byte[] payload = new byte[ByteBuffer.wrap(head, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(payload);
				Reply reply = new Reply();
				try {
					answer(head[0] & 0xff, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN), reply);
				} catch (RuntimeException e) {
					// A request shorter than its kind needs.
					reply = new Reply();
					reply.nak = true;
				}
				byte[] body = reply.toByteArray();
				Reply frame = new Reply();
				frame.write(head[0]);
				frame.write(reply.nak ? 1 : 0);
				frame.putInt(body.length);
				frame.write(body, 0, body.length);
				frame.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			// The IDE went away.
		}
	}

	/** A reply payload being built. */
	static class Reply extends ByteArrayOutputStream {
		boolean nak;

		Reply putInt(int value) {
			write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
			return this;
		}

		Reply putShort(int value) {
			write(value);
			write(value >> 8);
			return this;
		}

		Reply putDouble(double value) {
			write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array(), 0, 8);
			return this;
		}

		Reply putString(String value) {
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			write(bytes, 0, bytes.length);
			write(0);
			return this;
		}

		Reply putZeros(int count) {
			write(new byte[count], 0, count);
			return this;
		}
	}

	private static String string(ByteBuffer request, int offset) {
		return SwvPacket.bytes2String(request.array(), offset);
	}

	private static byte[] bytes(ByteBuffer request, int offset, int length) {
		byte[] bytes = new byte[length];
		request.get(offset, bytes);
		return bytes;
	}

	/** Target time in nanoseconds since the stub started. */
	private double now() {
		return System.nanoTime() - startNanos;
	}

	private int clock() {
		return configuredClock > 0 ? configuredClock : actualClock;
	}

	private static int prescaler(int clock) {
		return Math.max(1, (clock + MAX_SWO_BAUD - 1) / MAX_SWO_BAUD);
	}

	/** PC sample rates of the DWT for the clock (CYCCNT tap 64 or 1024, divided by 1..16) the SWO line carries. */
	private static TreeSet<Integer> sampleRates(int clock) {
		int max = clock / prescaler(clock) / BITS_PER_PC_SAMPLE;
		TreeSet<Integer> rates = new TreeSet<>();
		for (int divider = 1; divider <= 16; divider++) {
			for (int tap : new int[] { 64, 1024 }) {
				if (clock / (tap * divider) <= max) {
					rates.add(clock / (tap * divider));
				}
			}
		}
		return rates;
	}

	private byte readByte(long address) {
		byte[] page = memory.get((address & 0xffffffffL) >>> 12);
		return page == null ? 0 : page[(int) (address & 0xfff)];
	}

	private void writeByte(long address, byte value) {
		memory.computeIfAbsent((address & 0xffffffffL) >>> 12, k -> new byte[4096])[(int) (address & 0xfff)] = value;
	}

	/** The symbol type flags of the find-symbol packets. */
	private static int type(ElfSymbols.Symbol symbol) {
		return (symbol.function ? 1 : 0) | (symbol.global ? 512 : 256);
	}

	private static void putSymbol(Reply reply, ElfSymbols.Symbol symbol) {
		if (symbol == null) {
			reply.putShort(0);
		} else {
			reply.putShort(type(symbol)).putInt((int) symbol.address).putShort((int) symbol.size).putString(symbol.name);
		}
	}

	private ElfSymbols.Symbol find(int typeMask, Predicate<ElfSymbols.Symbol> test) {
		if (elf != null) {
			for (ElfSymbols.Symbol symbol : elf.symbols) {
				if ((typeMask == 0 || (type(symbol) & typeMask) != 0) && test.test(symbol)) {
					return symbol;
				}
			}
		}
		return null;
	}

	private void loadElf(String path, Reply reply) {
		try {
			ElfSymbols loaded = new ElfSymbols(Path.of(path));
			elf = loaded;
			elfPath = path;
			memory.clear();
			for (ElfSymbols.Segment segment : loaded.segments) {
				for (int i = 0; i < segment.bytes.length; i++) {
					writeByte(segment.address + i, segment.bytes[i]);
				}
			}
			reply.write(1);
			reply.putInt(loaded.symbols.size()).putInt(0).putString(path);
		} catch (IOException | RuntimeException e) {
			reply.write(0);
			reply.putInt(0).putInt(0).putString(path);
		}
	}

	/** Runs the simulated exceptions and tasks up to now, in the configuration they have now. */
	private void advanceEvents() {
		events.advance(now(), clock(), interruptStatistics[0] != 0 && interruptSampling);
	}

	private synchronized void answer(int kind, ByteBuffer request, Reply reply) throws IOException {
		requests++;
		advanceEvents();
		switch (kind) {
		case 0x03: { // baud rate and connect: 1 set the core clock, 2 get it, 3 detect it
			if (request.get(0) == 1) {
				configuredClock = request.getInt(1);
			}
			int clock = request.get(0) == 3 ? actualClock : clock();
			int prescaler = prescaler(clock);
			reply.write(0); // active, not passive
			reply.putInt(clock / prescaler).putInt(sampleRates(clock).last()).putInt(prescaler).putInt(clock);
			reply.write(0); // NRZ, not Manchester
			break;
		}
		case 0x04: { // PC sample rates for a clock
			TreeSet<Integer> rates = sampleRates(request.limit() >= 4 && request.getInt(0) > 0 ? request.getInt(0) : clock());
			reply.write(rates.size());
			rates.forEach(reply::putInt);
			break;
		}
		case 0x05: // bad packet count: a probe set to another clock than the target's reads garbage
			reply.putInt(clock() != actualClock ? requests : 0).putZeros(3).putInt(requests).putInt(0);
			break;
		case 0x08: // ELF symbols: 0 current file, 1 load, 2 unload
			if (request.get(0) == 1) {
				loadElf(string(request, 5), reply);
				break;
			}
			if (request.get(0) == 2) {
				elf = null;
				elfPath = null;
			}
			reply.write(elf != null ? 1 : 0);
			reply.putInt(elf != null ? elf.symbols.size() : 0).putInt(0).putString(elfPath != null ? elfPath : ""); //$NON-NLS-1$
			break;
		case 0x09: // reset SWV statistics
			requests = 0;
			break;
		case 0x0A: // reset profile
			profiler.update(elf, profile, pcSample, clock(), now());
			profiler.reset(now());
			break;
		case 0x0B: // reset exception statistics
			events.resetStatistics(now());
			break;
		case 17: { // PC sampling: the highest rate the DWT has at or below the one asked for
			pcSample = new byte[6];
			if (request.get(0) != 0) {
				int asked = request.getInt(1);
				TreeSet<Integer> rates = sampleRates(clock());
				Integer rate = rates.floor(asked);
				pcSample[0] = 1;
				ByteBuffer.wrap(pcSample).order(ByteOrder.LITTLE_ENDIAN).putInt(1, rate != null ? rate : rates.first());
				pcSample[5] = request.get(5);
			}
			profiler.update(elf, profile, pcSample, clock(), now());
			reply.write(pcSample, 0, 6);
			break;
		}
		case 18: // exception sampling
			interruptSampling = request.get(0) != 0;
			advanceEvents();
			reply.write(interruptSampling ? 1 : 0);
			break;
		case 19: { // ITM timestamps: prescaler 1, 4, 16 or 64
			int divider = request.get(1) & 0xff;
			int prescale = divider >= 64 ? 64 : divider >= 16 ? 16 : divider >= 4 ? 4 : 1;
			timeStamp = new byte[] { request.get(0), (byte) (request.get(0) != 0 ? prescale : 0), request.get(2) };
			reply.write(timeStamp, 0, 3);
			break;
		}
		case 20: { // DWT comparators: 0 release, 1 claim and configure, 2 query
			dataTrace.advance(now());
			int unit = request.get(1) & 0xff;
			if (unit >= watchUnits.length) {
				reply.write(2);
				reply.putZeros(12);
				break;
			}
			if (request.get(0) == 1) {
				watchUnits[unit] = bytes(request, 2, 11);
			} else if (request.get(0) == 0) {
				watchUnits[unit] = null;
			}
			reply.write(watchUnits[unit] != null ? 1 : 0);
			reply.write(watchUnits[unit] != null ? 1 : 0);
			reply.write(watchUnits[unit] != null ? watchUnits[unit] : new byte[11], 0, 11);
			break;
		}
		case 24: // profile and exception statistics configuration
		case 25: {
			byte[] config = request.get(0) != 0 ? bytes(request, 0, 8) : new byte[8];
			if (kind == 24) {
				profile = config;
				profiler.update(elf, profile, pcSample, clock(), now());
			} else {
				interruptStatistics = config;
			}
			reply.write(config, 0, 8);
			break;
		}
		case 26: // exception (26) and RTOS (28) event trace: 0 off, 1 on, 3/4 names only
		case 28: {
			byte[] config = bytes(request, 0, 18);
			if (config[0] != 1) {
				config = eventTrace.getOrDefault(kind, new byte[18]).clone();
				config[0] = request.get(0);
			}
			eventTrace.put(kind, config);
			events.configure(kind == 26 ? 0 : 1, request.get(0), ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN).getInt(13));
			advanceEvents();
			reply.write(config, 0, 18);
			String[] names = events.names(kind == 26 ? 0 : 1);
			reply.write(names.length);
			for (String name : names) {
				reply.putString(name);
			}
			break;
		}
		case 27: // ITM host strings (27) and DWT data trace (30): 1 on, 0 off, 4 clear
		case 30: {
			byte[] config = itmTrace.getOrDefault(kind, new byte[18]);
			if (request.get(0) == 1 || request.get(0) == 0) {
				config = new byte[18];
				config[0] = request.get(0);
				ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN).putInt(13, request.get(0) == 1 ? request.getInt(13) : 0);
				config[17] = request.get(0); // running
				itmTrace.put(kind, config);
				if (kind == 27) {
					hostStrings.configure(config[0] == 1, request.getInt(13), now());
				}
			}
			if (kind == 30) {
				dataTrace.configure(request.get(0), config, now());
			}
			reply.write(config, 0, 18);
			break;
		}
		case 0x0D: // reset host strings
			hostStrings.reset(now());
			break;
		case 0x1D: { // host strings XML files: 0 list, 1 load, 2 unload, 3 unload all
			if (request.get(0) == 3) {
				hostStringFiles.clear();
				hostStrings.unload(null, now());
			} else {
				if (request.get(0) == 1) {
					hostStringRules = request.get(1);
				}
				String xml = string(request, 9);
				String id = string(request, 10 + xml.length());
				if (request.get(0) == 1 && hostStrings.load(xml, now())) {
					hostStringFiles.put(xml, id);
				} else if (request.get(0) == 2) {
					hostStringFiles.remove(xml);
					hostStrings.unload(xml, now());
				}
			}
			reply.write(hostStringFiles.size());
			reply.write(hostStringRules);
			reply.putZeros(7).putInt(0).putInt(0).putInt(0);
			hostStringFiles.forEach((xml, id) -> reply.putString(xml).putString(id));
			break;
		}
		case 0x22: { // profile: PC samples over the functions of the ELF, DWT counters
			double now = now();
			profiler.update(elf, profile, pcSample, clock(), now);
			byte[] body = profiler.reply(now);
			reply.write(body, 0, body.length);
			break;
		}
		case 0x23: // exception statistics of what ran
			events.statistics(reply, now(), interruptStatistics[6] != 0, interruptSampling);
			break;
		case 36: // exception (36) and RTOS (38) event log
		case 38:
			events.log(kind == 36 ? 0 : 1, request, reply, now());
			break;
		case 0x25: // host strings log
			reply.writeBytes(hostStrings.reply(request.get(0), now()));
			break;
		case 39: { // data trace log of the simulated program's accesses
			reply.writeBytes(dataTrace.reply(request, now()));
			break;
		}
		case 0x2C: // symbols by address: 0 exact, 1 within the symbol
		case 0x2D: { // symbols by name: 0 exact, 1 partial
			boolean second = request.get(0) == 1;
			int typeMask = request.getShort(1) & 0xffff;
			int count = request.get(3) & 0xff;
			reply.write(count);
			reply.putZeros(3);
			int offset = 4;
			for (int i = 0; i < count; i++) {
				if (kind == 0x2C) {
					long address = request.getInt(offset) & 0xffffffffL;
					offset += 4;
					putSymbol(reply, find(typeMask, s -> s.address == address
							|| (second && address > s.address && address < s.address + s.size)));
				} else {
					String name = string(request, offset);
					offset += name.length() + 1;
					putSymbol(reply, find(typeMask, s -> second ? s.name.contains(name) : s.name.equals(name)));
				}
			}
			break;
		}
		case 0x31: { // read memory: address, element size, count
			dataTrace.advance(now());
			long address = request.getInt(1) & 0xffffffffL;
			int size = request.get(5);
			int count = request.getShort(6) & 0xffff;
			if (size != 1 && size != 2 && size != 4 || count * size > 0x7fff) {
				reply.write(1);
				reply.write(0);
				reply.putString("cannot read " + count + " elements of " + size + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			}
			reply.write(0);
			reply.putShort(count);
			for (int i = 0; i < count * size; i++) {
				reply.write(readByte(address + i));
			}
			break;
		}
		case 0x32: { // write memory: address, element size, count, data
			dataTrace.advance(now());
			long address = request.getInt(1) & 0xffffffffL;
			int size = request.get(5);
			int count = request.getShort(6) & 0xffff;
			if (size != 1 && size != 2 && size != 4 || request.limit() < 8 + count * size) {
				reply.write(1);
				reply.putString("cannot write " + count + " elements of " + size + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			}
			for (int i = 0; i < count * size; i++) {
				writeByte(address + i, request.get(8 + i));
			}
			reply.write(0);
			break;
		}
		default:
			reply.nak = true;
		}
	}
}
