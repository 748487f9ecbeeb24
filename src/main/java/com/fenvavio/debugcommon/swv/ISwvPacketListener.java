package com.fenvavio.debugcommon.swv;

/**
 * Sees every packet posted through an {@link SwvManager}, on the posting thread: type 0 just before
 * the request is sent, type 1 after its reply has been handled.
 */
public interface ISwvPacketListener {

	/**
	 * Called while the manager holds its lock, so a slow listener delays every post on that link.
	 */
	void snoopPacket(int type, SwvPacket packet);
}
