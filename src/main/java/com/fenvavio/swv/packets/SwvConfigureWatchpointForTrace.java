/*
 * Builds the 13-byte watchpoint configuration packet of kind 20 for one unit and decodes the reply
 * into its state and trace settings. The request lays out function, watchpoint number, type, trace
 * type, a 4-byte address count, a 4-byte mask and the access type. The trace rendering dumps the
 * raw payload.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvConfigureWatchpointForTrace extends SwvPacket {

    private static final int LENGTH = 13;

    public static final byte StateFree = 0;
    public static final byte StateInUse = 1;
    public static final byte StateUnknown = 2;

    public static final byte TraceTypeAddress = 'A';
    public static final byte TraceTypeAddress_Value = 'D';
    public static final byte TraceTypePC = 'P';
    public static final byte TraceTypePC_Value = 'C';
    public static final byte TraceTypeValue = 'V';
    
    public static final byte TraceReads = 'R';
    public static final byte TraceWrites = 'W';
    public static final byte TraceBoth = 'B';
    
    public static final byte TypeWordAddress = 'W';
	public static final byte TypeByteAddress = 'B';
	public static final byte TypeHalfwordAddress = 'H';
	public static final byte TypeCounter = 'C';
	
	public byte state;
	public boolean isTrace;
	
	public byte type;
	public byte traceType;
	public int addressCount;
	public int mask;
	
	public byte accessType;
	
	public SwvConfigureWatchpointForTrace (byte function, int watchpointNumber) {
		this(function, watchpointNumber, (byte)0, (byte)0, (byte)0, 0, 0);
	}
	
	public SwvConfigureWatchpointForTrace (byte function, int watchpointNumber, byte type, byte traceType, byte accessType,
			int addressCount, int mask) {
		super((byte) 20);
		byte[] buf = getPayload(LENGTH);
		int i = 0;

		buf[i++] = function;
		// Only the low 8 bits are sent, so watchpoint 257 is sent as 1.
		buf[i++] = (byte)watchpointNumber;
		buf[i++] = type;
		buf[i++] = traceType;
		i += int2bytes(addressCount, buf, i);
		i += int2bytes(mask, buf, i);
		buf[i++] = accessType;
	}
	
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int start, int length) {
		super.formatBuffer(sb, packet, start, length);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int start, int length) {
		int i = start;
		state = packet[i++];
		// It's not certain that isTrace can be read, so test for how much data is available.
		if (packet.length > i) {
			// isTrace is true only when the byte is exactly 1.
			isTrace = packet[i++] == 1;
			// The remaining fields are read unless the unit is in use for something other than trace.
			if ((state != StateInUse) || isTrace) {
				type = packet[i++];
				traceType = packet[i++];
				addressCount = bytes2int(packet, i);
				i += 4;
				mask = bytes2int(packet, i);
				i += 4;
				accessType = packet[i++];
			}
		}
		return 0;
	}
}
