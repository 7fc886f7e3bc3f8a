/*
 * Runs MsgThread on its own thread with a four-entry array and looks for its dialog among the open
 * windows. One test checks the title and the card SN line, and checks that disposing the dialog
 * lets the thread end; the other checks that an entry of "NULL" lets the thread end within 5 s.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

/** Job 9, the event dialog; needs a display (xvfb-run). */
public class MsgThreadTest {

	@Test
	public void showsDialogTitledByFourthEntryWithCardSN() throws Exception {
		Thread t = new Thread(new MsgThread(new String[] { "CARD-0001", "2026-12-16 10:00", "Disk 2 failed", "RAID Event" }));
		t.start();
		JDialog dialog = null;
		// The dialog appears on another thread, so this polls every 50 ms for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "RAID Event".equals(((JDialog) w).getTitle())) {
					dialog = (JDialog) w;
				}
			}
		}
		assertTrue("no dialog titled by the fourth entry", dialog != null);
		// This relies on the option pane being the first child of the dialog's content pane.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().contains("Card SN: CARD-0001"));
		dialog.dispose();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void showsNothingWhenAnEntryIsNULL() throws Exception {
		Thread t = new Thread(new MsgThread(new String[] { "CARD-0001", "NULL", "Disk 2 failed", "RAID Event" }));
		t.start();
		t.join(5000);
		// a shown dialog would still hold the thread
		assertFalse(t.isAlive());
	}
}
