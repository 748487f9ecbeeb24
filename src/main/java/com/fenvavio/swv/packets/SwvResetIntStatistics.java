/*
 * Builds a generic reset request that carries command byte 0xB.
 */
package com.fenvavio.swv.packets;

public class SwvResetIntStatistics extends AbstractSwvGenericReset {

	public SwvResetIntStatistics() {
		super((byte)0xB);
	}

}
