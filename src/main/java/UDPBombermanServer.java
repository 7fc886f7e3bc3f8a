/*
 * Answers any UDP datagram whose text contains "Client:" by sending one status datagram per device
 * slot back to the sender. For each slot it fetches pages through EchoBack.GetPage and copies
 * fixed offsets of EchoBack.bRlyBuf into the static arrays, which therefore keep the last values
 * read. The receive loop comes from UDPServer, which calls respond once for each packet.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPBombermanServer extends UDPServer {

   /**
    * Sets the length of each per-device array and the number of replies sent per request.
    */
   public static int iMAX_DTR_NO=32;     //最多设备台数
   public String sCtrlSN[]=new String[iMAX_DTR_NO]; //设备序号
   /**
    * iBP, iBN and iHS are each filled from one signed byte, so their values lie in -128..127.
    */
   public static int iBP[]=new int[iMAX_DTR_NO];
   public static int iBN[]=new int[iMAX_DTR_NO];
   public static byte bCtlrModelName[][]=new byte[iMAX_DTR_NO][16];
   public static byte bCtlrNickName[][]=new byte[iMAX_DTR_NO][16];
   public static int iHS[]=new int[iMAX_DTR_NO];
   public static final int DEFAULT_PORT = 8930;

  public UDPBombermanServer() throws SocketException {
    System.out.println("UDPBombermanServer start.");
  }

  public void respond(DatagramPacket packet) {
    try {
        // Decodes only the received length, since the receive buffer is reused and may still hold
        // bytes from a longer earlier packet.
        String s = new String(packet.getData(), 0, packet.getLength()); //判断其是否是所需要的指令包
        // Matches "Client:" anywhere in the payload; any other packet gets no reply.
        if (s.indexOf("Client:")!=-1){
           byte[] data;

//报告所有设备的状态
           for (int i=0;i<iMAX_DTR_NO;i++)
           {
              // Page 0 must be fetched before these reads; the later page 20 fetch overwrites
              // bRlyBuf.
              EchoBack.GetPage(i,0);
              iBP[i] = EchoBack.bRlyBuf[103];
              iBN[i] = EchoBack.bRlyBuf[115];
              for (int k=0;k<16;k++)
              {
                 // Zero bytes stay zero and are still appended later, so each name always adds 16
                 // chars to the reply, NUL chars included.
                 if (EchoBack.bRlyBuf[24+k]!=0)
                    bCtlrModelName[i][k] = EchoBack.bRlyBuf[24+k];
                 else
                    bCtlrModelName[i][k] = 0;
              }
              for (int k=0;k<16;k++)
              {
                 if (EchoBack.bRlyBuf[120+k]!=0)
                    bCtlrNickName[i][k] = EchoBack.bRlyBuf[120+k];
                 else
                    bCtlrNickName[i][k] = 0;
              }

              EchoBack.GetPage(i,20);
              iHS[i] = EchoBack.bRlyBuf[11];


              // Fields are tagged @3 to @7, so iBP 5 and iBN 2 give "@35@42@5", and the text ends
              // with GuiSrvEnd.
              String strToSend = "AAA Server:"+sCtrlSN[i].trim() +
                 InetAddress.getLocalHost() +
                 "@3"+Integer.toString(iBP[i]) +"@4" +
                 Integer.toString(iBN[i]) +"@5" +
                 Character.toString((char)bCtlrModelName[i][0]) +
                 Character.toString((char)bCtlrModelName[i][1]) +
                 Character.toString((char)bCtlrModelName[i][2]) +
                 Character.toString((char)bCtlrModelName[i][3]) +
                 Character.toString((char)bCtlrModelName[i][4]) +
                 Character.toString((char)bCtlrModelName[i][5]) +
                 Character.toString((char)bCtlrModelName[i][6]) +
                 Character.toString((char)bCtlrModelName[i][7]) +
                 Character.toString((char)bCtlrModelName[i][8]) +
                 Character.toString((char)bCtlrModelName[i][9]) +
                 Character.toString((char)bCtlrModelName[i][10]) +
                 Character.toString((char)bCtlrModelName[i][11]) +
                 Character.toString((char)bCtlrModelName[i][12]) +
                 Character.toString((char)bCtlrModelName[i][13]) +
                 Character.toString((char)bCtlrModelName[i][14]) +
                 Character.toString((char)bCtlrModelName[i][15])+"@6" +
                 Character.toString((char)bCtlrNickName[i][0]) +
                 Character.toString((char)bCtlrNickName[i][1]) +
                 Character.toString((char)bCtlrNickName[i][2]) +
                 Character.toString((char)bCtlrNickName[i][3]) +
                 Character.toString((char)bCtlrNickName[i][4]) +
                 Character.toString((char)bCtlrNickName[i][5]) +
                 Character.toString((char)bCtlrNickName[i][6]) +
                 Character.toString((char)bCtlrNickName[i][7]) +
                 Character.toString((char)bCtlrNickName[i][8]) +
                 Character.toString((char)bCtlrNickName[i][9]) +
                 Character.toString((char)bCtlrNickName[i][10]) +
                 Character.toString((char)bCtlrNickName[i][11]) +
                 Character.toString((char)bCtlrNickName[i][12]) +
                 Character.toString((char)bCtlrNickName[i][13]) +
                 Character.toString((char)bCtlrNickName[i][14]) +
                 Character.toString((char)bCtlrNickName[i][15])                 +
                 "@7"+Integer.toString(iHS[i]) + "GuiSrvEnd";

              data = strToSend.getBytes();
              DatagramPacket output =
                 new DatagramPacket(data, data.length, packet.getAddress(),
                                    packet.getPort());
              // Sends to the request's source address and port; an IOException here or from
              // getLocalHost skips the remaining slots.
              ds.send(output);
              s = ""; //清除内容
           }
        }//if s.indexOf("Client:")
    } catch (IOException e) {
        System.err.println(e);
      }
    }

 }
