/*
 * Stand-in of the app's backend (stubs/server), written from the app's own calls: the message service on
 * udp_service_port, TCP (SelnotiaMsgService) and UDP (UdpImActivity) on the same port number.
 * Packet format of selnotia.udp.SelnotiaUdpProtocol: int32 payload length, int32 type (1 = JSON),
 * one boolean byte "gzip-compressed" (set when the JSON text has 256 chars or more), then the payload.
 * From the phone: user-client-keepalive (binds the TCP connection to phone_uid) and shop_im (kept as the
 * user's message; a UDP sender's address is remembered for the shop's replies).
 * To the phone: shop_im and shop_order_notice, one packet per write with a pause between packets, since
 * SelnotiaMsgService takes each read burst as one packet.
 */
package selnotia.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

class MsgService {

	static final int JSON_TYPE = 1;
	static final int COMPRESS_MIN_LEN = 256;
	static final int UDP_MAX = 2048;        // UdpImActivity's receive buffer
	static final long SEND_PAUSE_MS = 1200; // between two TCP packets to the same phone: its reader sleeps 1 s between reads

	final Api api;
	final ServerSocket tcp;
	final DatagramSocket udp;
	final Thread accepter, receiver;
	volatile boolean running = true;
	final Map<Long, Conn> conns = new ConcurrentHashMap<Long, Conn>();
	final Map<Long, SocketAddress> udpAddrs = new ConcurrentHashMap<Long, SocketAddress>();

	/** One phone's TCP connection; packets go out one at a time from its own thread. */
	class Conn {
		final Socket sock;
		final ExecutorService out = Executors.newSingleThreadExecutor(daemon("msg-tcp-send"));

		Conn(Socket sock) {
			this.sock = sock;
		}

		void send(final byte[] pkt) {
			out.execute(new Runnable() {
				public void run() {
					try {
						OutputStream os = sock.getOutputStream();
						os.write(pkt);
						os.flush();
						Thread.sleep(SEND_PAUSE_MS);
					} catch (Exception e) {
						close();
					}
				}
			});
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
			out.shutdown();
			conns.values().remove(this);
		}
	}

	MsgService(int port, Api api) throws IOException {
		this.api = api;
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(port));
		udp = new DatagramSocket(port);
		accepter = daemon("msg-tcp-accept").newThread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		});
		accepter.start();
		receiver = daemon("msg-udp").newThread(new Runnable() {
			public void run() {
				udpLoop();
			}
		});
		receiver.start();
	}

	static java.util.concurrent.ThreadFactory daemon(final String name) {
		return new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	static byte[] encode(String json) throws IOException {
		boolean compressed = json.length() >= COMPRESS_MIN_LEN;
		byte[] data = json.getBytes("UTF-8");
		if (compressed) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			GZIPOutputStream g = new GZIPOutputStream(z);
			g.write(data);
			g.close();
			data = z.toByteArray();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(data.length);
		dos.writeInt(JSON_TYPE);
		dos.writeBoolean(compressed);
		dos.write(data);
		dos.flush();
		return out.toByteArray();
	}

	/** The JSON text of one packet, or null when it is not a JSON packet. */
	static String decode(byte[] buf, int len) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
		int size = in.readInt();
		if (in.readInt() != JSON_TYPE) return null;
		boolean compressed = in.readBoolean();
		byte[] data = new byte[Math.max(0, Math.min(size, len - 9))];
		in.readFully(data);
		return text(compressed, data);
	}

	static String text(boolean compressed, byte[] data) throws IOException {
		if (compressed) {
			InputStream g = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			for (int n; (n = g.read(b)) > 0; ) out.write(b, 0, n);
			data = out.toByteArray();
		}
		return new String(data, "UTF-8");
	}

	/** A packet whose size is no multiple of 1024 (the client reads on while a read fills its 1024-byte buffer). */
	static byte[] tcpPacket(String json) throws IOException {
		byte[] pkt = encode(json);
		while (pkt.length % 1024 == 0) pkt = encode(json += " ");
		return pkt;
	}

	void acceptLoop() {
		while (running) {
			try {
				final Conn c = new Conn(tcp.accept());
				daemon("msg-tcp-read").newThread(new Runnable() {
					public void run() {
						readLoop(c);
					}
				}).start();
			} catch (IOException e) {
				if (running) Api.log("tcp accept failed: " + e);
			}
		}
	}

	void readLoop(Conn c) {
		try {
			DataInputStream in = new DataInputStream(c.sock.getInputStream());
			while (running) {
				int size = in.readInt();
				int type = in.readInt();
				boolean compressed = in.readBoolean();
				if (size < 0 || size > (1 << 20)) break;
				byte[] data = new byte[size];
				in.readFully(data);
				if (type == JSON_TYPE) handle(text(compressed, data), c, null);
			}
		} catch (IOException e) {
			// the phone went away
		}
		c.close();
	}

	void udpLoop() {
		byte[] buf = new byte[65536];
		while (running) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				udp.receive(dp);
				String json = decode(dp.getData(), dp.getLength());
				if (json != null) handle(json, null, dp.getSocketAddress());
			} catch (IOException e) {
				if (running) Api.log("udp receive failed: " + e);
			}
		}
	}

	void handle(String text, Conn c, SocketAddress from) {
		try {
			JSONObject j = new JSONObject(text);
			String kind = j.optString("kind"), uid = j.optString("phone_uid");
			if (!uid.matches("\\d+")) return;
			long udid = Long.parseLong(uid);
			if (c != null) conns.put(udid, c);
			if (from != null) udpAddrs.put(udid, from);
			if (kind.equals("shop_im")) {
				api.userMessage(udid, j.optLong("shop_id", -1), j.optString("msg"), c != null ? "tcp" : "udp");
			}
		} catch (Exception e) {
			Api.log("bad packet: " + text);
		}
	}

	boolean pushTcp(long udid, JSONObject json) {
		Conn c = conns.get(udid);
		if (c == null) return false;
		try {
			c.send(tcpPacket(json.toString()));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	boolean pushUdp(long udid, JSONObject json) {
		SocketAddress to = udpAddrs.get(udid);
		if (to == null) return false;
		try {
			byte[] pkt = encode(json.toString());
			if (pkt.length > UDP_MAX) return false;
			udp.send(new DatagramPacket(pkt, pkt.length, to));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Returns once the threads have left the closed sockets: a socket closed while a thread waits on it keeps its port until then. */
	void stop() {
		running = false;
		try {
			tcp.close();
		} catch (IOException e) {
		}
		udp.close();
		for (Conn c : conns.values()) c.close();
		try {
			accepter.join(5000);
			receiver.join(5000);
		} catch (InterruptedException e) {
		}
	}
}
