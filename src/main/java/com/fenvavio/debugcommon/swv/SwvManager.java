package com.fenvavio.debugcommon.swv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.ILaunch;

/**
 * The SWV link of one debug session: a TCP connection to the debug stub. A request is kind (1
 * byte), payload length (4 bytes) and payload; a reply is kind, status (0 ok, 1 NAK), payload
 * length and payload, all little-endian. Packets are posted one at a time through the manager
 * connected last, which is the one {@link #getDefault(ILaunch)} gives for the current launch.
 */
public class SwvManager {

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Guarded by the class lock, as is current.
	 */
	private static final Map<ILaunch, SwvManager> managers = new HashMap<>();
	/**
	 * The manager that SwvPacket.post uses. It is replaced by every connect and cleared only when
	 * its own launch disconnects.
	 */
	private static SwvManager current;

	private final List<ISwvPacketListener> listeners = new CopyOnWriteArrayList<>();
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	/**
	 * Volatile because close() clears it during a failing post while isInitialized reads it
	 * without the lock.
	 */
	private volatile boolean initialized;

	private SwvManager(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
		// A silent stub makes reads fail after 10 s instead of hanging. The failure then closes
		// the link.
		socket.setSoTimeout(TIMEOUT_MILLIS);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		initialized = true;
	}

	/** The manager of that session, or null. */
	public static synchronized SwvManager getDefault(ILaunch launch) {
		return managers.get(launch);
	}

	/** Connects a manager for the launch to the stub at host:port. */
	public static SwvManager connect(ILaunch launch, String host, int port) throws SwvException {
		SwvManager manager;
		// Connects before taking the class lock, so a slow or refused connection (up to 10 s) does
		// not block lookups.
		try {
			manager = new SwvManager(host, port);
		} catch (IOException e) {
			throw new SwvException("Cannot connect to the SWV debug stub at " + host + ":" + port + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		synchronized (SwvManager.class) {
			managers.put(launch, manager);
			// The newest connection becomes current even if another launch's manager was current.
			current = manager;
		}
		return manager;
	}

	/** Closes the manager of the launch, if any. */
	public static void disconnect(ILaunch launch) {
		SwvManager manager;
		synchronized (SwvManager.class) {
			manager = managers.remove(launch);
			// Clears current only if it belongs to this launch; a later connect may have replaced
			// it.
			if (manager != null && manager == current) {
				current = null;
			}
		}
		if (manager != null) {
			// close() takes no lock, so it does not wait for a post in progress.
			manager.close();
		}
	}

	static synchronized SwvManager getCurrent() {
		return current;
	}

	/** True while the connection to the stub is open. */
	public boolean supportsSwv() {
		return socket.isConnected() && !socket.isClosed();
	}

	/** True from a successful connect until the link fails or is closed. */
	public boolean isInitialized() {
		return initialized && supportsSwv();
	}

	public void addListener(ISwvPacketListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ISwvPacketListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Synchronized so requests and replies never interleave on the one socket: one request, then
	 * its whole reply.
	 */
	synchronized int post(SwvPacket packet) throws SwvException {
		if (!initialized) {
			throw new SwvException("The SWV connection to the debug stub is closed"); //$NON-NLS-1$
		}
		for (ISwvPacketListener listener : listeners) {
			listener.snoopPacket(0, packet);
		}
		boolean nak;
		byte[] reply;
		try {
			// The header is kind (1 byte) plus length (4 bytes). For example, a 3-byte payload
			// makes an 8-byte request.
			byte[] request = new byte[5 + packet.payload.length];
			request[0] = packet.kind;
			SwvPacket.int2bytes(packet.payload.length, request, 1);
			System.arraycopy(packet.payload, 0, request, 5, packet.payload.length);
			out.write(request);
			out.flush();
			// Reply header: kind at 0, status at 1, little-endian payload length at 2.
			byte[] head = new byte[6];
			in.readFully(head);
			// A reply of the wrong kind means the stream is out of step. It is treated as an I/O
			// failure, so the link closes.
			if (head[0] != packet.kind) {
				throw new IOException("reply of kind " + (head[0] & 0xff) + " to a request of kind " + (packet.kind & 0xff)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			nak = head[1] != 0;
			reply = new byte[SwvPacket.bytes2int(head, 2)];
			in.readFully(reply);
		} catch (IOException e) {
			// Any I/O failure closes the link for good. Later posts throw until a new connect.
			close();
			throw new SwvException("SWV link to the debug stub failed: " + e); //$NON-NLS-1$
		}
		// Runs outside the try, so a parsing failure does not close the link. It also skips the
		// type 1 listeners.
		int status = packet.handleReplyPayload(nak, reply, 0, reply.length);
		for (ISwvPacketListener listener : listeners) {
			listener.snoopPacket(1, packet);
		}
		return status;
	}

	private void close() {
		// Cleared first, so isInitialized reads false before the socket is closed.
		initialized = false;
		try {
			socket.close();
		} catch (IOException e) {
			// Closing anyway.
		}
	}
}
