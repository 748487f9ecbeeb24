/*
 * Stand-in for the debug stub's symbol loader: reads the symbol table (functions and objects with
 * addresses and sizes) and the loadable contents of an ELF file, 32- or 64-bit, either byte order.
 * Part of the stand-in debug stub (SwvDebugStub); plain Java, no Eclipse dependency.
 */
package com.fenvavio.swv.stub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fenvavio.debugcommon.swv.SwvPacket;

class ElfSymbols {

	private static final int SHT_PROGBITS = 1;
	private static final int SHT_SYMTAB = 2;
	private static final int SHT_DYNSYM = 11;
	private static final int SHF_ALLOC = 2;
	private static final int STT_OBJECT = 1;
	private static final int STT_FUNC = 2;

	/** A function or object of the symbol table. */
	static class Symbol {
		final String name;
		final long address;
		final long size;
		final boolean function;
		final boolean global;

		Symbol(String name, long address, long size, boolean function, boolean global) {
			this.name = name;
			this.address = address;
			this.size = size;
			this.function = function;
			this.global = global;
		}
	}

	/** Loadable contents of the file: bytes at an address. */
	static class Segment {
		final long address;
		final byte[] bytes;

		Segment(long address, byte[] bytes) {
			this.address = address;
			this.bytes = bytes;
		}
	}

	final List<Symbol> symbols = new ArrayList<>();
	final List<Segment> segments = new ArrayList<>();

	private final ByteBuffer buffer;
	private final boolean is64;

	ElfSymbols(Path file) throws IOException {
		buffer = ByteBuffer.wrap(Files.readAllBytes(file));
		if (buffer.limit() < 52 || buffer.getInt(0) != 0x7f454c46) { // "\177ELF"
			throw new IOException("not an ELF file: " + file); //$NON-NLS-1$
		}
		is64 = buffer.get(4) == 2;
		buffer.order(buffer.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		long sectionTable = word(is64 ? 0x28 : 0x20);
		int entrySize = buffer.getShort(is64 ? 0x3a : 0x2e) & 0xffff;
		// When e_shnum is 0, ELF keeps a large section count in the sh_size of section 0; this
		// stub then reads no sections.
		int count = buffer.getShort(is64 ? 0x3c : 0x30) & 0xffff;
		List<long[]> sections = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int at = (int) (sectionTable + (long) i * entrySize);
			// type, flags, address, offset, size, link, entry size
			sections.add(new long[] { buffer.getInt(at + 4), word(at + 8), word(at + (is64 ? 16 : 12)),
					word(at + (is64 ? 24 : 16)), word(at + (is64 ? 32 : 20)), buffer.getInt(at + (is64 ? 40 : 24)),
					word(at + (is64 ? 56 : 36)) });
		}
		long[] table = null;
		for (long[] section : sections) {
			if (section[0] == SHT_SYMTAB || (section[0] == SHT_DYNSYM && table == null)) {
				table = section;
			}
			if (section[0] == SHT_PROGBITS && (section[1] & SHF_ALLOC) != 0 && section[4] > 0) {
				byte[] bytes = new byte[(int) section[4]];
				buffer.get((int) section[3], bytes);
				segments.add(new Segment(section[2], bytes));
			}
		}
		if (table != null) {
			readSymbols(table, sections.get((int) table[5]));
		}
	}

	private void readSymbols(long[] table, long[] strings) {
		for (long at = table[3]; at + table[6] <= table[3] + table[4]; at += table[6]) {
			int entry = (int) at;
			int info = buffer.get(entry + (is64 ? 4 : 12)) & 0xff;
			int section = buffer.getShort(entry + (is64 ? 6 : 14)) & 0xffff;
			int type = info & 0xf;
			if ((type != STT_FUNC && type != STT_OBJECT) || section == 0) {
				continue;
			}
			long address = is64 ? buffer.getLong(entry + 8) : buffer.getInt(entry + 4) & 0xffffffffL;
			long size = is64 ? buffer.getLong(entry + 16) : buffer.getInt(entry + 8) & 0xffffffffL;
			symbols.add(new Symbol(string(strings[3] + (buffer.getInt(entry) & 0xffffffffL)), address, size,
					type == STT_FUNC, (info >> 4) != 0));
		}
	}

	private long word(int at) {
		return is64 ? buffer.getLong(at) : buffer.getInt(at) & 0xffffffffL;
	}

	private String string(long at) {
		return SwvPacket.bytes2String(buffer.array(), (int) at);
	}
}
