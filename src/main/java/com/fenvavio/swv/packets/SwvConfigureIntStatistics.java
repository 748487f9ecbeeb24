/*
 * Builds the interrupt statistics configuration packet of kind 25 and decodes its reply into
 * fields that formatPayload prints. The 8-byte layout is an enable byte, a 4-byte period at offset
 * 1, then three flag bytes at offsets 5, 6 and 7.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * Source: packet FID_SWV_IntStatisticsConfig
 */
public class SwvConfigureIntStatistics extends SwvPacket
{
	private static final int LENGTH = 8;
	
	public static final int Cumulative = 0;
	public static final int ClearOnCollect = 1;
	
	public static final int ContinuousCollection	= 0;
	public static final int CollectAfterTrigger		= 1;
	
	byte enabled = 0;
	int period = 0;
	byte cumulative = 0;
	byte preemption = 0;
	byte collection = 0;
		
	public SwvConfigureIntStatistics(boolean enable) 
	{
		super((byte) 25);	
		byte[] packet = getPayload(LENGTH);

		int i = 0;		
		// Enabling writes period 0, Cumulative (0), CollectAfterTrigger (1) and collection 0.
		// Disabling writes only the leading 0.
		if (enable) {
			packet[i++] = 0x01; // enable
			i += int2bytes(0, packet, i); 		// period
			packet[i++] = Cumulative;				// cumulative
			packet[i++] = CollectAfterTrigger;		// preemption
			packet[i++] = 0; 					// collection
		} else {
			packet[i++] = 0;
		}
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int start, int length) 
	{ 
		format(sb, "enabled", enabled);
		format(sb, "period", period);
		format(sb, "cumulative", cumulative);
		format(sb, "preemption", preemption);
		format(sb, "collection", collection);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int start, int length) 
	{ 
		enabled = packet[start+0];
		
		// Only an enabled byte of exactly 1 reads the rest; any other value, such as 2, zeroes
		// every field.
		if(enabled == 1)
		{
			period = bytes2int(packet, start+1);
			cumulative = packet[start+5];
			preemption = packet[start+6];
			collection = packet[start+7];
		} else {
			period = 0;
			cumulative = 0;
			preemption = 0;
			collection = 0;
		}

		return 0;
	}
}
