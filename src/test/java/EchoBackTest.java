/*
 * Starts a GSServer child process with the two controllers of CTLRS, waits until it prints its
 * first line, then runs EchoBack.main once, so every test reads the same started program. The
 * tests check EchoBack's static slots, the UDP and multicast replies, and the page, event pool,
 * startup mode and local info calls against the server's data. A daemon thread copies each later
 * server line into gsLines, which job2 polls for the alive command. The name order fixes the run
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs EchoBack.main once, against the stand-in GS server of stubs/ on the default ports (GS 8922, UDP
 * 8942, multicast 8921), and checks the jobs in their order: job 7 changes a nickname that the probes read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EchoBackTest {
	// SN, model, nickname, boot page, boot block, health, pending events; the SNs differ within 13 bytes
	static final String[][] CTLRS = { { "AA0000000001", "ModelOne", "NickOne", "3", "7", "1", "5" },
			{ "BB0000000002", "ModelTwo", "NickTwo", "4", "9", "0", "2" } };
	/**
	 * The reader thread appends while job2 streams over the list; a copy-on-write list lets both
	 * run without a ConcurrentModificationException.
	 */
	static final List<String> gsLines = new CopyOnWriteArrayList<>();
	static Process gs;

	@BeforeClass
	public static void startGSServerThenEchoBack() throws Exception {
		// Launches the server's source file with the same JVM that runs the tests; each controller
		// becomes one colon-joined argument, such as "AA0000000001:ModelOne:NickOne:3:7:1:5".
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/GSServer.java", "8922"));
		for (String[] c : CTLRS) {
			cmd.add(String.join(":", c));
		}
		// Merging stderr into stdout lets the one reader drain both, so the server's error lines
		// land in gsLines too.
		gs = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gs.getInputStream()));
		gsLines.add(out.readLine()); // its first line comes once it listens
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null;) {
					gsLines.add(l);
				}
			} catch (IOException e) {
			}
		});
		// As a daemon the reader cannot keep the JVM alive; its readLine returns null once the
		// process is destroyed.
		reader.setDaemon(true);
		reader.start();
		EchoBack.main(new String[0]); // no NAME: the default ports
	}

	@AfterClass
	public static void stopGSServer() {
		gs.destroy();
	}

	/**
	 * Zero-pads to 16 bytes or cuts to 16, as the server does, and the NUL chars stay in the
	 * String; for example, "NickOne" becomes 7 letters and then 9 NULs, so every comparison
	 * includes the padding.
	 */
	static String pad16(String s) {
		return new String(Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 16), StandardCharsets.US_ASCII);
	}

	/** Sends msg and collects the "AAA Server:" datagrams that come back within 1.5 s. */
	static List<String> probe(DatagramSocket s, SocketAddress to, String msg) throws IOException {
		byte[] b = msg.getBytes(StandardCharsets.US_ASCII);
		s.send(new DatagramPacket(b, b.length, to));
		// Each receive waits up to 1.5 s, so the loop ends only after 1.5 s with no datagram; the
		// prefix check drops anything else that arrives, such as the probe itself echoed on the
		// multicast group.
		s.setSoTimeout(1500);
		List<String> replies = new ArrayList<>();
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
				s.receive(p);
				// ISO-8859-1 maps each byte to one char, so the NUL padding and any byte value
				// survive the decoding.
				String r = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
				if (r.startsWith("AAA Server:")) {
					replies.add(r);
				}
			}
		} catch (SocketTimeoutException end) {
			return replies;
		}
	}

	/** One reply per controller, in order, with its SN, boot page, boot block, model, nickname and health. */
	static void assertReplies(List<String> replies) {
		assertEquals(CTLRS.length, replies.size());
		for (int i = 0; i < CTLRS.length; i++) {
			String[] c = CTLRS[i];
			String r = replies.get(i);
			// Only the text before "@2" and after it from "@3" on is checked; what lies between is
			// left unchecked.
			assertTrue(r, r.startsWith("AAA Server:@1" + pad16(c[0]) + "@2"));
			assertTrue(r, r.endsWith("@3" + c[3] + "@4" + c[4] + "@5" + pad16(c[1]) + "@6" + pad16(c[2]) + "@7"
					+ c[5] + "GuiSrvEnd"));
		}
	}

	@Test
	public void job1DiscoveryFillsSlotsOfBothReceivers() {
		// After discovery the slot count equals the number of controllers the server reported.
		assertEquals(CTLRS.length, MulticastReceiver.iMAX_DTR_NO);
		for (int i = 0; i < CTLRS.length; i++) {
			String[] c = CTLRS[i];
			assertEquals(pad16(c[0]), new String(EchoBack.bCtlrSN[i], StandardCharsets.US_ASCII));
			// The multicast and UDP receivers must hold the same boot page, boot block, model and
			// nickname in each slot.
			for (int[] bp : new int[][] { MulticastReceiver.iBP, UDPBombermanServer.iBP }) {
				assertEquals(Integer.parseInt(c[3]), bp[i]);
			}
			for (int[] bn : new int[][] { MulticastReceiver.iBN, UDPBombermanServer.iBN }) {
				assertEquals(Integer.parseInt(c[4]), bn[i]);
			}
			for (byte[][] model : new byte[][][] { MulticastReceiver.bCtlrModelName, UDPBombermanServer.bCtlrModelName }) {
				assertArrayEquals(pad16(c[1]).getBytes(StandardCharsets.US_ASCII), model[i]);
			}
			for (byte[][] nick : new byte[][][] { MulticastReceiver.bCtlrNickName, UDPBombermanServer.bCtlrNickName }) {
				assertArrayEquals(pad16(c[2]).getBytes(StandardCharsets.US_ASCII), nick[i]);
			}
		}
	}

	@Test
	public void job2AliveReachesGSServer() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The server prints "command type 5 " for each alive command; this polls every 100 ms and
		// fails after 10 s.
		while (gsLines.stream().noneMatch(l -> l.startsWith("command type 5 "))) {
			assertTrue("no alive command: " + gsLines, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void job3UdpProbeIsAnsweredEveryTimeAndNothingElse() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			SocketAddress udp = new InetSocketAddress(InetAddress.getLoopbackAddress(), 8942);
			// The second probe shows that text before "Client:" still gets an answer, and the
			// third shows that a message without it gets none.
			assertReplies(probe(s, udp, "Client:"));
			assertReplies(probe(s, udp, "hello from Client:"));
			assertEquals(0, probe(s, udp, "hello").size());
		}
	}

	@Test
	public void job4MulticastProbeIsAnsweredToTheGroup() throws Exception {
		InetAddress group = InetAddress.getByName("228.10.1.255");
		try (MulticastSocket s = new MulticastSocket(8921)) {
			s.joinGroup(group);
			SocketAddress multicast = new InetSocketAddress(group, 8921);
			List<String> replies = probe(s, multicast, "Client:");
			// the receiver joins the group on main's timer thread
			for (int t = 0; t < 5 && replies.isEmpty(); t++) {
				replies = probe(s, multicast, "Client:");
			}
			assertReplies(replies);
			// "Client:" past the length of the replies, which come back to the receiver too
			assertReplies(probe(s, multicast, "x".repeat(121) + "Client:"));
			assertEquals(0, probe(s, multicast, "hello").size());
		}
	}

	@Test
	public void job5StartupModeReadsWhatWasSet() {
		// The server's startup mode starts at 0; setting 3 returns the echoed 3, and the next read
		// returns 3 as well.
		assertEquals(0, EchoBack.GetSrvPOSTSwitch());
		assertEquals(3, EchoBack.SetSrvPOSTSwitch(3));
		assertEquals(3, EchoBack.GetSrvPOSTSwitch());
	}

	@Test
	public void job6EventPoolShowsPendingAndClearsOnlyItsController() {
		// Byte 4 of the reply holds the pending event count: controller 1 starts with 2 and reads
		// 0 after the clear, while controller 0 still reads its 5.
		assertTrue(EchoBack.GetInBandEventPool(1));
		assertEquals(2, EchoBack.bRlyBuf[4]);
		EchoBack.ClearEventPool(1);
		assertTrue(EchoBack.GetInBandEventPool(1));
		assertEquals(0, EchoBack.bRlyBuf[4]);
		assertTrue(EchoBack.GetInBandEventPool(0));
		assertEquals(5, EchoBack.bRlyBuf[4]);
	}

	@Test
	public void job7NicknameShowsInNextPage0Read() {
		EchoBack.SetNickname(1);
		EchoBack.GetPage(1, 0);
		// The nickname sits at bytes 120 to 135 of page 0; the 15-character "Test Owner    A" is
		// padded to 16 with one NUL, while controller 0 keeps its own name.
		assertEquals(pad16("Test Owner    A"), new String(EchoBack.bRlyBuf, 120, 16, StandardCharsets.US_ASCII));
		EchoBack.GetPage(0, 0);
		assertEquals(pad16(CTLRS[0][2]), new String(EchoBack.bRlyBuf, 120, 16, StandardCharsets.US_ASCII));
	}

	@Test
	public void job8LocalInfoOnlyForKnownControllers() {
		assertTrue(EchoBack.GetLocalInfo(1));
		// Index 2 is one past the last controller, and the server answers FAIL for any index that
		// is not below its controller count.
		assertFalse(EchoBack.GetLocalInfo(CTLRS.length));
	}
}
