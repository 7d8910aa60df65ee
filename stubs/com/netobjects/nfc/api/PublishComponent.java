// Stand-in for the host program's API: the base class of a publish component.
package com.netobjects.nfc.api;

public class PublishComponent {
	/** The host's component folder; the stand-in answers the working folder. */
	public String getNFXCodeBase() {
		return System.getProperty("user.dir");
	}
}
