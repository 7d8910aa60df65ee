/*
 * Reads a store's settings from an XML file through an NOFDocument and serves them as named
 * parameters. VAT and SecureString are parsed lazily from the "properties" parameter, and an
 * absent value becomes "".
 */
package GarleRio;

import java.io.File;

public class Store {
	NOFDocument doc;
	String propStr = null;
	String secureStr = null;
	String vat = null;
	public Store() {
		doc = new NOFDocument();
	}
	/**
	 * Returns false when the path is not a readable file or loadXML throws.
	 */
	public boolean load(String name) {
		try{
			File storeFile = new File(name);
			if(storeFile.isFile() && storeFile.canRead()) {
				doc.loadXML(storeFile);
			}else {
				return false;
			}
		}catch(Exception e) {
			return false;
		}
		return true;
	}
	public String getUserName() {
		return doc.getParameterValue("userName");		
	}
	public String getStoreName() {
		return doc.getParameterValue("name");
	}
	public String getPassword() {
		return doc.getParameterValue("password");		
	}
	public String getAdminUrl() {
		return doc.getParameterValue("adminUrl");		
	}
	public String getProperties() {
		if(propStr == null) {
			propStr = doc.getParameterValue("properties");
		}
		return propStr;
	}
	public String getSecureStr() {
		if(secureStr == null) {
			initValues();
			if(secureStr == null) {
				secureStr = "";
			}
		}
		return secureStr;
	}
	public String getVat() {
		if(vat == null) {
			initValues();
			if(vat == null) {
				vat = "";
			}
		}
		return vat;
	}
	public void initValues() {
		try{			
			String p = getProperties();
			// Each line is split at "=": "VAT=19\nSecureString=abc" gives vat 19 and secureStr
			// abc. A line with a second "=", such as "SecureString=a=b", gives three parts and is
			// ignored.
			String[] vals = p.split("\n");
			for(int i=0; i< vals.length; i++) {
				try{
					String[] elems = vals[i].split("=");
					if(elems.length == 2 && elems[0].equals("VAT")) {
						vat = elems[1];
					}else if(elems.length == 2 && elems[0].equals("SecureString")) {
						secureStr = elems[1];
					}
				}catch(Exception e) {}
			}
		}catch(Exception e) {}		
	}
	/**
	 * Writes the user name and password into the given document under the keys username and
	 * passwort, then returns that same document.
	 */
	public NOFDocument enableAuthorization(NOFDocument xml) {
		xml.setParameterValue("username",getUserName());
		xml.setParameterValue("passwort",getPassword());          
		return xml;
	}
	public String getStoreLevel() {
		return doc.getParameterValue("level");		
	}

}
