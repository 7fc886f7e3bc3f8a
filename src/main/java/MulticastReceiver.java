/*
 * Listens on a multicast group and, for each packet containing "Client:", queries every
 * controller's page 0 and page 20 through EchoBack and multicasts one text record per controller
 * back to the same group and port. The per-controller arrays are static and shared with
 * EchoBack.main, while the serial strings are kept per instance.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.TimerTask;

public class MulticastReceiver {
	/**
	 * Read when the class initialises, to size the static arrays, and again on each construction,
	 * to size sCtrlSN.
	 */
	public static int iMAX_DTR_NO = 32;
	/**
	 * Sized from iMAX_DTR_NO as it stands when this instance is constructed.
	 */
	public String[] sCtrlSN = new String[iMAX_DTR_NO];
	public static int[] iBP = new int[iMAX_DTR_NO]; // boot page
	public static int[] iBN = new int[iMAX_DTR_NO]; // boot block
	public static byte[][] bCtlrModelName = new byte[iMAX_DTR_NO][16]; // Model name
	public static byte[][] bCtlrNickName = new byte[iMAX_DTR_NO][16]; // nick name
	TimerTask tt2;
	public static int[] iHS = new int[iMAX_DTR_NO]; // controller health status

	public MulticastReceiver() {
		System.out.println("MulticastReceiver start.");
		System.out.println("MulticastReceiver iMAX_DTR_NO:" + iMAX_DTR_NO);
	}

	/**
	 * Loops until receive or send throws IOException; it then closes the socket and returns, which
	 * is the only way out.
	 */
	public void EchoBack(String addr, int port) {
		MulticastSocket mSocket = null;
		try {
			InetAddress address = InetAddress.getByName(addr);
			mSocket = new MulticastSocket(port);
			byte[] data = new byte[128];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			mSocket.joinGroup(address);

			while (true) {
				mSocket.receive(packet);
				// Decodes the bytes received with the default charset; the probe is matched by
				// substring.
				String RecvStr = new String(packet.getData(), 0, packet.getLength());
				System.out.println("MulticastReceiver RecvStr:" + RecvStr);

				if (RecvStr.indexOf("Client:") != -1) {
					byte[] oneEchoBuf;

					// Each GetPage overwrites EchoBack.bRlyBuf, so every field is read right after
					// its own request.
					for (int i = 0; i < iMAX_DTR_NO; i++) {
						// boot page
						EchoBack.GetPage(i, 0);

						iBP[i] = EchoBack.bRlyBuf[103];

						// boot block
						iBN[i] = EchoBack.bRlyBuf[115];
						// Model
						for (int j = 0; j < 16; j++) {
							if (EchoBack.bRlyBuf[24 + j] != 0) {
								bCtlrModelName[i][j] = EchoBack.bRlyBuf[24 + j];
							} else {
								bCtlrModelName[i][j] = 0;
							}
						}

						// nick name
						for (int j = 0; j < 16; j++) {
							if (EchoBack.bRlyBuf[120 + j] != 0) {
								bCtlrNickName[i][j] = EchoBack.bRlyBuf[120 + j];
							} else {
								bCtlrNickName[i][j] = 0;
							}
						}

						// controller health status
						EchoBack.GetPage(i, 20);
						iHS[i] = EchoBack.bRlyBuf[11];

						// Record layout: "AAA Server:", serial string, local host, then boot page,
						// boot block, 16 model chars, 16 nick chars and health, separated by @3 to
						// @7, ending in "GuiSrvEnd". trim() drops the leading index char when it
						// is at most U+0020, so index 0 sends "@1…@2".
						oneEchoBuf = ("AAA Server:" + sCtrlSN[i].trim() + " " + InetAddress.getLocalHost() + "@3"
								+ Integer.toString(iBP[i]) + "@4" + Integer.toString(iBN[i]) + "@5"
								+ Character.toString((char) bCtlrModelName[i][0])
								+ Character.toString((char) bCtlrModelName[i][1])
								+ Character.toString((char) bCtlrModelName[i][2])
								+ Character.toString((char) bCtlrModelName[i][3])
								+ Character.toString((char) bCtlrModelName[i][4])
								+ Character.toString((char) bCtlrModelName[i][5])
								+ Character.toString((char) bCtlrModelName[i][6])
								+ Character.toString((char) bCtlrModelName[i][7])
								+ Character.toString((char) bCtlrModelName[i][8])
								+ Character.toString((char) bCtlrModelName[i][9])
								+ Character.toString((char) bCtlrModelName[i][10])
								+ Character.toString((char) bCtlrModelName[i][11])
								+ Character.toString((char) bCtlrModelName[i][12])
								+ Character.toString((char) bCtlrModelName[i][13])
								+ Character.toString((char) bCtlrModelName[i][14])
								+ Character.toString((char) bCtlrModelName[i][15]) + "@6"
								+ Character.toString((char) bCtlrNickName[i][0])
								+ Character.toString((char) bCtlrNickName[i][1])
								+ Character.toString((char) bCtlrNickName[i][2])
								+ Character.toString((char) bCtlrNickName[i][3])
								+ Character.toString((char) bCtlrNickName[i][4])
								+ Character.toString((char) bCtlrNickName[i][5])
								+ Character.toString((char) bCtlrNickName[i][6])
								+ Character.toString((char) bCtlrNickName[i][7])
								+ Character.toString((char) bCtlrNickName[i][8])
								+ Character.toString((char) bCtlrNickName[i][9])
								+ Character.toString((char) bCtlrNickName[i][10])
								+ Character.toString((char) bCtlrNickName[i][11])
								+ Character.toString((char) bCtlrNickName[i][12])
								+ Character.toString((char) bCtlrNickName[i][13])
								+ Character.toString((char) bCtlrNickName[i][14])
								+ Character.toString((char) bCtlrNickName[i][15]) + "@7" + Integer.toString(iHS[i])
								+ "GuiSrvEnd").getBytes();

						// Replies go to the group address and port being listened on, so this
						// socket can also receive its own records.
						DatagramPacket echoPacket = new DatagramPacket(oneEchoBuf, oneEchoBuf.length, address,
								port);

						mSocket.send(echoPacket);
					}

				}

			}
		} catch (IOException ex) {
			if (mSocket != null) {
				mSocket.close();
			}
			return;
		}

	}// EchoBack
}
