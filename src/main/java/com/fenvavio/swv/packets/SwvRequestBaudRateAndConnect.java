/*
 * Sets or reads the trace baud rate. The reply carries the link settings: passive flag, baud,
 * maximum sampling rate, prescaler, core clock and Manchester flag. Callers fetch one of these as
 * text through format, using the BAUD_RATE, MAX_SAMPLE_RATE or CORE_CLOCK code.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvRequestBaudRateAndConnect extends SwvPacket {

	private static final int LENGTH = 5;
	
	public static final byte SET_BAUD = 1;
	public static final byte GET_BAUD = 2;
 	public static final byte GET_BAUD_AND_CLOCK = 3;
 	
 	public static final int BAUD_RATE = 1;
 	public static final int MAX_SAMPLE_RATE = 2;
 	public static final int CORE_CLOCK = 3;
 	
 	public static final int DEFAULT_CLOCK_RATE = -1;
 	
	/**
	 * Holds 50000000 until a non-NAK reply overwrites it.
	 */
	public int baud = 50000000;
	public int coreClock = 0;
	public byte manchester = 0;
	public byte passive = 0;
	public int preScalar = 0;
	public int samplingRateMax = 0;

	public SwvRequestBaudRateAndConnect(byte actionType) {
		// The one-argument form sends a baud of 0.
		this(actionType,0);
	}
	
	public SwvRequestBaudRateAndConnect(byte actionType, int baud) {
		super((byte) 0x03);
		formatRadix = 10;
		byte[] payload = getPayload(LENGTH);
		payload[0] = actionType;
		// The payload is the action byte followed by the 4-byte baud at position 1.
		int2bytes(baud, payload, 1);
	}
	
	public String format(int what) {
		StringBuilder sb = new StringBuilder();
		switch (what) {		
		case BAUD_RATE:
			sb.append(baud);
			break;
		case MAX_SAMPLE_RATE:
			sb.append(samplingRateMax);
			break;
		case CORE_CLOCK:
			sb.append(coreClock);
			break;
		}
		return sb.toString();
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		format(sb, "passive", passive&0xff);
		format(sb, "baud", baud);
		format(sb, "samplingRateMax", samplingRateMax);
		format(sb, "preScalar", preScalar);
		format(sb, "coreClock", coreClock);
		format(sb, "manchester", manchester);
		
		sb.append(":payload=");
		formatBuffer(sb, packet, offset, payloadLength);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int index, int payloadLength) {
		if (!nak) {
			// A reply uses 18 bytes: a flag byte, four 4-byte values and a final flag byte. On a
			// NAK every field keeps its earlier value.
			passive = packet[index++];
			
			baud = bytes2int(packet, index);
			index += 4;
			
			samplingRateMax = bytes2int(packet, index);
			index += 4;
			
			preScalar = bytes2int(packet, index);
			index += 4;
			
			coreClock = bytes2int(packet, index);
			index += 4;
			manchester = packet[index++];
		}
		return 0;
	}
}
