/*
 * Shows a confirm dialog of str[0] to str[2], titled str[3], when at least four strings arrive and
 * none of the first four is "NULL".
 */
import javax.swing.JOptionPane;

class MsgThread implements Runnable {
	String[] str;

	public MsgThread(String[] str) {
		this.str = str;
	}

	public void run() {
		try {
			if (str.length >= 4 && !str[0].equals("NULL") && !str[1].equals("NULL") && !str[2].equals("NULL")
					&& !str[3].equals("NULL")) {
				JOptionPane.showConfirmDialog(null,
						" Card SN: " + str[0] + "\n" + " Date-Time: " + str[1] + "\n" + " " + str[2] + "\n",
						str[3], JOptionPane.DEFAULT_OPTION);
			}
		} catch (Exception et) {
		}
	}
}
