/*
 * Exercises the SWV packet classes through SwvManager against an in-process debug stub. A one-time
 * setup compiles a small C program with gcc and records each symbol's address from nm, and these
 * addresses are the expected values throughout. Each test starts a new stub on a port it picks,
 * connects a manager for one Launch and disconnects afterwards. Packets are built and posted with
 * no manager argument, so they depend on the connection made in connect. One test calls
 * handleReplyPayload directly with a NAK and no connection use.
 */
package com.fenvavio.swv.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fenvavio.debugcommon.swv.ISwvPacketListener;
import com.fenvavio.debugcommon.swv.SwvException;
import com.fenvavio.debugcommon.swv.SwvManager;
import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.packets.replies.SwvSymbolInfo;
import com.fenvavio.swv.stub.SwvDebugStub;

/** The packet classes through SwvManager against the stand-in debug stub, on a free port. */
public class SwvPacketsStubTest {

	/**
	 * Path of the compiled program, shared by every test because compile runs once.
	 */
	private static String elf;
	/**
	 * Symbol name to address, filled once by compile from nm's output.
	 */
	private static final Map<String, Integer> nm = new HashMap<>();

	/**
	 * A Launch with no configuration or locator; it is the key the manager is connected and looked
	 * up under.
	 */
	private final ILaunch launch = new Launch(null, ILaunchManager.DEBUG_MODE, null);
	private SwvDebugStub stub;
	private SwvManager manager;

	@BeforeAll
	public static void compile() throws Exception {
		// The source, binary and command output all go to a fresh temporary directory.
		Path dir = Files.createTempDirectory("swv"); //$NON-NLS-1$
		Files.writeString(dir.resolve("prog.c"), "int counter = 5;\nshort table[3] = {7, 8, 9};\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "int add(int a) { return counter += a; }\nint main(void) { return add(table[1]); }\n"); //$NON-NLS-1$
		elf = dir.resolve("prog").toString(); //$NON-NLS-1$
		// -no-pie gives fixed link addresses, so nm's values can be compared with what symbol
		// lookups return; -g -O0 keep debug data and every variable.
		run(dir, "gcc", "-g", "-O0", "-no-pie", "-o", elf, "prog.c"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String line : Files.readAllLines(run(dir, "nm", elf))) { //$NON-NLS-1$
			// A defined symbol's line has address, type and name, e.g. "0000000000404028 D
			// counter"; undefined symbols lack the address and are skipped by the length check.
			String[] fields = line.trim().split(" "); //$NON-NLS-1$
			if (fields.length == 3) {
				// The hexadecimal address is parsed as long and narrowed to int to match the int
				// addresses the packets return.
				nm.put(fields[2], (int) Long.parseLong(fields[0], 16));
			}
		}
	}

	private static Path run(Path dir, String... command) throws Exception {
		Path out = Files.createTempFile(dir, "out", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(out.toFile())
				.redirectError(new File(out + ".err")).start(); //$NON-NLS-1$
		// A non-zero exit fails setup with the command line as message; stderr goes to a sibling
		// .err file so neither stream can fill and stall the process.
		assertEquals(0, process.waitFor(), String.join(" ", command)); //$NON-NLS-1$
		return out;
	}

	@BeforeEach
	public void connect() throws Exception {
		// Port 0 lets the stub take a free port, which getPort then reports.
		stub = new SwvDebugStub(0);
		stub.start();
		manager = SwvManager.connect(launch, "localhost", stub.getPort()); //$NON-NLS-1$
	}

	@AfterEach
	public void disconnect() throws Exception {
		// The manager is disconnected before the stub it talks to is closed.
		SwvManager.disconnect(launch);
		stub.close();
	}

	@Test
	public void clockSetByTheIdeComesBackWithItsBaudRateAndListenersSeeRequestAndReply() throws Exception {
		// Posted before the listener is added, so seen records only the GET_BAUD exchange.
		new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.SET_BAUD, 72000000).post();
		List<String> seen = new ArrayList<>();
		// Each packet's CORE_CLOCK is recorded after its type: the expected list is type 0 with
		// clock 0 for the outgoing request, then type 1 with 72000000 for the reply.
		ISwvPacketListener listener = (type, packet) -> seen
				.add(type + " " + ((SwvRequestBaudRateAndConnect) packet).format(SwvRequestBaudRateAndConnect.CORE_CLOCK)); //$NON-NLS-1$
		manager.addListener(listener);
		SwvRequestBaudRateAndConnect configured = new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.GET_BAUD);
		configured.post();
		manager.removeListener(listener);
		// 72 MHz over the 4 MHz SWO limit: prescaler 18, 4 MBd.
		assertEquals("72000000", configured.format(SwvRequestBaudRateAndConnect.CORE_CLOCK)); //$NON-NLS-1$
		assertEquals("4000000", configured.format(SwvRequestBaudRateAndConnect.BAUD_RATE)); //$NON-NLS-1$
		assertEquals(List.of("0 0", "1 72000000"), seen); //$NON-NLS-1$ //$NON-NLS-2$

		// The assertion only requires that the clock from this request differs from the one set
		// above.
		SwvRequestBaudRateAndConnect detected = new SwvRequestBaudRateAndConnect(SwvRequestBaudRateAndConnect.GET_BAUD_AND_CLOCK);
		detected.post();
		assertNotEquals("72000000", detected.format(SwvRequestBaudRateAndConnect.CORE_CLOCK)); //$NON-NLS-1$
	}

	private SwvSymbolInfo byName(String name) throws SwvException {
		// getSymbolInfo gives the entry for the single requested name.
		SwvFindSymbolsByName find = new SwvFindSymbolsByName(SwvFindSymbolsByName.EXACT, (short) 0, name);
		find.post();
		return find.getSymbolInfo();
	}

	@Test
	public void elfSymbolsAreFoundByNameAndByAddressAtTheAddressesNmGives() throws Exception {
		// FileStateLeaveOpen keeps the file open on the stub after loading.
		SwvLoadELFSymbols load = new SwvLoadELFSymbols(SwvLoadELFSymbols.FnLoadFile, SwvLoadELFSymbols.FileStateLeaveOpen, elf);
		load.post();
		assertTrue(load.getSuccess());
		assertEquals(elf, load.getElfFile());
		// The count covers at least the four names the C program defines.
		assertTrue(load.getSymbolCount() >= 4);
		for (String name : new String[] { "counter", "table", "add", "main" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals(nm.get(name), byName(name).address, name);
		}
		// table is short[3]: 3 elements × 2 bytes = 6.
		assertEquals(6, byName("table").size); //$NON-NLS-1$
		// An entry for a name that is not there is a zero type alone; the entries after it are whole.
		SwvFindSymbolsByName find = new SwvFindSymbolsByName(SwvFindSymbolsByName.EXACT, (short) 0,
				new String[] { "no_such_symbol", "counter" }); //$NON-NLS-1$ //$NON-NLS-2$
		find.post();
		assertEquals(0, find.getSymbolAllInfo()[0].type);
		assertEquals(nm.get("counter"), find.getSymbolAllInfo()[1].address); //$NON-NLS-1$

		// The packet does not keep the entries it is sent back, so the test reads them.
		byte[][] reply = new byte[1][];
		// table + 2 is the address of table[1], inside the symbol; the subclass keeps the raw
		// reply packet before the normal handling runs.
		new SwvFindSymbolsByAddress(SwvFindSymbolsByAddress.RANGE, (short) 0, nm.get("table") + 2) { //$NON-NLS-1$
			@Override
			protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int length) {
				reply[0] = packet;
				return super.handleReplyPayload(nak, packet, offset, length);
			}
		}.post();
		// The reply's first byte is 1, the symbol's start address sits at offset 6 and its name at
		// offset 12, so an inner address resolves to the containing symbol.
		assertEquals(1, reply[0][0]);
		assertEquals((int) nm.get("table"), SwvPacket.bytes2int(reply[0], 6)); //$NON-NLS-1$
		assertEquals("table", SwvPacket.bytes2String(reply[0], 12)); //$NON-NLS-1$
	}

	@Test
	public void memoryStartsFromTheElfDataAndIsWrittenThenReadBack() throws Exception {
		// Loading the ELF gives the stub's memory the program's initialised data.
		new SwvLoadELFSymbols(SwvLoadELFSymbols.FnLoadFile, elf).post();
		int counter = nm.get("counter"); //$NON-NLS-1$
		// One 4-byte element at counter, which starts as 5 from its initialiser.
		SwvReadMemory read = new SwvReadMemory(counter, (byte) 4, (short) 1);
		read.post();
		assertEquals(5, SwvPacket.bytes2int(read.getBytes(), 0));

		byte[] data = new byte[4];
		// int2bytes lays the value out the way bytes2int reads it back.
		SwvPacket.int2bytes(0x12345678, data, 0);
		SwvWriteMemory write = new SwvWriteMemory(counter, (byte) 4, (short) 1, data);
		write.post();
		assertEquals(0, write.getStatus());
		// Three 2-byte elements of table; offset 2 is table[1], initialised to 8.
		read = new SwvReadMemory(nm.get("table"), (byte) 2, (short) 3); //$NON-NLS-1$
		read.post();
		assertEquals(8, SwvPacket.bytes2short(read.getBytes(), 2));
		read = new SwvReadMemory(counter, (byte) 4, (short) 1);
		read.post();
		assertEquals(0x12345678, SwvPacket.bytes2int(read.getBytes(), 0));

		// An element size the target cannot read comes back as a status and a whole message.
		read = new SwvReadMemory(counter, (byte) 3, (short) 1);
		read.post();
		assertNotEquals(0, read.getStatus());
		assertTrue(read.getMessage().startsWith("cannot read"), read.getMessage()); //$NON-NLS-1$
	}

	@Test
	public void exceptionRepliesToMemoryRequestsAreFailures() {
		// Called directly with nak true and an empty payload: both packets get a non-zero status,
		// the write a non-empty message and the read an empty one.
		SwvWriteMemory write = new SwvWriteMemory(0x1000, (byte) 4, (short) 1, new byte[4]);
		write.handleReplyPayload(true, new byte[0], 0, 0);
		assertNotEquals(0, write.getStatus());
		assertFalse(write.getMessage().isEmpty());
		SwvReadMemory read = new SwvReadMemory(0x1000, (byte) 4, (short) 1);
		read.handleReplyPayload(true, new byte[0], 0, 0);
		assertNotEquals(0, read.getStatus());
		assertEquals("", read.getMessage()); //$NON-NLS-1$
	}

	@Test
	public void closedConnectionIsAnSwvException() throws Exception {
		// getDefault returns the manager that connect registered for this launch.
		assertSame(manager, SwvManager.getDefault(launch));
		assertTrue(manager.supportsSwv() && manager.isInitialized());
		// With the stub gone, post throws SwvException and the manager then reports itself not
		// initialised.
		stub.close();
		assertThrows(SwvException.class, () -> new SwvRequestBadPacketCount().post());
		assertFalse(manager.isInitialized());
	}
}
