import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The GS port rule, and GetCtlrCount when nothing listens on the GS port. */
public class EchoBackGSPortTest {

	@Test
	public void namePicksGSPortInAnyCase() {
		EchoBack.setGSPort("caldigit");
		assertEquals(8926, EchoBack.getGSPort());
		EchoBack.setGSPort("Yano");
		assertEquals(8928, EchoBack.getGSPort());
		EchoBack.setGSPort("other");
		assertEquals(8922, EchoBack.getGSPort());
		EchoBack.setGSPort("");
		assertEquals(8922, EchoBack.getGSPort());
	}

	@Test
	public void ctlrCountIsZeroWithNoGSServer() {
		// nothing listens on 8926 in the tests
		EchoBack.setGSPort("CALDIGIT");
		EchoBack.bRlyBuf = new byte[80 * 1024];
		assertEquals(0, EchoBack.GetCtlrCount(0));
	}
}
