package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

import java.util.Arrays;

/**
 * Configure the ITM Trace. Additionally allow input for configuring the OS events.
 * 
 * Source: packet FID_SWV_IntTraceConfig
 */
public class SwvConfigureIntTraceAndOSEvent extends SwvPacket {

	private static final int COLLECTION_TYPE_INDEX = 17;

	/**
	 * Layout: mode byte at 0, mask at 1..12, buffer size at 13..16, collection type at 17, giving
	 * 18.
	 */
	private static final int LENGTH = 18;

	private static final int MASK_LENGTH = 12;

	private static final int SIZE_INDEX = 13;

	private int buffer_count;

	private int int_vs_rtos;
	
	private int name_cnt;

	private String[] names;

	/**
	 * Use to configure RTOS names.
	 * @param int_vs_rtos Must be of value SwvPacket.FID_SWV_RtosTaskEventConfig  or SwvPacket.FID_SWV_IntHandlerEventConfig.
	 * @param names_only Selects continuous names-only collection (true) or names-only by reset pin (false).
	 */
	public SwvConfigureIntTraceAndOSEvent(byte int_vs_rtos, boolean names_only) {
	   // enable is false, so the names-only branch runs. names_only arrives as "continuous" and
	   // selects 0x03 or 0x04.
	   this(int_vs_rtos, false, null, 0, names_only, true);
	}
	
	/**
	 * Configure either the Interrupt handlers or the RTOS tasks.
	 */
	public SwvConfigureIntTraceAndOSEvent(byte int_vs_rtos, boolean enable,
			byte[] mask, int bufferSize, boolean continuous, boolean names_only) {
		// The packet kind is the int_vs_rtos value itself.
		super(int_vs_rtos);
		this.int_vs_rtos = int_vs_rtos;

		byte[] packet = getPayload(LENGTH);
		int i = 0;

		if (enable) {
			packet[i++] = 1;
			if (mask == null) {
				mask = new byte[MASK_LENGTH];
				Arrays.fill(mask, (byte) 0xff);
			}
			// A shorter mask leaves the remaining mask bytes untouched. A longer one is cut to 12
			// bytes.
			int size = Math.min(mask.length, MASK_LENGTH);
			for (int j = 0; j < size; j++)
				packet[i++] = mask[j];
			int2bytes(bufferSize, packet, SIZE_INDEX);
			// 0 means continuous collection and 1 means triggered.
			packet[COLLECTION_TYPE_INDEX] = (byte) (continuous ? 0 : 1);
		} else if (names_only) {
			if (continuous) {
				// Send OSContextNamesOnly
				packet[0] = 0x03;
			} else {
				// Send OSContextNamesOnlyByResetPin
				packet[0] = 0x04;
			}
		} else {
			// Do not collect context and reset names.
			packet[0] = 0x00;
		}
	}

	/*
	 * Configure either the Interrupt handlers or the RTOS tasks with all mask bits set.
	 */
	public SwvConfigureIntTraceAndOSEvent(byte int_vs_rtos, boolean enable,
			int bufferSize, boolean continuous) {
		this(int_vs_rtos, enable, null, bufferSize, continuous, false);
	}

	// Not implemented, since no consumers.
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int start,
			int length) {
	}

	/**
	 * @return the buffer count from the reply
	 */
	public int getBufferCount() {
		return this.buffer_count;
	}

	public int getNameCount() {
		return this.name_cnt;
	}

	public String[] getNameList() {
		return this.names;
	}

	/*
	 * @see
	 * com.fenvavio.debugcommon.swv.SwvPacket#handleReplyPayload(boolean, byte[], int, int)
	 */
	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet,
			int start, int length) {
		// The buffer count is read at offset 13 of every reply.
		this.buffer_count = bytes2int(packet, start + SIZE_INDEX);

		if (length >= (MASK_LENGTH + 7)) /* room for the name count after the fixed part */
		{
			// Names follow the 18-byte fixed part as a count byte and then NUL-terminated strings.
			int i = start + LENGTH;

			int cnt = packet[i++] & 0xff;
			this.names = new String[cnt];
			for (int j = 0; j < cnt; j++) {
				this.names[j] = bytes2String(packet, i);
				i += this.names[j].length() + 1; // last 1 is for the null
			}

			// When the reply is too short, names and name_cnt keep their previous values.
			this.name_cnt = cnt;
		}

		return 0;
	}
}
