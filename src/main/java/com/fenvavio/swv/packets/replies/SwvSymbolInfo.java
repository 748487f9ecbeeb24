/*
 * Plain holder for one symbol's name, address, type and size.
 */
package com.fenvavio.swv.packets.replies;

public class SwvSymbolInfo {
    public String name;
    public int address;
    public short type;
    public short size;
}
