/*
 * Issues commands for host-string XML files and decodes the list of loaded files into public
 * fields. FnUnloadAll sends only its function byte. Every other function sends the function, an
 * output-rules byte, seven skipped bytes and four strings. formatPayload prints the fields from
 * the last decoded reply.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;

public class SwvLoadHostStringsXML extends SwvPacket {
	
	public static final byte FnGetCurrentFiles	= 0;
	public static final byte FnLoadFile			= 1;
	public static final byte FnUnloadFile		= 2;
	public static final byte FnUnloadAll		= 3;
	
	public static final byte DEFINED_OUTPUT_RULES	= 0;
	public static final byte OVERRIDE_OUTPUT_RULES	= 1;
	
	public int itm_map	= 0;
	public int itm_map2	= 0;
	public byte loaded = 0;
	public byte output_rules = 0;
	public String [] xmlFile;
	public String toHostId [];
	
	private final static int PayloadFixedLength = 9;
	
	public SwvLoadHostStringsXML( byte function ) {
		// All four strings are null here, so any function other than FnUnloadAll sends a 13-byte
		// payload.
		this(function, DEFINED_OUTPUT_RULES, null, null, null, null);
	}
	
	public SwvLoadHostStringsXML( byte function, byte output_rules, String xml, String id, String appName, String procID ) {
		super((byte)0x1d);
		byte [] payload;
		int offset = 0;
		
		if( function == FnUnloadAll ) {
			payload	= getPayload( 1 );
			payload[ offset++ ] = function;
		} else {
			// Each string counts as its characters plus one, and a null string counts as one byte.
			// With xml "a.xml", id null, appName "app" and procID null, the size is 9 + 6 + 1 + 4
			// + 1 = 21.
			payload	= getPayload( PayloadFixedLength + length(xml) + length(id) + length(appName) + length(procID) );

			payload[ offset++ ] = function;
			payload[ offset++ ] = output_rules;
			offset += 7;
			offset += string2bytes(xml, payload, offset );
			offset += string2bytes(id, payload, offset );
			offset += string2bytes(appName, payload, offset );
			offset += string2bytes(procID, payload, offset );
		}
	}
	
	@Override
	protected void formatPayload(StringBuilder sb, byte[] packet, int offset, int payloadLength) {
		format( sb, "loaded", loaded );
		format( sb, "output_rules", output_rules );
		
		for( int i = 0; i < loaded; ++i ) {
			formatString( sb, new StringBuilder().append("xmlFile[").append( i ).append("]").toString(), xmlFile[ i ]);
		}
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] packet, int offset, int payloadLength) {
		int index = offset;
		loaded		= packet[ index++ ];
		output_rules= packet[ index++ ];
		// The reply header has two bytes, seven skipped bytes, two 4-byte map words and four
		// filler bytes, so the file entries start 21 bytes past offset.
		index		+= 7;
		itm_map		= bytes2int( packet, index ); index += 4;
		itm_map2	= bytes2int( packet, index ); index += 4;
		index		+= 4; // filler
		
		xmlFile	= new String[loaded];
		toHostId	= new String[loaded];
		
		// Each loaded file is a pair of strings, the file name and then its host id, and each
		// advances the index by its length plus one.
		for( int i = 0; i < loaded; ++i ) {
			xmlFile[ i ]	= bytes2String( packet, index );
			index		+= (xmlFile[ i ].length() + 1);
			
			toHostId[ i ]	= bytes2String( packet, index );
			index		+= (toHostId[ i ].length() + 1);
		}
		return 0;
	}
	
	private int length(String string) {
		int len = 1;
		if( string != null )
			len += string.length();
		return len;
	}
}
