// Stand-in for the host program's API: host settings and the host's dialog scripts.
package com.netobjects.nfc.api;

public class DFusion {
	/** A host setting; the stand-in answers the Java system property of that name. */
	public String GetProperty(String name) {
		return System.getProperty(name);
	}
	/** The host runs a script in one of its dialog pages; the stand-in prints both. */
	public boolean RunFSI(String page, String script) {
		System.out.println(page + ": " + script);
		return true;
	}
}
