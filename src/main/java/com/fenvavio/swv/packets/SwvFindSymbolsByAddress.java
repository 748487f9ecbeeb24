package com.fenvavio.swv.packets;

public class SwvFindSymbolsByAddress extends AbstractSwvFindSymbols {
	
	public static final byte EXACT = 0;
	public static final byte RANGE = 1;

	/**
	 * Issue a request to resolve one address to a (possibly empty) list of symbol
	 * descriptions.
	 * @param type_filter Selects which symbol types are of interest.
	 * @param address One address, in [unit] code's representation.
	 */
	public SwvFindSymbolsByAddress (
		byte rangeMode,
		short type_filter,
		int address
		) {
		this (rangeMode, type_filter, new int[] {address});
	}

	/**
	 * Issue a request to resolve an array of addresses to a (possibly empty) list of
	 * symbol descriptions.
	 * @param type_filter Selects which symbol types are of interest.
	 * @param address Array of addresses, in [unit] code's representation.
	 */
	public SwvFindSymbolsByAddress (
		byte mode,
		short type_filter,
		int[] address
		) {
		super ((byte) 44);

		// Four fixed bytes plus 4 per address: two addresses give 12 bytes.
		byte[] buf = getPayload (FIXED_LENGTH + SIZEOF_INT * address.length);
		int i = 0;

		buf[i++] = mode;

		i += short2bytes (type_filter, buf, i);

        // The count is one byte, so 256 addresses would be sent as 0.
        buf[i++] = (byte) address.length;

        for (int a : address) {
            i += int2bytes(a, buf, i);
        }
	}

	/**
	 * Renders a packet into a StringBuilder in an implementation-dependent way,
	 * probably acceptable for a trace line.
	 * @see com.fenvavio.debugcommon.swv.SwvPacket#formatPayload(java.lang.StringBuilder, byte[], int, int)
	 */
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		formatBuffer(sb, packet, offset, payloadLength);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		int i = offset;

		// The count is masked to an unsigned value, 0..255.
		int count = packet[i++] & 0xff;

		for (int j = 0 ; j < count ; j++) {
			// The symbol entries of the reply are not parsed.
		}

		return 0;
	}
}
