import java.nio.ByteBuffer;

public class EchoAliveThread extends Thread {
	private String GuiSrvIp = "";
	private int iSrvPort;

	public void setSrvIpAddr(String bIpAddr) {
		GuiSrvIp = bIpAddr;
	}

	public void setSrvPortNo(int bPortNo) {
		iSrvPort = bPortNo;
	}

	public void run() {

		srvGui_req_frame frame = new srvGui_req_frame();
		frame.setReqType(5);
		frame.setCmdLen(5);
		byte[] oneCmdBuf = new byte[frame.getCmdLen()];
		oneCmdBuf[0] = (byte) 255;
		oneCmdBuf[1] = (byte) frame.getReqType();
		oneCmdBuf[2] = 0x11;
		oneCmdBuf[3] = 0x11;
		oneCmdBuf[4] = 0x11;

		frame.assignCmdBuf(ByteBuffer.wrap(oneCmdBuf));
		// Uses its own 600-byte reply buffer, so this thread never writes into the shared
		// EchoBack.bRlyBuf.
		frame.assignCmdReplyBuf(ByteBuffer.wrap(new byte[600]));

		sockThread sockA = new sockThread();
		sockA.setSrvIpAddr("127.0.0.1");
		sockA.setSrvPortNo(EchoBack.getGSPort());
		sockA.SendCmd(frame);
		Thread.yield();
	}

}
