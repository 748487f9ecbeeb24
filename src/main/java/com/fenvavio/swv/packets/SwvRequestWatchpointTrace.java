/*
 * Requests watchpoint trace data from the target with command byte 39, written as 0x27 in the int
 * constructor, and hands the whole reply to SwvExpTraceData to parse. The request payload is a
 * selector byte, one of the Fn constants, followed by two time bounds as doubles or ints.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.exptrace.model.SwvExpTraceData;

public class SwvRequestWatchpointTrace extends SwvPacket {
	public final static byte FnGetInfo = 0;
	public final static byte FnGetAll = 1;		// List all elements
	public final static byte FnGetWindowTime = 2;		// List elements in window
	public final static byte FnGetWindowElements = 3;
	public final static byte FnGetWindowLogarithm = 4;

	//length
	private static final int LENGTH = 8 + 1  +  8;

	private SwvExpTraceData traceHeader = null;
	
	public SwvRequestWatchpointTrace(byte whichData, double time1, double time2) {
		super((byte)39); 
		byte[] pkt = getPayload(LENGTH);
		int index = 0;
		pkt[index++] = whichData;
		double2bytes(time1, pkt, index);
		index += 8;
		double2bytes(time2, pkt, index);
		index += 8;
	}

	public SwvRequestWatchpointTrace(byte whichData, int time1, int time2) {
		super((byte)0x27); 
		byte[] pkt = getPayload(LENGTH);
		int index = 0;
		pkt[index++] = whichData;
		int2bytes(time1, pkt, index);
		index += 4;
		int2bytes(time2, pkt, index);
		index += 4;
	}
	
	@Override
	protected void formatPayload(StringBuilder sb, byte[] buffer, int offset, int length) {	
		formatBuffer(sb, buffer, offset, Math.min(16, length));	
	}

	public SwvExpTraceData getData() {
		return traceHeader;
	}


	@Override
	protected int handleReplyPayload(boolean exception, byte[] data, int index, int length) {
		int rc = 0;
		try {
			if (exception) {
				return rc;
			}
			traceHeader = SwvExpTraceData.getDefault();
			traceHeader.parsePayload(data, index, length);
			StringBuilder sb = new StringBuilder();
			// The trace shows at most the first 16 reply bytes, because formatPayload caps the
			// length.
			formatPayload(sb, data, index, length);
			Activator.getDefault().trace(sb.toString());
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return rc;
	}
}
