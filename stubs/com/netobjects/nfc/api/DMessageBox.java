// Stand-in for the host program's API: the host's message box.
package com.netobjects.nfc.api;

public class DMessageBox {
	public void Warning(String message) {
		System.out.println(message);
	}
}
