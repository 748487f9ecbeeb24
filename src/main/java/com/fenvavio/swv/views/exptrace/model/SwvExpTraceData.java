package com.fenvavio.swv.views.exptrace.model;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.model.SwvDataModel;

/**
 * Holds the header of one trace data packet and one child item per trace entry; the child list is
 * reused and only grows across packets.
 */
public class SwvExpTraceData extends SwvDataModel {
	
	static SwvExpTraceData instance = null;
	
	public	int elementsAvailable;
	public	int logarithmSize;
	double	timeOfFirst;
	double	timeOfLast;
	int		dwtMask;			// indicate which dwt events this map include
	short	numElements;
	int 	firstIndex;
	int		logarithmNumber;
	boolean ret_asked;
	
	/**
	 * Lazily creates one shared instance; the check and the creation are not synchronized.
	 */
	public static SwvExpTraceData getDefault() {
		if (instance == null)
			instance = new SwvExpTraceData();
		return instance;
	}
	
	private void add(StringBuilder b, String tag, int value) {
		b.append(tag);
		b.append('=');
		b.append(value);
		b.append(',');
	}
	
	@Override
	public String format(int column) {
		StringBuilder b = new StringBuilder();
		add(b, "elementsAvailable", elementsAvailable);
		return b.toString();
	}

	@Override
	public Object[] getData() {
		return getChildren();
	}
	
	/**
	 * Returns the child at index i, appending a new item when i is past the end, so children made
	 * for earlier packets are reused.
	 */
	public SwvExpTraceDataItem getDataItem(int i) {
		SwvExpTraceDataItem data = null;
		SwvDataModel[] children = getChildren();
		
		// An empty list gets one item first, so for i equal to 0 the new item is returned through
		// the index lookup.
		if (children.length == 0){
			newDataItem();
			children = getChildren();
		}
		
		// With i greater than the child count, only one item is appended and returned, so the
		// returned item is not at index i.
		if (i >= children.length){
			data = newDataItem();
		} else {
			data = (SwvExpTraceDataItem)children[i];
		}
		
		return data;
	}
	
	private SwvExpTraceDataItem newDataItem(){
		SwvExpTraceDataItem data = new SwvExpTraceDataItem();
		addChild(data);
		return data;
	}

	@Override
	public int postFixup() {
		return 0;
	}

	@Override
	public int preFixup() {
		return 0;
	}


	/**
	 * The payload for a map data extension packet is structured as follows:
	 * 
	 * @param packet	The complete packet
	 * @param offset	Index into packet of start of data
	 * @param len 		Total number of bytes in packet.
	 * 
	 * <pre>
offset
0	 int		elementsAvailable;
4	 int		logarithmSize;
8	 double	timeOfFirst;
16	 double	timeOfLast;
24	 int		dwtMask;
28	 12 bytes reserved
40	 short	numElements;
42	 int 	firstIndex;
46	 int		logarithmNumber;
50	 byte	ret_asked;
51	 1 byte reserved

	 
52	 item [elementsAvailable]

 * (each item)
0		 double time;
8        byte eventByte; // low nibble = unit, high nibble = access type
9        byte size;
10       int 4 bytes value;
14       short 2 bytes repeats;
16 bytes each item
</pre>
	 */
	public void parsePayload(byte[] packet, int offset, int len) throws Exception {
		// Fields are read in a fixed order and offset is advanced by each field's width, so a read
		// that is dropped or moved shifts every later field.
		elementsAvailable = SwvPacket.bytes2int(packet, offset);
		offset += 4;
		
		logarithmSize = SwvPacket.bytes2int(packet, offset);
		offset += 4;
		
		timeOfFirst = SwvPacket.bytes2double(packet, offset);
		offset += 8;
		
		timeOfLast = SwvPacket.bytes2double(packet, offset);
		offset += 8;
		
		dwtMask = SwvPacket.bytes2int(packet, offset);
		offset += 4;
		
		// skip past reserved
		offset += 12;
		
		numElements = SwvPacket.bytes2short(packet, offset);
		offset += 2;
		
		firstIndex = SwvPacket.bytes2int(packet, offset);
		offset += 4;
		
		logarithmNumber = SwvPacket.bytes2int(packet, offset);
		offset += 4;
		
		// Only a byte equal to 1 counts as true; every other value gives false.
		ret_asked = (packet[offset++] == 1);
		
		// skip past reserved
		offset += 1;
		
		// now fill in children
		for (int i = 0; i < elementsAvailable; i++) {
			// Each item returns the offset just past its own 16 bytes, which chains the items one
			// after another from header offset 52.
			SwvExpTraceDataItem item = getDataItem(i);
			offset = item.parsePayload(packet, offset, len);
		}
	}
	
}
