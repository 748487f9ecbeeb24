package com.fenvavio.swv.views.exptrace.model;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModel;

/**
 * One trace entry, parsed from a 16 byte record and shown as a table row whose columns are the
 * constants below.
 */
public class SwvExpTraceDataItem extends SwvDataModel {

	public final static int TIME=0;				// model columns
	public final static int UNIT=1;
	public final static int ACCESS_TYPE=2;
	public final static int SIZE=3;
	public final static int VALUE=4;
	public final static int REPEAT=5;
	public final static int EXPRESSION=6;
	
	/**
	 * Access types sit in the high nibble of the event byte, so TYPE_MASK keeps them apart from
	 * the unit in the low nibble.
	 */
	public final static byte TYPE_PC=(byte)0x10;			// one of these is embedded with the unit in the eventByte
	public final static byte TYPE_DATA_READ=(byte)0x20;
	public final static byte TYPE_DATA_WRITE=(byte)0x30;
	public final static byte TYPE_UNKNOWN=(byte)0xFF;
	public final static byte TYPE_OFFSET=(byte)0;
	public final static byte TYPE_MASK=(byte)0xF0;
		
	public static boolean isSortable(int column) {
		boolean result = false;
		switch (column) {
		// only these columns are sortable
		case TIME:                             
		case ACCESS_TYPE:
		case VALUE:				
		case EXPRESSION:			
			result = true;
			break;
		default:
			result = false;
		}
		
		return result;
	}
	        
	
	private class TypeName {
		byte type;
		String name;
		
		TypeName(byte atype, String aname) {
			type = atype;
			name = aname;
		}
	}
	
	/**
	 * Entry 0 is the fallback name for access types not matched below; the lookup starts its
	 * search at entry 1.
	 */
	TypeName[] typeNames = { 
			new TypeName(TYPE_UNKNOWN, Messages.getString("SwvExpTraceDataItem.0")),
			new TypeName(TYPE_PC, Messages.getString("SwvExpTraceDataItem.1")),
			new TypeName(TYPE_OFFSET, Messages.getString("SwvExpTraceDataItem.2")),
			new TypeName(TYPE_DATA_READ, Messages.getString("SwvExpTraceDataItem.3")),
			new TypeName(TYPE_DATA_WRITE,Messages.getString("SwvExpTraceDataItem.4"))
	};
	
	/**
	 * Operands are compared as that against this, so rows sort in descending order; the EXPRESSION
	 * column compares by unit.
	 */
	public int compareTo(SwvExpTraceDataItem that, int column){
		switch (column) {
		// only these columns are sortable
		case TIME:      
			return Double.compare(that.time, this.time);
		case ACCESS_TYPE:
			return that.accessType-this.accessType;
		case VALUE:				
			return Integer.compare(that.value, this.value);
		case EXPRESSION:			
			return that.unit-this.unit;		
		default:
			return 0;
		}
	}
	
	double time;
	byte unit;
	byte accessType;
	byte size;
	int  value;
	int  repeat;
	
	@Override
	public String format(int column) {
		switch (column) {
		case TIME:
			return swvFormatter.formatNanos(time);
		case UNIT:
			return Byte.toString(unit);
		case VALUE:
			return "0x"+Integer.toString(value, 16);
		case REPEAT:
			return Long.toString(repeat);
		case SIZE:
			return Byte.toString(size);
		case ACCESS_TYPE:
			return getAccessTypeName(accessType);
		}
		// UNIT is covered, but EXPRESSION and any unknown column return null.
		return null;
	}

	
	/**
	 * A byte that matches no entry from 1 onward gets the name of entry 0.
	 */
	private String getAccessTypeName(byte theType) {
		// the first entry is the fallback for unknown types
		String result = typeNames[0].name;
		
		System.out.println("getAccessTypeName: "+String.format("%x", theType));
		
		for (int i=1;i<typeNames.length;i++) {
			if (typeNames[i].type == theType) {
				result = typeNames[i].name;
				break;
			}
		}
		return result;
	}


	@Override
	public Object[] getData() {
		return null;
	}

	@Override
	public int postFixup() {
		return 0;
	}

	@Override
	public int preFixup() {
		return 0;
	}

	public int getValue(){
		return value;
	}

	public int getWatchUnit(){
		return unit;
	}

	public byte getAccessType() {
		return accessType;
	}


	/**
	 * The payload for an event is structured as follows:
0        double time;
8        byte eventByte; // low nibble = unit, high nibble = access type
9        byte size;
10       int 4 bytes value;
14       short 2 bytes repeats;
16 bytes each item

	 * @param packet	The complete packet
	 * @param offset	Index into packet of start of data
	 * @param len 		Total number of bytes in packet.
	 */
	public int parsePayload(byte[] packet, int offset, int len) throws Exception {
		time = SwvPacket.bytes2double(packet, offset);
		offset += 8;
		// The event byte is split into a unit in the low nibble and an access type in the high
		// nibble, for example 0x23 gives unit 3 and type 0x20.
		byte eventByte = packet[offset++];
		unit = (byte) (eventByte & 0xf);
		accessType = (byte)(eventByte&TYPE_MASK);
		size = packet[offset++];
		value = SwvPacket.bytes2int(packet, offset);
		offset += 4;
		int lsb,msb;
		// The repeat count is little endian and masked to 0..65535, for example bytes 0x34 0x12
		// give 0x1234.
		lsb = 0xff&packet[offset];
		msb = 0xff&packet[offset+1];
		repeat = (msb<<8)|lsb;
		offset+=2;
		
		if (SwvPacket.isTracing()){
			String output = toString();
			Activator.getDefault().trace(output);
		}
		return offset;
	}
	
	
	
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append(format(TIME));
		b.append(',');
		b.append(format(UNIT));
		b.append(',');
		b.append(format(ACCESS_TYPE));
		b.append(',');
		b.append(format(SIZE));
		b.append(',');
		b.append(format(VALUE));
		b.append(',');
		b.append(format(REPEAT));
		return b.toString();
	}

}
