package com.fenvavio.debugcommon.swv;

/**
 * A failure of the SWV link to the debug stub: no connection, or an I/O error while a packet was
 * sent or its reply read. The message is never null.
 */
public class SwvException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message goes into the launch's error status unchanged, so it must make sense on its own.
	 */
	public SwvException(String message) {
		super(message);
	}
}
