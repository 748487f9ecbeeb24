/*
 * Queries the counts of bad and overflowed trace packets and stores each value in a public field,
 * which format renders as one comma-separated line.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;

public class SwvRequestBadPacketCount extends SwvPacket {
	
	public int incidents;
	public int packets;
	public  int overflowPackets;
	public byte overflowed;
	public byte delayed;
	public byte closeToFull;

	public SwvRequestBadPacketCount() {
		super((byte) 0x05);
	}
	
	/**
	 * The argument is not consulted, so any value builds the same line.
	 */
	public String format(int what) {
		StringBuilder sb = new StringBuilder();
		sb.append("incidents=");
		sb.append(incidents);
		sb.append(",");
		sb.append("packets=");
		sb.append(packets);
		sb.append(",");
		sb.append("overflowed=");
		sb.append(overflowed);
		sb.append(",");
		sb.append("overflowedPackets=");
		sb.append(overflowPackets);
		sb.append(",");
		sb.append("delayed=");
		sb.append(delayed);
		sb.append(",");
		sb.append("closeToFull=");
		sb.append(closeToFull);
		return sb.toString();
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		sb.append(format(0));
		sb.append(" packet=");
		formatBuffer(sb, packet, offset, payloadLength);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int index, int payLoadLength) {
		if (!nak) {
			
			StringBuilder sb = new StringBuilder();
			// The trace is built before the fields are decoded, so its field part shows the
			// previous values while the raw buffer shows the new reply.
			formatPayload(sb, packet, index, payLoadLength);
			Activator.getDefault().trace(sb.toString());
					
			incidents = bytes2int(packet, index);

			index += 4;
			overflowed = packet[index++];

			delayed = packet[index++];
			
			closeToFull = packet[index++];
			
			packets = bytes2int(packet, index);
			index += 4;
			
			// The last count is read only when the packet array has bytes past the 11 already
			// used; otherwise overflowPackets keeps its earlier value.
			if (packet.length > index) {
				overflowPackets = bytes2int(packet, index);
				index += 4;
			}
		}
		return 0;
	}
}
