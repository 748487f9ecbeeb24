/*
 * Builds a generic reset request that carries command byte 0x9.
 */
package com.fenvavio.swv.packets;

public class SwvResetSwvStatistics extends AbstractSwvGenericReset {

	public SwvResetSwvStatistics() {
		super((byte)0x9);
	}

}
