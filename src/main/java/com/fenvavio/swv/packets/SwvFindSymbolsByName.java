/*
 * Builds a find-symbols-by-name request and decodes the symbol records in its reply. The
 * constructor writes a function byte, a 16-bit type mask, a name count and each name.
 * handleReplyPayload later fills info, which both getters read, so they return null before a reply
 * is handled.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.swv.packets.replies.SwvSymbolInfo;

public class SwvFindSymbolsByName extends AbstractSwvFindSymbols {

	public static final byte EXACT = 0;
	public static final byte PARTIAL = 1;

	SwvSymbolInfo[] info;

	public SwvFindSymbolsByName(byte function, short typeMask, String symbol) {
		this(function, typeMask, new String[] { symbol });
	}

	public SwvFindSymbolsByName(byte function, short typeMask, String[] symbols) {
		super((byte) 0x2d);
		// Each name counts as its characters plus one byte, so {"main","foo"} adds 5 + 4 = 9 bytes
		// to FIXED_LENGTH.
		int symbolLengths = 0;
		for (int i = 0; i < symbols.length; ++i) {
			symbolLengths += 1 + symbols[i].length();
		}

		byte[] payload = getPayload(FIXED_LENGTH + symbolLengths);
		int offset = 0;
		payload[offset++] = function;
		offset += short2bytes(typeMask, payload, offset);
		payload[offset++] = (byte) symbols.length;
		for (int i = 0; i < symbols.length; ++i) {
			offset += string2bytes(symbols[i], payload, offset);
		}
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		formatBuffer(sb, packet, offset, payloadLength);
	}

	public SwvSymbolInfo[] getSymbolAllInfo() {
		return info;
	}

	public SwvSymbolInfo getSymbolInfo() {
		if (info != null && info.length > 0)
			return info[0];
		return null;
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {

		int index = offset;

		int count = packet[index++] & 0xff;
		// The three bytes after the unsigned count byte are skipped before the first record.
		index += 3;
		info = new SwvSymbolInfo[count];
		for (int i = 0; i < count; ++i) {
			try {
				info[i] = new SwvSymbolInfo();
				info[i].type = bytes2short(packet, index);
				index += 2;
				// A zero type marks a record with no further fields, so it uses only its 2 type
				// bytes; otherwise a 4-byte address, a 2-byte size and the name plus one byte
				// follow.
				if (info[i].type != 0) {
					info[i].address = bytes2int(packet, index);
					index += 4;
					info[i].size = bytes2short(packet, index);
					index += 2;
					info[i].name = bytes2String(packet, index);
					index += (info[i].name.length() + 1);
				}
			} catch (Exception e) {
				// A record that fails to decode is left null, and the loop goes on to the next
				// one.
				info[i] = null;
			}
		}
		return 0;
	}
}
