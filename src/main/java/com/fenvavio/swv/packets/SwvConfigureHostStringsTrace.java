package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * This class exposes the settings for the Host Strings output
 * via a subclass of com.fenvavio.debugcommon.swv.SwvPacket.
 */
public class SwvConfigureHostStringsTrace extends SwvPacket {

	// Definitions of functions.
	public static final byte FnGetCurrentFiles	= 0x00;
	public static final byte FnLoadFile			= 0x01;
	public static final byte FnUnloadFile		= 0x02;
	public static final byte FnUnloadAll		= 0x03;

	// Definitions of possible OutputStyle values.
	public static final byte ONE_SHOT			= 0x00;
	public static final byte RINGING			= 0x01;
	public static final byte CONTINUOUS_TO_FILE	= 0x02;

	// Definitions of possible CollectionStyle values.
	public static final byte CONTINUOUS_COLLECTION	= 0x00;
	public static final byte COLLECT_AFTER_TRIGGER	= 0x01;

	/**
	 * 19 bytes: FnCode 1, skipped maps and filter 12, buffer_size 4, control_flags 1,
	 * CollectionStyle 1.
	 */
	private static final int PayloadFixedLength = 19;

	public int buffer_size = 0;
	// Bit vector of ITM ports.
	public int itm_map = 0;
	// Bit vector of ITM ports.
	public int itm_map2 = 0;
	public byte enabled;
	// Current state as reported by the reply.
	public byte state = 0x00;

	/**
	 * Issue a request with default settings to the board, and collect its response.
	 */
	public SwvConfigureHostStringsTrace (byte FnCode) {
		this(
			FnCode,
			/* buffer_size */		0,
			/* control_flags */		(byte) 0x00,
			/* CollectionStyle */	COLLECT_AFTER_TRIGGER,
			/* debug_info_file */	null
			);
	}

	/**
	 * Issue an FnLoadFile or FnUnloadFile request to the board, and collect its response.
	 * 
	 * @param FnCode Contains one of FnGetCurrentFiles, FnLoadFile, FnUnloadFile.
	 * @param buffer_size Target buffer size.
	 * @param control_flags Mostly, SWV device selector
	 * @param CollectionStyle One of CONTINUOUS_COLLECTION, COLLECT_AFTER_TRIGGER.
	 * @param debug_info_file Path to the file being configured.
	 */
	public SwvConfigureHostStringsTrace (
		byte FnCode,
		int buffer_size,
		byte control_flags,
		byte CollectionStyle,
		String debug_info_file
		) {
		super((byte) 27);

		// length() adds one byte for the terminator: a 5-character path gives 19 + 6 = 25 bytes. A
		// null path still reserves 1 byte.
		byte[] buf = getPayload(PayloadFixedLength + length(debug_info_file));
		int i = 0;
		buf[i++] = FnCode;

		// Skip the two ITM maps and the filter word; they are left zero.
		i += 12;

		i += int2bytes(buffer_size, buf, i);
		buf[i++] = control_flags;
		buf[i++] = CollectionStyle;

		if (debug_info_file != null)
			i += string2bytes(debug_info_file, buf, i);
	}

	/*
	 * @see com.fenvavio.debugcommon.swv.SwvPacket#formatPayload(java.lang.StringBuilder, byte[], int, int)
	 */
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		// Not implemented.
	}

	/*
	 * @see com.fenvavio.debugcommon.swv.SwvPacket#handleReplyPayload(boolean, byte[], int, int)
	 */
	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {

		int i = offset;
		// Reply layout: enabled, itm_map (4), itm_map2 (4), filter (4), buffer_size (4), state.
		// When enabled is 0, the fields keep their earlier values.
		this.enabled = packet[i++];
		// If the reply says the output is disabled, ignore its other fields.
		if (this.enabled != 0) {
			this.itm_map = bytes2int(packet, i);
			i += 4;
			this.itm_map2 = bytes2int(packet, i);
			i += 4;
			// Skip the filter field.
			i += 4;
			this.buffer_size = bytes2int(packet, i);
			i += 4;
			this.state = packet[i++];
		}
		return 0;
	}

	/**
	 * Helper function that computes a length for the packet's String argument.
	 * @param string The String argument; null is detected.
	 * @return Its length, 1 if null.
	 */
	private int length (String string) {
		// Counts characters plus one for the terminator, so an empty string also gives 1.
		return (null == string)? 1: (1 + string.length());
	}
}
