/*
 * Requests host strings, either by a time window of two doubles or by a count window of two ints,
 * and decodes the reply into a new SwvHostStringList. The request type is stored because it
 * decides the reply layout: for AVAILABLE only the header is decoded, and for other types string
 * records follow.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.hoststrings.SwvHostStringList;
import com.fenvavio.swv.views.hoststrings.model.SwvHostStringItem;

public class SwvRequestHostStrings extends SwvPacket {

	public static final byte AVAILABLE	= 0;
	public static final byte ALL		= 1;
	public static final byte TIME_WINDOW= 2;
	public static final byte COUNT_WINDOW= 3;
	public static final byte CLEAR		= 4;
	
	private static final int LENGTH_WITH_TIME = 17;
	
	private static final int LENGTH_WITH_COUNT = 9;

	public SwvHostStringList hsHeader;
	
	public int type;

	public SwvRequestHostStrings(byte type, double start, double end) {
		super((byte) 0x25);
		// The type byte plus two 8-byte doubles gives the 17-byte payload.
		byte[] payload = getPayload(LENGTH_WITH_TIME);
		int offset = 0;
		payload[offset++] = type;
		this.type = type;
		double2bytes(start, payload, offset);
		offset += 8;
		double2bytes(end, payload, offset);
		offset += 8;
	}
	
	public SwvRequestHostStrings(byte type, int start, int end) {
		super((byte) 0x25);
		// The type byte plus two 4-byte ints gives the 9-byte payload.
		byte[] payload = getPayload(LENGTH_WITH_COUNT);
		int offset = 0;
		payload[offset++] = type;
		this.type = type;
		int2bytes(start, payload, offset);
		offset += 4;
		int2bytes(end, payload, offset);
		offset += 4;
	}
	
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		formatBuffer(sb, packet, offset, payloadLength);
	}

	public SwvHostStringList getHostStrings() {
		return hsHeader;
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payLoadLength) {

		StringBuilder sb = new StringBuilder();
		sb.append("reply:");
		formatBuffer(sb, packet, offset, payLoadLength);
		Activator.getDefault().trace(sb.toString());
		
		// A decoding failure is reported and swallowed, leaving hsHeader with the records read so
		// far.
		try {

			if (!nak) {
				hsHeader = new SwvHostStringList();
				hsHeader.initialize();

				int index = offset;
				// The common header is 20 bytes: a 4-byte count, then the first and last times as
				// doubles.
				hsHeader.count = bytes2int(packet, index);
				index += 4;

				hsHeader.first_time = bytes2double(packet, index);
				index += 8;
				
				hsHeader.last_time = bytes2double(packet, index);
				index += 8;

				if (type != AVAILABLE) {
					hsHeader.strings_count = bytes2int(packet, index);
					index += 4;

					hsHeader.first_index = bytes2int(packet, index);
					index += 4;

					// The flag byte is signed, so only values 1 to 127 count as true. Three
					// padding bytes follow.
					hsHeader.returned_all = packet[index++] > 0;
					index += 3;
					
					for (int i = 0; i < hsHeader.strings_count; ++i) {
						// Each record takes 12 bytes plus its text plus one byte, so the text "hi"
						// uses 8 + 4 + 3 = 15 bytes.
						SwvHostStringItem item = hsHeader.newDataItem();
						item.time = bytes2double(packet, index);
						index += 8;
						
						item.type = packet[index++];
						item.color = packet[index++];
						item.reg = packet[index++];
						item.index = packet[index++];
						item.text = bytes2String( packet, index );
						index += (item.text.length() + 1);
					}
				}
			}
		} catch(Exception e) {
			Activator.getDefault().reportException(e);
		}
		return 0;
	}

}
