/*
 * Requests interrupt statistics with a one-byte payload of 1 and decodes the reply into the header
 * from SwvInterruptHeader.getDefault(). The header is prepared with preFixup, filled group by
 * group and row by row, then finished with postFixup, so those two calls bracket the decoding.
 * totalSamples is reset here and rebuilt as the sum of every row's count.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptDataGroup;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptDataItem;
import com.fenvavio.swv.views.interrupt.model.SwvInterruptHeader;

public class SwvRequestIntStatistics extends SwvPacket {

	private SwvInterruptHeader interruptHeader;

	private static final int LENGTH = 1;

	public SwvRequestIntStatistics() {
		super((byte) 0x23);
		byte[] payload = getPayload(LENGTH);
		payload[0] = 1;
	}

	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		formatBuffer(sb, packet, offset, payloadLength);
	}

	public SwvInterruptHeader getInterruptHeader() {
		return interruptHeader;
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		if (!nak) {

			interruptHeader = SwvInterruptHeader.getDefault();
			interruptHeader.preFixup();

			int index = offset;
			// There are four leading bytes: group count, lost count, flags, and a byte that must
			// equal 16 for the extra per-group times to be read.
			interruptHeader.count = packet[index++];
			interruptHeader.numLost = packet[index++];
			interruptHeader.flags = packet[index++];
			byte bytesAdded = packet[index++];
			interruptHeader.totalSamples = 0;

			boolean extraData = interruptHeader.flags != 0;

			// Each group starts with 13 bytes: index, a 2-byte row count, depth, lost, and the
			// current time as a double.
			for (int i = 0; i < interruptHeader.count; ++i) {
				SwvInterruptDataGroup group = interruptHeader.getDataGroup(i);
				group.index = packet[index++];
				group.rows = bytes2short(packet, index);
				index += 2;
				group.depth = packet[index++];
				group.lost = packet[index++];
				group.currentTime = bytes2double(packet, index);
				index += 8;
				if (extraData) {
					// Nonzero flags add overhead and sleep times only when that byte is 16. Any
					// other value is traced, no bytes are skipped, and the later fields are read
					// from the current position.
					if (bytesAdded == 16) {
						group.overheadTime = bytes2double(packet, index);
						index += 8;
						group.sleepTime = bytes2double(packet, index);
						index += 8;
					} else {
						Activator.getDefault().trace(new StringBuilder("Error:bytesAdded != 16:").append(bytesAdded).toString());
					}
				}

				for (int j = 0; j < group.rows; ++j) {
					byte intVector = packet[index++];
					String intName = bytes2String(packet, index);
					index += (intName.length() + 1);
					// Each row's item is fetched from the group by its interrupt name.
					SwvInterruptDataItem data = group.getDataItem(intName);
					data.intVector = intVector;
					data.intName = intName;
					data.intCount = bytes2int(packet, index);
					index += 4;
					interruptHeader.totalSamples += data.intCount;
					data.timeIn = bytes2double(packet, index);
					index += 8;
					data.minTimeIn = bytes2double(packet, index);
					index += 8;
					data.maxTimeIn = bytes2double(packet, index);
					index += 8;
					data.minTimeBetween = bytes2double(packet, index);
					index += 8;
					data.maxTimeBetween = bytes2double(packet, index);
					index += 8;
					data.totalTimeBetwen = bytes2double(packet, index);
					index += 8;
					data.lastTimeRun = bytes2double(packet, index);
					index += 8;
					data.firstTimeRun = bytes2double(packet, index);
					index += 8;
					// Without the preempt flag a row takes 1 + name + 1 + 4 + 64 bytes, so
					// "SysTick" uses 77. The flag adds 20 more bytes for four ints and two shorts.
					if ((interruptHeader.flags & SwvInterruptHeader.FlagPreemptIncluded) == SwvInterruptHeader.FlagPreemptIncluded) {
						data.isPreempted = new int[2];
						data.preempts = new int[2];
						data.isPreempted[0] = bytes2int(packet, index);
						index += 4;
						data.isPreempted[1] = bytes2int(packet, index);
						index += 4;
						data.preempts[0] = bytes2int(packet, index);
						index += 4;
						data.preempts[1] = bytes2int(packet, index);
						index += 4;
						data.missedEntries = bytes2short(packet, index);
						index += 2;
						data.missedExits = bytes2short(packet, index);
						index += 2;
					}
				}
			}
			interruptHeader.postFixup();
		}
		return 0;
	}

}
