/*
 * Receives datagrams in an endless loop on its own thread and passes each one to the subclass's
 * respond; setDatagramSocket must run before start.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public abstract class UDPServer extends Thread {

  public void setDatagramSocket(int port) throws SocketException {
    ds = new DatagramSocket(port);
  }
  private int bufferSize = 8192;
  protected DatagramSocket ds;

  public void run() {
    // One buffer is reused for every packet, so packet data stays valid only until respond
    // returns.
    byte[] buffer = new byte[bufferSize];
    while (true) {
      DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
      try {
        ds.receive(incoming);
        respond(incoming);
      }
      catch (IOException e) {
        System.err.println(e);
      }
    }
  }
  public abstract void respond(DatagramPacket packet);


}
