package com.fenvavio.debugcommon.swv;

import java.nio.charset.StandardCharsets;

/**
 * One SWV request to the debug stub and the handling of its reply. A subclass fills the payload
 * that {@link #getPayload(int)} gives it and parses the reply in
 * {@link #handleReplyPayload(boolean, byte[], int, int)}; {@link #post()} sends it through the
 * current {@link SwvManager}. Multi-byte values are little-endian; strings are one byte per
 * character and NUL-terminated.
 */
public abstract class SwvPacket {

	/**
	 * Read once, when the class loads; changing the property later has no effect.
	 */
	private static final boolean TRACING = Boolean.getBoolean("swv.packet.trace"); //$NON-NLS-1$

	final byte kind;
	/**
	 * Stays empty unless getPayload is called. A packet without a payload sends a 5-byte request.
	 */
	byte[] payload = new byte[0];

	/** Radix of the numbers {@link #format(StringBuilder, String, int)} writes. */
	protected int formatRadix = 16;

	protected SwvPacket(byte kind) {
		this.kind = kind;
	}

	/** Gives the request payload: a zero-filled array of exactly length bytes, the one that is sent. */
	protected byte[] getPayload(int length) {
		// Replaces any earlier payload; only the array returned last is sent.
		payload = new byte[length];
		return payload;
	}

	/**
	 * Sends the request through the current manager, waits for the reply and handles it.
	 * @return the status handleReplyPayload returned
	 */
	public int post() throws SwvException {
		// Goes through the manager connected last, not necessarily the one for this packet's
		// launch.
		SwvManager manager = SwvManager.getCurrent();
		if (manager == null) {
			throw new SwvException("No SWV connection to the debug stub"); //$NON-NLS-1$
		}
		return manager.post(this);
	}

	protected abstract void formatPayload(StringBuilder sb, byte[] packet, int offset, int length);

	protected abstract int handleReplyPayload(boolean nak, byte[] packet, int offset, int length);

	public static boolean isTracing() {
		return TRACING;
	}

	/**
	 * Low byte first: 0x12345678 becomes 78 56 34 12. Returns the count to advance the offset by.
	 */
	public static int int2bytes(int value, byte[] bytes, int offset) {
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
		return 4;
	}

	public static int short2bytes(short value, byte[] bytes, int offset) {
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
		return 2;
	}

	public static int double2bytes(double value, byte[] bytes, int offset) {
		// Raw IEEE 754 bits, low byte first. doubleToLongBits maps every NaN to one canonical
		// value.
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++) {
			bytes[offset + i] = (byte) (bits >> (8 * i));
		}
		return 8;
	}

	/** Writes the characters and a NUL; null writes the NUL only. Returns the bytes written. */
	public static int string2bytes(String value, byte[] bytes, int offset) {
		// The array needs length + 1 bytes from offset. Each char keeps only its low 8 bits, so
		// chars above 0xFF do not round-trip.
		int length = value == null ? 0 : value.length();
		for (int i = 0; i < length; i++) {
			bytes[offset + i] = (byte) value.charAt(i);
		}
		bytes[offset + length] = 0;
		return length + 1;
	}

	public static int bytes2int(byte[] bytes, int offset) {
		int value = 0;
		for (int i = 3; i >= 0; i--) {
			// Builds from the high byte down. The & 0xff stops sign extension, e.g. bytes FF 00 00
			// 00 give 255, not -1.
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}

	public static short bytes2short(byte[] bytes, int offset) {
		// Only the low byte needs masking; the cast to short drops the high byte's sign extension.
		return (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] << 8));
	}

	public static double bytes2double(byte[] bytes, int offset) {
		long bits = 0;
		for (int i = 7; i >= 0; i--) {
			bits = (bits << 8) | (bytes[offset + i] & 0xff);
		}
		return Double.longBitsToDouble(bits);
	}

	/** Reads up to the NUL or the end of the array; never null. */
	public static String bytes2String(byte[] bytes, int offset) {
		int end = offset;
		// Also stops at the array end, so a string without a NUL still reads.
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		// ISO-8859-1 maps each byte to the char of the same value, matching string2bytes.
		return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	protected void format(StringBuilder sb, String name, int value) {
		sb.append(' ').append(name).append('=');
		// Hex has no 0x prefix and shows negatives as two's complement (-1 as ffffffff). Other
		// radixes show a minus sign.
		sb.append(formatRadix == 16 ? Integer.toHexString(value) : Integer.toString(value, formatRadix));
	}

	protected void formatString(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append('=').append(value);
	}

	protected void formatBuffer(StringBuilder sb, byte[] buffer, int offset, int length) {
		// Also bounded by the array, so a length that is too large cannot overrun it.
		for (int i = offset; i < offset + length && i < buffer.length; i++) {
			sb.append(' ').append(Character.forDigit((buffer[i] >> 4) & 0xf, 16)).append(Character.forDigit(buffer[i] & 0xf, 16));
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" kind=").append(kind & 0xff); //$NON-NLS-1$
		// Shows the request payload only, never the reply.
		formatPayload(sb, payload, 0, payload.length);
		return sb.toString();
	}
}
