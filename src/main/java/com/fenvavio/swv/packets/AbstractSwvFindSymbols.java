package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

/*
 * A class to gather together related definitions.
 */
public abstract class AbstractSwvFindSymbols extends SwvPacket {
	
	/**
	 * Fixed part: mode byte, 2-byte type filter and 1-byte address count, giving 4.
	 */
	static protected final int FIXED_LENGTH = 4;	// Length of fixed portion of payload
    static protected final int SIZEOF_INT = 4;		// Number of bytes in an int2bytes()

	// Flags for the symbol type filter:
	static public final short FIND_ANYTHING		= 0;
	static public final short FIND_FUNCTIONS	= 1;
	static public final short FIND_LABEL		= 2;
	static public final short FIND_LINES		= 4;
	static public final short FIND_FILES		= 8;
	static public final short FIND_LOCALS		= 256;
	static public final short FIND_GLOBALS		= 512;
	/**
	 * FIND_ALL covers functions, labels, lines and files only. FIND_LOCALS and FIND_GLOBALS must
	 * be ORed in separately.
	 */
	static public final short FIND_ALL			= 0x0f;

	protected AbstractSwvFindSymbols (byte kind) {
		super (kind);
	}
}
