/*
 * A plain stand-in for the GS server (the management server of storage controllers), which this machine
 * lacks; it is not that server. It lets EchoBack run and be tested against controllers given on the
 * command line:
 *
 *     java stubs/GSServer.java PORT CONTROLLER...   each CONTROLLER SN:MODEL:NICKNAME:BOOTPAGE:BOOTBLOCK:HEALTH:EVENTS
 *
 * It listens on 127.0.0.1:PORT, answers each connection with one reply and closes it, keeps the startup
 * mode, nicknames and event counts in memory, and prints one line per command it receives.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GSServer {
	static final byte OK = 0x50;
	static final byte FAIL = 0x45;

	static class Ctlr {
		byte[] sn, model, nickname;
		int bootPage, bootBlock, health, events;
	}

	static Ctlr[] ctlrs;
	static byte startupMode;

	public static void main(String[] args) throws IOException {
		ctlrs = new Ctlr[args.length - 1];
		for (int i = 0; i < ctlrs.length; i++) {
			String[] f = args[i + 1].split(":");
			Ctlr c = ctlrs[i] = new Ctlr();
			c.sn = padded(f[0].getBytes(StandardCharsets.US_ASCII));
			c.model = padded(f[1].getBytes(StandardCharsets.US_ASCII));
			c.nickname = padded(f[2].getBytes(StandardCharsets.US_ASCII));
			c.bootPage = Integer.parseInt(f[3]);
			c.bootBlock = Integer.parseInt(f[4]);
			c.health = Integer.parseInt(f[5]);
			c.events = Integer.parseInt(f[6]);
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("GS stand-in listening on 127.0.0.1:" + args[0] + " with " + ctlrs.length + " controllers");
			while (true) {
				try (Socket sock = server.accept()) {
					byte[] cmd = readCmd(new DataInputStream(sock.getInputStream()));
					System.out.println("command type " + cmd[1] + " byte 2 0x" + Integer.toHexString(cmd[2] & 0xff));
					sock.getOutputStream().write(reply(cmd));
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
	}

	/** Zero padded to 16 bytes, or cut to 16. */
	static byte[] padded(byte[] b) {
		return Arrays.copyOf(b, 16);
	}

	/**
	 * The client keeps its connection open for the reply, so a command's length comes from its own bytes:
	 * type 5 is 5 bytes, type 3 is 19; type 1 is 20 bytes and then as many as byte 19 counts (page numbers
	 * or name bytes); type 2 is 19 bytes for 0x0F (clear event pool), else 4 and then byte 3's count.
	 */
	static byte[] readCmd(DataInputStream in) throws IOException {
		byte[] c = new byte[4];
		in.readFully(c);
		int len = c[1] == 5 ? 5 : c[1] == 3 ? 19 : c[1] == 1 ? 20 : c[1] == 2 && c[2] == 0x0F ? 19 : 4 + (c[3] & 0xff);
		c = Arrays.copyOf(c, len);
		in.readFully(c, 4, len - 4);
		if (c[1] == 1) {
			c = Arrays.copyOf(c, 20 + (c[19] & 0xff));
			in.readFully(c, 20, c.length - 20);
		}
		return c;
	}

	/** The controller whose SN starts with the n bytes of c at off, or null. */
	static Ctlr find(byte[] c, int off, int n) {
		for (Ctlr k : ctlrs) {
			if (Arrays.equals(k.sn, 0, n, c, off, off + n)) {
				return k;
			}
		}
		return null;
	}

	/** Repeats command bytes 0 to 2; byte 3 is OK or FAIL; data from byte 4, as long as a page. */
	static byte[] reply(byte[] c) {
		byte[] r = new byte[136];
		System.arraycopy(c, 0, r, 0, 3);
		r[3] = FAIL;
		Ctlr k = null;
		if (c[1] == 1 && c[18] == 2) { // set nickname: first 13 SN bytes, name after its length at 19
			k = find(c, 2, 13);
			if (k != null) {
				k.nickname = padded(Arrays.copyOfRange(c, 20, c.length));
			}
		} else if (c[1] == 1) { // page read: full SN, LUN 1, page count, page number
			k = find(c, 2, 16);
			if (k != null && c[20] == 0) {
				System.arraycopy(k.model, 0, r, 24, 16);
				r[103] = (byte) k.bootPage;
				r[115] = (byte) k.bootBlock;
				System.arraycopy(k.nickname, 0, r, 120, 16);
			} else if (k != null && c[20] == 20) {
				r[11] = (byte) k.health;
			}
		} else if (c[1] == 3) { // event pool of the controller with this SN
			k = find(c, 2, 16);
			if (k != null) {
				r[4] = (byte) k.events;
			}
		} else if (c[1] == 5) { // alive
			r[3] = OK;
		} else if (c[1] == 2 && c[2] == 0x0F) { // clear event pool: first 13 SN bytes at 3
			k = find(c, 3, 13);
			if (k != null) {
				k.events = 0;
			}
		} else if (c[1] == 2 && c[2] == 0x03) { // controller count
			r[3] = OK;
			r[4] = (byte) ctlrs.length;
		} else if (c[1] == 2 && (c[2] == 0x04 || c[2] == 0x12) && (c[4] & 0xff) < ctlrs.length) { // SN, local info
			k = ctlrs[c[4] & 0xff];
			if (c[2] == 0x04) {
				System.arraycopy(k.sn, 0, r, 4, 16);
			}
		} else if (c[1] == 2 && c[2] == 0x0D) { // get startup mode
			r[3] = OK;
			r[4] = startupMode;
		} else if (c[1] == 2 && c[2] == 0x0E) { // set startup mode
			startupMode = c[4];
			r[3] = OK;
			r[4] = startupMode;
		}
		if (k != null) {
			r[3] = OK;
		}
		return r;
	}
}
