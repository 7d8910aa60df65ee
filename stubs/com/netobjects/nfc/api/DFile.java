// Stand-in for the host program's API: the host's file helper.
package com.netobjects.nfc.api;

public class DFile {
	/** The host program's folder; the stand-in answers the working folder. */
	public String getExeLocation() {
		return System.getProperty("user.dir");
	}
}
