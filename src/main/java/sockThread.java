import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Sends one srvGui_req_frame to the GS server over its own TCP connection: writes cmdLen bytes of
 * the command buffer, then reads the reply into the reply buffer from its start until the server
 * closes the connection or the buffer is full.
 */
public class sockThread extends Thread {
	private String GuiSrvIp = "";
	private int iSrvPort;

	public void setSrvIpAddr(String bIpAddr) {
		GuiSrvIp = bIpAddr;
	}

	public void setSrvPortNo(int bPortNo) {
		iSrvPort = bPortNo;
	}

	/**
	 * On an IOException the exception is printed and the reply buffer keeps what it held.
	 */
	public void SendCmd(srvGui_req_frame frame) {
		try (Socket sock = new Socket(GuiSrvIp, iSrvPort)) {
			sock.getOutputStream().write(frame.getCmdBuf().array(), 0, frame.getCmdLen());
			InputStream in = sock.getInputStream();
			byte[] bReply = frame.getCmdReplyBuf().array();
			int iRead = 0;
			int n;
			while (iRead < bReply.length && (n = in.read(bReply, iRead, bReply.length - iRead)) != -1) {
				iRead += n;
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}
}
