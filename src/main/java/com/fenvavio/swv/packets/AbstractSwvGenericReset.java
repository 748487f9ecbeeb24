/*
 * Base for reset request packets whose reply is accepted without being read. The trace rendering
 * prints the empty format text followed by a raw dump of the payload.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/** Generic class to handle stubs for Reset and FullReset */
public abstract class AbstractSwvGenericReset extends SwvPacket {

	public AbstractSwvGenericReset(byte kind) {
		super(kind);
	}

	public String format(int what) {
		return new String();
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		sb.append(format(0));
		sb.append(" packet=");
		formatBuffer(sb, packet, offset, payloadLength);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		return 0;
	}

}
