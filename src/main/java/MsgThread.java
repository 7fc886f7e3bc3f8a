import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows a confirm dialog only when at least four entries exist and none is the literal "NULL"; any
 * exception is dropped.
 */
class MsgThread implements Runnable {
	String[] str;

	public MsgThread(String[] str) {
		this.str = str;
	}

	public void run() {
		try {
			if (str.length >= 4 && !str[0].equals("NULL") && !str[1].equals("NULL") && !str[2].equals("NULL")
					&& !str[3].equals("NULL")) {
				JOptionPane.showConfirmDialog((Component) null,
						" Card SN: " + str[0].toString() + "\n" + " Date-Time: " + str[1].toString() + "\n" + " " + str[2].toString() + "\n",
						str[3].toString(), JOptionPane.DEFAULT_OPTION);
			}
		} catch (Exception et) {
		}
	}
}
