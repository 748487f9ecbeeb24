/*
 * Asks for the list of PC sample rates, optionally sending a 4-byte clock value, and decodes the
 * returned rate count and rates, which getRates hands out sorted.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

import java.util.Arrays;

public class SwvListPCSampleRates extends SwvPacket {

	private static final int LENGTH = 4;
	
	protected byte numRates = 0;
	
	protected int rates[] = new int[0];

	public SwvListPCSampleRates() {
		super((byte)0x4);
		formatRadix = 10;		
	}

	public SwvListPCSampleRates(int clock) {
		super((byte)0x4);
		byte[] payload = getPayload(LENGTH);
		int2bytes(clock, payload, 0);
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int packetLength) {
		format(sb, "numRates", numRates);
		for (int i = 0; i < numRates; ++i) {
			format(sb, new StringBuilder().append("rates[").append( i ).append("]").toString(), rates[i]);
		}
	}
	
	public int [] getRates() {
		// The sort works in place on the stored array, so later formatting also lists the rates in
		// sorted order.
		Arrays.sort(rates);
		return rates;
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		if( !nak ) {
			numRates	= packet[offset ];
			rates		= new int[numRates];
			for (int i = 0; i < numRates; ++i) {
				// Rates are 4-byte values after the count byte; with three rates they start at
				// offset+1, +5 and +9.
				rates[i] = bytes2int(packet, (offset + 1) + i * 4);
			}
		}
		return 0;
	}
}
