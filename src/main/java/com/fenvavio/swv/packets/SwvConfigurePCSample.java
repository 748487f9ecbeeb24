/*
 * Builds the PC sampling configuration packet of kind 17 and decodes the reply into state, sample
 * rate and CPI flag. The 6-byte request holds the enable byte, followed by a 4-byte sample rate
 * and a CPI byte only when enable is non-zero.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * Source: packet FID_SWV_PCSampleConfig
 */
public class SwvConfigurePCSample extends SwvPacket
{
	private static final int LENGTH = 6; 

	public static final int SAMPLE_RATE = 1;
	public static final int MAX_SAMPLE_RATE = 48828;

	private static final byte noCPI = 0;
	private static final byte CPI = 1; 
	
	public byte cpi = 0;
	public int sampleRate = 0;
	byte state= 0;

	public SwvConfigurePCSample(byte enable, int sampleRate, boolean cpi)
	{
		super((byte) 17);	
		byte[] packet = getPayload(LENGTH);

		int i = 0;					
		packet[i++] = enable;
		
		if (enable != 0) {		
			i += int2bytes(sampleRate, packet, i);							
			packet[i++] = cpi ? CPI : noCPI;
		} 
	}

	public String format(int attribute) 
	{
		// The result is null until a reply with a non-zero state has been handled. Only
		// SAMPLE_RATE produces text, and any other attribute gives an empty string.
		if (state == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		switch(attribute)
		{
		case SAMPLE_RATE:
			sb.append(sampleRate);
			break;

		}
		return sb.toString();
	}


	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int start, int length) 
	{ 
		format(sb, "state", state);
		format(sb, "sampleRate", sampleRate);
		format(sb, "cpi", cpi);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int start, int length) 
	{ 
   		int i = start; // point to state
		state = packet[i++];
		// A zero state skips the rest of the reply and clears sampleRate and cpi.
		if (state != 0) {
			sampleRate = bytes2int(packet, i);
			i += 4;
			cpi = packet[i++];
		} else {
			sampleRate = 0;
			cpi = 0;
		}
		
		return 0;
	}
}
