/*
 * Requests a block of target memory at an address, given as a count of elements of one size, and
 * decodes either the returned bytes or an error message.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvReadMemory extends SwvPacket {
	
	private static final int LENGTH = 8;

	public final static byte READ_SAFE = 0;
	public final static byte READ_ANY = 1;
	
	byte [] bytes;
	byte status;
	String message;
	byte sizeof;
	
	public SwvReadMemory(int address, byte size, short count) {
		super((byte)0x31);
		byte [] payload = getPayload(LENGTH);
		int offset = 0;
		// This request always uses READ_ANY. The payload is mode (1), address (4), size (1) and
		// count (2), which fills the 8 bytes.
		payload[offset++] = READ_ANY;
		offset += int2bytes(address, payload, offset);
		payload[offset++] = size;
		// The element size is kept because the reply gives only an element count.
		sizeof = size;
		offset += short2bytes(count, payload, offset);
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		formatBuffer(sb, packet, offset, payloadLength);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getMessage() {
		return message;
	}
	
	public byte getStatus() {
		return status;
	}	

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		int index = offset;
		// An exception reply is no status reply: the request failed and the reply holds no message.
		if (nak) {
			status = -1;
			message = ""; //$NON-NLS-1$
			return 0;
		}
		status = packet[index++];
		if( status == 0 ) {
			
			// The byte total is elements times element size, so 4 elements of size 2 copy 8 bytes.
			int count = bytes2short(packet, index ) * sizeof;
			index += 2;
			
			bytes = new byte[ count ];
			for( int i = 0; i < count; ++i ) {
				bytes[ i ] = packet[ index++ ];
			}
		} else {
			message = bytes2String(packet, index + 1 );
		}
		return 0;
	}
}
