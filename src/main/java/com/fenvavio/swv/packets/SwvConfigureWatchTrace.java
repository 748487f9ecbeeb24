package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * This class exposes the settings for the Watch Trace data logging
 * via a subclass of com.fenvavio.debugcommon.swv.SwvPacket.
 * Source file: packet struct FID_SWV_DataVarWpConfig.
 */
public class SwvConfigureWatchTrace extends SwvPacket {
	
	/**
	 * 19 bytes: FnCode 1, skipped maps and filter 12, buffer_size 4, control_flags 1,
	 * CollectionStyle 1.
	 */
	private static final int PayloadFixedLength = 19;

	/**
	 * Used the int as a bit vector to map out the ITM ports as enabled or disabled
	 */
	public int itm_map = 0;
	
	/**
	 * Second bit vector of ITM ports.
	 */
	public int itm_map2 = 0;
	
	public byte enabled;
	public int buffer_size = 0;
	
	/**
	 * Current state as reported by the reply.
	 */
	public byte state = 0;

	// Definitions of possible OutputStyle values.
	public static final byte ONE_SHOT			= 0x00;
	public static final byte RINGING			= 0x01;
	public static final byte CONTINUOUS_TO_FILE	= 0x02;

	// Definitions of possible CollectionStyle values.
	public static final byte CONTINUOUS_COLLECTION	= 0x00;
	public static final byte COLLECT_AFTER_TRIGGER	= 0x01;


	/**
	 * Request with default settings; used to get the current state.
	 */
	public SwvConfigureWatchTrace (byte FnCode) {
		this(
			FnCode,
			/* buffer_size */		0,
			/* control_flags */		(byte) 0x00,
			/* CollectionStyle */	COLLECT_AFTER_TRIGGER,
			/* debug_info_file */	null
			);
	}

	/**
	 * Request with the given output and collection settings and no buffer size or file.
	 */
	public SwvConfigureWatchTrace (byte FnCode, byte control_flags, byte CollectionStyle) {
		// buffer_size 0 with no file, so the payload is 19 + 1 = 20 bytes.
		this(FnCode, 0, control_flags, CollectionStyle, null);
	}

	/**
	 * Standard ctor.
	 * 
	 * @param FnCode Function code.
	 * @param buffer_size Target buffer size.
	 * @param control_flags Mostly, SWV device selector
	 * @param CollectionStyle One of CONTINUOUS_COLLECTION, COLLECT_AFTER_TRIGGER.
	 * @param debug_info_file Path to the spill file.
	 */
	public SwvConfigureWatchTrace (
		byte FnCode,
		int buffer_size,
		byte control_flags,
		byte CollectionStyle,
		String debug_info_file
		) {
		super((byte) 30);

		// A null path still reserves 1 byte. A 10-character path gives 19 + 11 = 30 bytes.
		byte[] buf = getPayload(PayloadFixedLength + length(debug_info_file));
		int i = 0;
		buf[i++] = FnCode;

		// Skip the two ITM maps and the filter word; they are left zero.
		i += 12;

		i += int2bytes(buffer_size, buf, i);
		buf[i++] = control_flags;
		buf[i++] = CollectionStyle;

		// This does not write an int telling the length of the String because it does that on its own.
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
		// If the reply says the trace is disabled, ignore its other fields.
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
		int length = 1;		// String@null needs no character bytes.
		if (null != string)
			length += string.length();
		return length;
	}
}
