/*
 * Builds a generic reset request that carries command byte 0xD.
 */
package com.fenvavio.swv.packets;

public class SwvResetHostStrings extends AbstractSwvGenericReset {

	public SwvResetHostStrings() {
		super((byte)0xD);
	}

}
