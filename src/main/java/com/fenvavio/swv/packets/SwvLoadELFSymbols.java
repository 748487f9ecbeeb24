/*
 * Sends an ELF-symbol file command (get current, load, unload or read coverage) with a file-state
 * byte and a path. From the reply it records whether loading succeeded, the symbol count and the
 * reported file name.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvLoadELFSymbols extends SwvPacket {
	
	public static final byte FnGetCurrentFile	= 0;
	public static final byte FnLoadFile			= 1;
	public static final byte FnUnloadFile		= 2;
	public static final byte FnReadCoverage		= 3;
	
	public static final byte FileStateMayClose	= 0;
	public static final byte FileStateLeaveOpen	= 1;
	public static final byte FileStateMustClose	= 2;
	
	private final static int PayloadFixedLength = 5;
	
	String elfFile;
	boolean success = false;
	int symbols = 0;

	public SwvLoadELFSymbols(byte function, byte fileState, String exe) {
		super((byte)0x08);
		// The payload is the 5 fixed bytes plus the path length plus one byte, so "a.elf" needs 5
		// + 5 + 1 = 11 and a null path needs 6.
		byte [] payload 	= getPayload(PayloadFixedLength + (exe == null ? 0 : exe.length() ) + 1);
		int offset = 0;
		payload[offset++] 	= function;
		payload[offset++]	= fileState;
		// Three bytes after the function and file-state bytes are skipped before the path.
		offset += 3;
		offset += string2bytes(exe, payload, offset );
	}

	public SwvLoadELFSymbols(byte function, String exe) {
		this( function, FileStateMayClose, exe );
	}
	
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		format(sb, "loaded", success ? 1 : 0);
		format(sb, "symbols", symbols );
		formatString(sb, "elfFile", elfFile);
	}

	public String getElfFile() {
		return elfFile;
	}

	public boolean getSuccess() {
		return success;
	}
	
	public int getSymbolCount() {
		return symbols;
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		// The reply is decoded whether or not it is a NAK, and only a first byte of exactly 1
		// counts as success.
		success 	= packet[offset + 0] == 1;
		symbols		= bytes2int( packet, offset + 1 );
		elfFile		= bytes2String( packet, offset + 9 );
		return 0;
	}
}
