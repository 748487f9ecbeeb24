/*
 * Builds a 3-byte packet of kind 18. Its first byte enables (1) or disables (0) interrupt
 * sampling, and the next two bytes are fixed at 1. The reply's first byte is kept as the enabled
 * flag, which the trace rendering prints.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * Source: packet FID_SWV_IntSampleConfig
 */
public class SwvConfigureIntSample extends SwvPacket
{
	private static final int LENGTH = 3; 
	private static final int CollectInterruptOverheadCounts = 1;
	private static final int CollectSleepCounts = 1;

	byte enabled = 0;
		
	public SwvConfigureIntSample(boolean enable) 
	{
		super((byte) 18);	
		byte[] packet = getPayload(LENGTH);
					
		if (enable) 
			packet[0] = 0x01;
		else 
			packet[0] = 0x00;
		packet[1] = CollectInterruptOverheadCounts;	
		packet[2] = CollectSleepCounts;
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int start, int length) 
	{ 
		format(sb, "enabled", enabled);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int start, int length) 
	{ 
		enabled = packet[start+0];
		
		return 0;
	}
}
