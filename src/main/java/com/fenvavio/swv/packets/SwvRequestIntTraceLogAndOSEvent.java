/*
 * Requests a window of interrupt-trace or OS-event log data from the target and decodes the reply
 * into the header object from SwvInterruptTraceAndOSEventHeader.getDefault(). The constructor
 * writes a one-byte data selector followed by two time bounds, either as doubles or as ints. The
 * caller's command byte is kept in int_vs_os and later chooses the item layout. handleReplyPayload
 * always reads a 40-byte header and stops there for AVAILABLE or SWITCH_EV_LOG; otherwise it reads
 * 12 more header bytes and then element_count items.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventHeader;
import com.fenvavio.swv.views.canvas.model.SwvInterruptTraceAndOSEventItem;

public class SwvRequestIntTraceLogAndOSEvent extends SwvPacket {

	// also used for type of window..
	public final static byte COUNT_WINDOW = 3;
	public final static byte EVLOG_WINDOW = 4;
	public final static byte TIME_WINDOW = 2;	
	public final static byte ALL = 1;
	public final static byte AVAILABLE = 0;
	public final static byte CLEAR = 4;
	public final static byte SWITCH_EV_LOG = 8;
	//length
	private static final int LENGTH = 8 + 1  +  8;

	/**
	 * Command byte from the constructor; 0x24 makes each reply item carry a 2-byte delta instead
	 * of a 4-byte one.
	 */
	public int int_vs_os;
	public int type;
	public SwvInterruptTraceAndOSEventHeader traceHeader = null;
	
	public SwvRequestIntTraceLogAndOSEvent(byte intVsOS, byte whichData, double time1, double time2) {
		super(intVsOS);
		int_vs_os=intVsOS;
		byte[] pkt = getPayload(LENGTH);
		int index = 0;
		pkt[index++] = whichData;
		type=whichData;
		double2bytes(time1, pkt, index);
		index += 8;
		double2bytes(time2, pkt, index);
		index += 8;
	}

	public SwvRequestIntTraceLogAndOSEvent(byte intVsOS, byte whichData, int time1, int time2) {
		super(intVsOS);
		int_vs_os=intVsOS;
		byte[] pkt = getPayload(LENGTH);
		int index = 0;
		pkt[index++] = whichData;
		type=whichData;
		int2bytes(time1, pkt, index);
		index += 4;
		int2bytes(time2, pkt, index);
		index += 4;
	}
	
	@Override
	protected void formatPayload(StringBuilder sb, byte[] buffer, int offset, int length) {	
		formatBuffer(sb, buffer, offset, Math.min(16, length));	
	}
	

	public SwvInterruptTraceAndOSEventHeader getHeader() {
		return traceHeader;
	}


	@Override
	protected int handleReplyPayload(boolean exception, byte[] data, int index, int length) {
		int rc = 0;
		try {
			if (exception) {
				return rc;
			}
			traceHeader = SwvInterruptTraceAndOSEventHeader.getDefault();
			traceHeader.initialize();
			traceHeader.count_el =  bytes2int(data, index);
			index += 4;
			traceHeader.count_ev_log =  bytes2int(data, index);
			index += 4;
			traceHeader.first_time= bytes2double(data, index);
			index += 8;
			traceHeader.last_time= bytes2double(data, index);
			index += 8;
			System.arraycopy(data, index, traceHeader.interruptInfo, 0, 16);
			index += 16;
			// After the 40 bytes read so far (4+4+8+8+16), these two request types carry no
			// element list.
			if(type == AVAILABLE || type == SWITCH_EV_LOG)
				return rc;

			traceHeader.element_count =  bytes2short(data, index);
			index += 2;
			traceHeader.first_index =  bytes2int(data, index);
			index += 4;
			traceHeader.first_ev_log=  bytes2int(data, index);
			index += 4;
			traceHeader.ret_asked = (data[index++] == 1) ? true:false;
			// The flag byte is followed by one byte that is not read, so the items start 12 bytes
			// after the 40-byte header.
			index++;
			Activator.getDefault().trace(new StringBuilder("Element count=").append(traceHeader.element_count).toString());
			for(int j=0; j<traceHeader.element_count; j++) {	
				SwvInterruptTraceAndOSEventItem item=traceHeader.newDataItem();
				item.ts=bytes2double(data, index);
				index += 8;
				item.int_num = data[index++];		
				item.int_trans = data[index++];			
				// Each item is 12 bytes with a 2-byte delta or 14 bytes with a 4-byte one, so 10
				// items take 120 or 140 bytes.
				if(int_vs_os == 0x24) {
					item.delta =  bytes2short(data, index); 
					index += 2;
				} else {
					item.delta =  bytes2int(data, index);
					index += 4;					
				}
			}
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return rc;
	}
}
