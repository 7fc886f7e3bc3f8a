import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class EchoBack {
	/**
	 * Number of serial-number rows allocated in bCtlrSN.
	 */
	public static int iMax_DTR_Count = 32;
	/**
	 * Allocated in main before the first request; every request method here, and
	 * MulticastReceiver, reads replies from this one buffer.
	 */
	public static byte[] bRlyBuf; // reply buf
	/**
	 * One 16-byte serial per controller index, filled in main from reply bytes 4 to 19; later
	 * commands copy it into their frames.
	 */
	static byte[][] bCtlrSN; // controller sn
	public static String sCtrlSN; // set bCtlrSN to string
	/**
	 * Decimal port string set by setGSPort and parsed by getGSPort on each request.
	 */
	public static String GSport;

	public static void main(String[] argv) {
		System.out.println("EchoBack start.");

		// argv[0] selects the server port, and through it the UDP and multicast ports below; without it
		// the default ports apply.
		setGSPort(argv.length > 0 ? argv[0] : "");

		// Must exist before GetCtlrCount, the first call that names it as reply buffer.
		bRlyBuf = new byte[80 * 1024];
		bCtlrSN = new byte[iMax_DTR_Count][16];
		// GetCtlrCount returns reply byte 4 as a signed byte, and that value bounds every
		// per-controller loop below.
		int iCtlrCount = GetCtlrCount(0);
		System.out.println("iCtlrCount:" + iCtlrCount);

		// Constructing this first initialises MulticastReceiver's static arrays while iMAX_DTR_NO
		// still holds its default, and sizes this instance's sCtrlSN from that default.
		final MulticastReceiver udpReceiver = new MulticastReceiver();
		MulticastReceiver.iMAX_DTR_NO = iCtlrCount;
		UDPBombermanServer.iMAX_DTR_NO = iCtlrCount;
		System.out.println("MulticastReceiver ready.");

		final UDPBombermanServer bombermanServer;
		try {
			// create the bombermanServer
			bombermanServer = new UDPBombermanServer();

			// With no argument the port is 8922, which falls to the default case and opens the
			// datagram socket on 8942.
			switch (getGSPort()) {
			case 8926:
				bombermanServer.setDatagramSocket(8930);
				break;
			case 8928:
				bombermanServer.setDatagramSocket(8948);
				break;
			default:
				bombermanServer.setDatagramSocket(8942);
				break;
			}
		} catch (SocketException ex) {
			// On failure main returns before polling controllers or starting any timer.
			System.err.println(ex);
			System.out.println("err:" + ex);
			return;
		}

		System.out.println("Polling Ctlr SN.");
		for (int i = 0; i < iCtlrCount; i++) {
			System.out.println("GetCtlrSN :" + i + " got.");
			// The serial bytes are copied out before GetPage, because that request overwrites
			// bRlyBuf.
			if (GetCtlrSN(i) == true) {
				System.out.println("GetCtlrSN :" + i + " got.");
				for (int k = 0; k < 16; k++) {
					bCtlrSN[i][k] = bRlyBuf[4 + k];
				}

				GetPage(i, 0);
				// SN
				sCtrlSN = "";

				// Builds the index as one char, "@1", the 16 serial bytes as chars and "@2"; a
				// negative byte casts to a char from U+FF80 to U+FFFF by sign extension.
				sCtrlSN += Character.toString((char) i);
				sCtrlSN += "@1";
				sCtrlSN += Character.toString((char) bCtlrSN[i][0]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][1]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][2]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][3]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][4]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][5]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][6]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][7]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][8]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][9]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][10]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][11]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][12]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][13]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][14]);
				sCtrlSN += Character.toString((char) bCtlrSN[i][15]);
				sCtrlSN += "@2";
				udpReceiver.sCtrlSN[i] = sCtrlSN;
				bombermanServer.sCtrlSN[i] = sCtrlSN;
				// boot page
				MulticastReceiver.iBP[i] = bRlyBuf[103];
				UDPBombermanServer.iBP[i] = bRlyBuf[103];
				// boot block
				MulticastReceiver.iBN[i] = bRlyBuf[115];
				UDPBombermanServer.iBN[i] = bRlyBuf[115];
				// model name
				for (int j = 0; j < 16; j++) {
					// Copies reply bytes 24 to 39; a zero byte is stored as zero on either branch.
					if (bRlyBuf[24 + j] != 0) {
						MulticastReceiver.bCtlrModelName[i][j] = bRlyBuf[24 + j];
						UDPBombermanServer.bCtlrModelName[i][j] = bRlyBuf[24 + j];
					} else {
						MulticastReceiver.bCtlrModelName[i][j] = 0;
						UDPBombermanServer.bCtlrModelName[i][j] = 0;
					}
				}
				// nick name
				for (int j = 0; j < 16; j++) {
					if (bRlyBuf[120 + j] != 0) {
						MulticastReceiver.bCtlrNickName[i][j] = bRlyBuf[120 + j];
						UDPBombermanServer.bCtlrNickName[i][j] = bRlyBuf[120 + j];
					} else {
						MulticastReceiver.bCtlrNickName[i][j] = 0;
						UDPBombermanServer.bCtlrNickName[i][j] = 0;
					}
				}
			} else {
				// Nothing is stored for this index, so its slots keep their previous contents.
				System.out.println("GetCtlrSN :" + i + " continue.");
			}
		}
		/*********************************************************************
		 * regularly send alive command
		 *********************************************************************/
		TimerTask tt0 = new TimerTask() {
			public void run() {
				try {
					new EchoAliveThread().start();
				} catch (Exception err) {
					System.err.println(err);
				}
			}

		};
		Timer t0 = new Timer();
		t0.scheduleAtFixedRate(tt0, 0, 5000);

		// start the bombermanServer
		bombermanServer.start();

		/*********************************************************************
		 * scan UDP Client
		 *********************************************************************/
		TimerTask tt2 = new TimerTask() {

			public void run() {
				// Built after iMAX_DTR_NO was set, so its sCtrlSN has exactly iCtlrCount slots.
				MulticastReceiver udpReceiver1 = new MulticastReceiver();
				MulticastReceiver.iMAX_DTR_NO = iCtlrCount;
				System.out.println("MulticastReceiver ready.");

				for (int i = 0; i < iCtlrCount; i++) {
					// Reuses the serial strings that main stored in bombermanServer rather than
					// querying them again.
					udpReceiver1.sCtrlSN[i] = bombermanServer.sCtrlSN[i];
				}

				// The group address is fixed; the multicast port follows the server port: 8926
				// gives 8925, 8928 gives 8927, anything else 8921.
				switch (getGSPort()) {
				case 8926:
					udpReceiver1.EchoBack("228.10.1.255", 8925);
					break;
				case 8928:
					udpReceiver1.EchoBack("228.10.1.255", 8927);
					break;
				default:
					udpReceiver1.EchoBack("228.10.1.255", 8921);
					break;
				}
				System.out.println("MulticastReceiver finish.");
			}
		};
		Timer t2 = new Timer();
		t2.scheduleAtFixedRate(tt2, 0, 5000);

		// main returns here, while the two timer threads keep running.
		System.out.println("EchoBack finish.");
	}

	/**
	 * Builds a 21-byte type-1 frame carrying the stored 16-byte serial, then a fixed value, a page
	 * count of 1 and the page number; bCtlrSN for the index must already be filled.
	 */
	static void GetPage(int iCtrDTR_No, int iPg) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(1);
		frame.setCtrlNo(0); /* if frame.req==3 ,then iGuiSrvReq.DTR_NO */
		frame.setCmdLen(21);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		for (int i = 0; i < 16; i++) {
			oneCmdBuf[2 + i] = (byte) (bCtlrSN[iCtrDTR_No][i] & 0xff);
		}
		oneCmdBuf[18] = 1; /* LUN */
		oneCmdBuf[19] = 1; /* page count */
		oneCmdBuf[20] = (byte) iPg; /* page number */
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
	}

	/**
	 * Sends type-2 sub-command 0x03 with no argument and returns reply byte 4 sign-extended, so a
	 * reply byte of 0x80 gives -128.
	 */
	static int GetCtlrCount(int i) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(2);
		frame.setCmdLen(4);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		// In the four- and five-byte type-2 commands, byte 3 equals the number of bytes that
		// follow it.
		oneCmdBuf[2] = 0x03; /* get controller count */
		oneCmdBuf[3] = 0x00;
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
		return bRlyBuf[4];
	}

	/**
	 * Asks for the serial of index i, which is truncated to its low eight bits; returns true only
	 * when reply byte 3 is 0x50, and leaves the serial in bRlyBuf at bytes 4 to 19.
	 */
	static boolean GetCtlrSN(int i) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(2);
		frame.setCmdLen(5);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		oneCmdBuf[2] = 0x04; /* get controller serial number */
		oneCmdBuf[3] = 0x01;
		oneCmdBuf[4] = (byte) (i & 0xff);
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
		if (bRlyBuf[3] == (byte) 0x50) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same frame layout as GetCtlrSN with sub-command 0x12; the caller reads the rest of the reply
	 * from bRlyBuf.
	 */
	static boolean GetLocalInfo(int i) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(2);
		frame.setCmdLen(5);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		oneCmdBuf[2] = 0x12;
		oneCmdBuf[3] = 0x01;
		oneCmdBuf[4] = (byte) (i & 0xff);
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
		if (bRlyBuf[3] == (byte) 0x50) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Type 3 passes the controller index to the frame as well as embedding its serial in bytes 2
	 * to 17.
	 */
	static boolean GetInBandEventPool(int iCtrDTR_No) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(3);
		frame.setCtrlNo(iCtrDTR_No); /* if frame.req==3 ,then iGuiSrvReq.DTR_NO */
		frame.setCmdLen(19);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		for (int i = 0; i < 16; i++) {
			oneCmdBuf[2 + i] = (byte) (bCtlrSN[iCtrDTR_No][i] & 0xff);
		}
		oneCmdBuf[18] = 2; /* event pool */
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
		if (bRlyBuf[3] == (byte) 0x50) {
			return true;
		} else {
			return false;
		}
	}

	public static void setGSPort(String AppName) {
		// Compares case-insensitively against two fixed names, giving 8926 or 8928; any other
		// value, including the empty string main passes with no argument, gives 8922.
		if (AppName.toUpperCase().equals("CALDIGIT")) {
			GSport = "8926";
		} else if (AppName.toUpperCase().equals("YANO")) {
			GSport = "8928";
		} else {
			GSport = "8922";
		}
	}

	public static int getGSPort() {
		// setGSPort must run first: with GSport still null, Integer.valueOf throws
		// NumberFormatException.
		return Integer.valueOf(GSport);
	}

	static int GetSrvPOSTSwitch() {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(2);
		frame.setCmdLen(4);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		oneCmdBuf[2] = 0x0D; /* get Startup Mode */
		oneCmdBuf[3] = 0x00;
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
		// Returns reply byte 4 sign-extended, as GetCtlrCount does.
		return bRlyBuf[4];
	}

	static int SetSrvPOSTSwitch(int iVal) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(2);
		frame.setCmdLen(5);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		oneCmdBuf[2] = 0x0E; /* Set Startup Mode */
		oneCmdBuf[3] = 0x01;
		// Only the low eight bits of iVal are sent, so 257 goes out as 1.
		oneCmdBuf[4] = (byte) (iVal);
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
		return bRlyBuf[4];
	}

	static void ClearEventPool(int iCtrDTR_No) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(2);
		frame.setCtrlNo(iCtrDTR_No);
		frame.setCmdLen(19);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		oneCmdBuf[2] = 0x0F; /* clear pool 1 */
		// Copies only the first 13 serial bytes, into frame bytes 3 to 15, and zeroes bytes 16 to
		// 18.
		for (int j = 0; j < 13; j++) {
			oneCmdBuf[3 + j] = (byte) (bCtlrSN[iCtrDTR_No][j] & 0xff);
		}
		oneCmdBuf[16] = 0x00;
		oneCmdBuf[17] = 0x00;
		oneCmdBuf[18] = 0x00;
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
	}

	static void SetNickname(int iCtrDTR_No) {
		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(1);
		frame.setCtrlNo(0); /* if frame.req==3 ,then iGuiSrvReq.DTR_NO */
		frame.setCmdLen(36);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		// Puts the first 13 serial bytes at 2 to 14 and zeroes 15 to 17; bytes 20 to 35 are fixed
		// and do not depend on any argument.
		for (int i = 0; i < 13; i++) {
			oneCmdBuf[2 + i] = (byte) (bCtlrSN[iCtrDTR_No][i] & 0xff);
		}
		oneCmdBuf[15] = 0x00;
		oneCmdBuf[16] = 0x00;
		oneCmdBuf[17] = 0x00;
		oneCmdBuf[18] = 0x02; /* command set nickname */
		oneCmdBuf[19] = 0x10; /* length */
		oneCmdBuf[20] = 0x54; /* nickname text */
		oneCmdBuf[21] = 0x65;
		oneCmdBuf[22] = 0x73;
		oneCmdBuf[23] = 0x74;
		oneCmdBuf[24] = 0x20;
		oneCmdBuf[25] = 0x4F;
		oneCmdBuf[26] = 0x77;
		oneCmdBuf[27] = 0x6E;
		oneCmdBuf[28] = 0x65;
		oneCmdBuf[29] = 0x72;
		oneCmdBuf[30] = 0x20;
		oneCmdBuf[31] = 0x20;
		oneCmdBuf[32] = 0x20;
		oneCmdBuf[33] = 0x20;
		oneCmdBuf[34] = 0x41;
		oneCmdBuf[35] = 0x00;
		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		frame.assignCmdReplyBuf(ByteBuffer.wrap(bRlyBuf));
		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(getGSPort());
		sockA.SendCmd(frame);
	}

}
