/*
 * Builds a generic reset request that carries command byte 0xA.
 */
package com.fenvavio.swv.packets;

public class SwvResetProfile extends AbstractSwvGenericReset {

	public SwvResetProfile() {
		super((byte)0xA);
	}

}
