/*
 * Builds the 3-byte timestamp configuration packet of kind 19 from an enable byte, a divider cut
 * to its low 8 bits (for example 300 becomes 44) and a baud flag of 1 or 0. It stores the same
 * three bytes from the reply for the trace rendering.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/**
 * 
 * Source: packet FID_SWV_TimestampConfig
 */
public class SwvConfigureTimeStamp extends SwvPacket
{
	private static final int LENGTH = 3; 
	
	byte enabled = 0;
	byte divider = 0;
	byte baud = 0;
		
	public SwvConfigureTimeStamp(byte enable, int divider, boolean baud) 
	{
		super((byte) 19);	
		byte[] packet = getPayload(LENGTH);

		packet[0] = enable;
		packet[1] = (byte) divider;
		packet[2] = (byte) (baud ? 1 : 0);
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int start, int length) 
	{ 
		format(sb, "enabled", enabled);
		format(sb, "divider", divider);
		format(sb, "baud", baud);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int start, int length) 
	{ 
		enabled = packet[start+0];
		divider = packet[start+1];
		baud = packet[start+2];

		return 0;
	}
}
