/*
 * Builds the profiling configuration packet of kind 24 and decodes its reply into enabled, period,
 * cumulative, coverage and collection for formatPayload to print. The 8-byte payload is an enable
 * byte, a 4-byte period at offset 1, and three flag bytes at offsets 5, 6 and 7.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * Source: packet FID_SWV_ProfileConfig
 */
public class SwvConfigureProfile extends SwvPacket
{
	private static final int LENGTH = 8; 
	
	public static final int NoCoverage = 0;
	public static final int IncludeCollectionPeriodCoverage = 1;
	public static final int IncludeCumulativeCoverage =2;

	public static final int ContinuousCollection	= 0;
	public static final int CollectAfterTrigger		= 1;
	
	public static final int Cumulative = 0;
	public static final int ClearOnCollect = 1;
	
	public byte enabled = 0;
	int period = 0;
	byte cumulative = 0;
	byte coverage = 0;
	byte collection = 0;
		
	public SwvConfigureProfile(boolean enable) 
	{
		super((byte) 24);	
		byte[] packet = getPayload(LENGTH);

		int i = 0;		
		// Enabling writes period 0, Cumulative (0), IncludeCumulativeCoverage (2) and collection
		// 0. Disabling writes only the leading 0.
		if (enable) {
			packet[i++] = 0x01; // enable
			i += int2bytes(0, packet, i); 		// period
			packet[i++] = Cumulative;				// cumulative
			packet[i++] = IncludeCumulativeCoverage;// coverage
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
		// The coverage value is printed under the label preemption.
		format(sb, "preemption", coverage);
		format(sb, "collection", collection);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int start, int length) 
	{ 
		enabled = packet[start+0];
		
		// Any non-zero enabled byte reads the remaining fields, and zero clears them.
		if(enabled != 0)
		{
			period = bytes2int(packet, start+1);
			cumulative = packet[start+5];
			coverage = packet[start+6];
			collection = packet[start+7];
		} else {
			period = 0;
			cumulative = 0;
			coverage = 0;
			collection = 0;
		}

		return 0;
	}
}
