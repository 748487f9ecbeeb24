/*
 * Builds a memory-write request with command 0x32, always in WRITE_ANY mode, and records the
 * target's status byte and error message from the reply.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvWriteMemory extends SwvPacket {
	// outbound message commands
	public final static byte WRITE_SAFE = 0;
	public final static byte WRITE_ANY = 1;
	
	/**
	 * Header bytes are mode 1, address 4, element size 1 and element count 2, and the data
	 * follows, so size 4 and length 3 give a 20-byte payload.
	 */
	private final static int LENGTH = 8;
	
	byte status;
	String message;

	public SwvWriteMemory(int address, byte size, short length, byte[] data) {
		super((byte) 0x32);
		byte[] buffer = getPayload(LENGTH  + (size * length));
		int index = 0;
		buffer[index++] = WRITE_ANY;
		index += int2bytes(address, buffer, index);
		buffer[index++] = size;
		index += short2bytes(length, buffer, index);
		// data must hold at least size*length bytes, or arraycopy throws.
		System.arraycopy(data, 0, buffer, index, size*length);	// Copy the data over	
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] buffer, int offset, int length) {
		formatBuffer(sb, buffer, offset, length);	
	}
	

	public String getMessage() {
		return message;
	}

	public byte getStatus() {
		return status;
	}

	@Override
	protected int handleReplyPayload(boolean exception, byte[] data, int index, int length) {
		int rc = 0;
		// An exception reply is no status reply: the request failed and the reply holds no message.
		if (exception)
		{
			status = -1;
			message = "The target refused the memory write"; //$NON-NLS-1$
			return rc;
		}
		status = data[index++];
		// A non-zero status is followed by a message string; on zero, message keeps its previous
		// value.
		if(status != 0)
		{
			message = bytes2String(data, index);
		}
		return rc;
	}
}
