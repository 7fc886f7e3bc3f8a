import java.nio.ByteBuffer;

/**
 * One request to the GS server: its type, controller number, command length, command buffer and
 * reply buffer. sockThread.SendCmd sends it.
 */
public class srvGui_req_frame {
	private int iReqType;
	private int iCtrlNo;
	private int iCmdLen;
	private ByteBuffer cmdBuf;
	private ByteBuffer cmdReplyBuf;

	public void setReqType(int iType) {
		iReqType = iType;
	}

	public int getReqType() {
		return iReqType;
	}

	public void setCtrlNo(int iNo) {
		iCtrlNo = iNo;
	}

	public void setCmdLen(int iLen) {
		iCmdLen = iLen;
	}

	public int getCmdLen() {
		return iCmdLen;
	}

	public void assignCmdBuf(ByteBuffer bBuf) {
		cmdBuf = bBuf;
	}

	public ByteBuffer getCmdBuf() {
		return cmdBuf;
	}

	public void assignCmdReplyBuf(ByteBuffer bBuf) {
		cmdReplyBuf = bBuf;
	}

	public ByteBuffer getCmdReplyBuf() {
		return cmdReplyBuf;
	}
}
