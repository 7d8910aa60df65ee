/*
 * Pairs a category XML file with a product data properties file stored beside it, then computes an
 * MD5 checksum for each product and stores it in those properties, keyed by product id. load must
 * run first: it parses the XML into inputDoc, derives productFile from the XML path and fills
 * productData when that file is readable. updateChecksum then walks the Product elements, builds
 * each checksum through calculateChecksum and encrypt, and writes productData back to productFile.
 * Failures along the way do not throw; they are reported through the lazily created errors list
 * and through false or "-1" return values.
 */
package GarleRio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import com.twmacinta.util.MD5;

public class Category {

	/**
	 * Product id to checksum entries, read from productFile by load and written back to it by
	 * updateChecksum.
	 */
	Properties productData;

	NOFDocument inputDoc;

	File inputFile = null;

	/**
	 * Derived from the category path by load and set even when no such file exists yet, so the
	 * save in updateChecksum can create it.
	 */
	File productFile = null;

	/**
	 * Base directory that loadOutputFile resolves file names against.
	 */
	String nfxCodeBaseDir = "";

	/**
	 * Stays null until the first addError, so getErrors returns null when nothing has failed.
	 */
	private Collection errors = null;

	public Category() {
		inputDoc = new NOFDocument();
		productData = new Properties();
	}

	public boolean load(File categoryFile) {
		try {
			// inputFile is assigned only after this check passes; any later exception, such as a
			// parse failure, is swallowed and load returns false with inputFile already set.
			if (categoryFile.isFile() && categoryFile.canRead()) {
				inputFile = categoryFile;
				inputDoc.loadXML(categoryFile);
				String catFileName = categoryFile.getAbsolutePath();
				String marker = "_GarleRio_de_";
				// Matches the last "PPC_GarleRio_de_" first, then falls back to "PPC_GarleRio_";
				// a path with neither marker fails the load even though inputDoc is already
				// parsed.
				int lastIdx = catFileName.lastIndexOf("PPC" + marker);
				if (lastIdx == -1) {
					marker = "_GarleRio_";
					lastIdx = catFileName.lastIndexOf("PPC" + marker);
					if (lastIdx == -1) {
						return false;
					}
				}
				// Example: /x/PPC_GarleRio_de_shoes.xml keeps the prefix /x/, takes "shoes" from
				// between the marker and .xml, and gives /x/DDF_GarleRio_de_shoes.properties.
				int xmlIdx = catFileName.lastIndexOf(".xml");
				// The product data file sits beside the category file: "PPC" becomes "DDF", ".xml" becomes ".properties"
				String productFileName = catFileName.substring(0, lastIdx) + "DDF" + marker
						+ catFileName.substring(lastIdx + ("PPC" + marker).length(), xmlIdx) + ".properties";
				productFile = new File(productFileName);
				// A missing or unreadable data file still counts as a successful load and leaves
				// productData empty.
				if (productFile.isFile() && productFile.canRead())
					loadDataFile(productFile, productData);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Trimmed text of every storeId element, cached by inputDoc after the first read.
	 */
	public String getStoreId() {
		return inputDoc.getParameterValue("storeId");
	}

	public File getProductFile() {
		return productFile;
	}

	public File getInputFile() {
		return inputFile;
	}

	/**
	 * Splits on newline and on the first '=' of each line without trimming or unescaping, so a
	 * CRLF file leaves a trailing carriage return on every value; read errors are swallowed.
	 */
	private void loadDataFile1(File dFile, Properties properties) {
		try {
			FileReader fr = new FileReader(dFile);
			char[] props = new char[(int) dFile.length()];
			fr.read(props);
			fr.close();
			String propsStr = new String(props);
			String[] vals = propsStr.split("\n");
			for (int i = 0; i < vals.length; i++) {
				int idx = vals[i].indexOf("=");
				if (idx != -1) {
					String name = vals[i].substring(0, idx);
					String value = vals[i].substring(idx + 1);
					properties.setProperty(name, value);
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Uses standard Properties parsing with its escape rules; a failed read is swallowed and keeps
	 * whatever entries were loaded before it.
	 */
	private void loadDataFile(File dFile, Properties properties) {
		try {
			FileInputStream inStream = new FileInputStream(dFile);
			properties.load(inStream);
			inStream.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Writes raw key=value lines with no escaping, in the order propertyNames yields them, and
	 * swallows write errors.
	 */
	public void saveProperties1(Properties properties, File file) throws Exception {
		try {
			StringBuffer strBuff = new StringBuffer("");
			Enumeration e = properties.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = properties.getProperty(key);
				strBuff.append(key).append("=").append(value).append("\n");
			}
			FileWriter fw = new FileWriter(file);
			fw.write(strBuff.toString());
			fw.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Properties.store escapes keys and values and writes a comment line and a timestamp line
	 * first; exceptions reach the caller.
	 */
	public void saveProperties(Properties properties, File file) throws Exception {
		FileOutputStream os = new FileOutputStream(file);
		properties.store(os, "");
		os.close();
	}

	/**
	 * Looks up fileName under nfxCodeBaseDir and throws, naming the full path, when it is not a
	 * readable file.
	 */
	private NOFDocument loadOutputFile(String fileName) throws Exception {
		File outputFile = new File(nfxCodeBaseDir + File.separator + fileName);
		if (outputFile.isFile() && outputFile.canRead()) {
			NOFDocument outputDoc = new NOFDocument();
			outputDoc.loadXML(outputFile);
			return outputDoc;
		}
		throw new Exception("Could not load:" + nfxCodeBaseDir + File.separator + fileName);

	}

	public String getCategoryName() {
		return inputDoc.getParameterValue("categoryName");
	}

	boolean updateChecksum(String vat, String secureStr) {
		// Turns false if any product's checksum fails or the save fails, but the loop still
		// processes the remaining products and saves the ones computed.
		boolean returnValue = true;
		// Iterate through all Products of the CatXml and compute the
		// CheckSum of each product that is not being deleted.
		List productList = inputDoc.getNodesAsStructList("Product");
		for (int i = 0; i < productList.size(); i++) {
			NOFNodeStruct currentStruct = (NOFNodeStruct) productList.get(i);
			NOFNodeStruct action = Util.getNode("Action", currentStruct);
			String actionType = action.getValue();
			// Products whose Action is empty or Delete are skipped, so their existing entries in
			// productData stay unchanged.
			if (actionType != null && !actionType.equals("")) {
				if (!actionType.equals("Delete")) {
					NOFNodeStruct tmpStruct = Util.getNode("id", currentStruct);
					String id = tmpStruct.getValue();
					String sku = "";
					String price = "";
					String rule = "";
					NOFNodeStruct saleStruct = Util.getNode("isProductOnSale", currentStruct);
					String isOnSale = saleStruct.getValue();
					// The sale price is hashed only when isProductOnSale is exactly "true"; a
					// missing price node leaves price empty.
					if (isOnSale.equals("true")) {
						tmpStruct = Util.getNode("salePrice", currentStruct);
						if (tmpStruct != null) {
							price = tmpStruct.getValue();
						}
					} else {
						tmpStruct = Util.getNode("price", currentStruct);
						if (tmpStruct != null) {
							price = tmpStruct.getValue();
						}
					}	
					tmpStruct = Util.getNode("keywords", currentStruct);
					if (tmpStruct != null) {
						rule = tmpStruct.getValue();
					}
					tmpStruct = Util.getNode("sku", currentStruct);
					if (tmpStruct != null) {
						sku = tmpStruct.getValue();
					}
					String tax = "";
					tmpStruct = Util.getNode("salesTax", currentStruct);
					if (tmpStruct != null) {
						tax = tmpStruct.getValue();
					}
					if (tax.trim().length() == 0) {
						// A product without its own salesTax uses the store's vat.
						tax = vat;
					}

					String checkSum = calculateChecksum(sku, price, rule, tax, secureStr);
					if ((checkSum != null) && (!checkSum.equals("-1"))) {
						productData.setProperty(id, checkSum);
					} else {
						returnValue = false;
					}
				}
			}
		}
		try {
			// Save the updated checksums back to the product data file
			saveProperties(productData, productFile);
		} catch (Exception e) {
			addError(getResourceString("Error.SaveProductData", "Product Data File could not be saved."));
			returnValue = false;
		}
		return returnValue;
	}

	String calculateChecksum(String sku, String price, String rule, String vat, String secureStr) {
		String formattedPrice = "";
		String formattedVat = "";
		try {
			// The VAT is cut at its last comma or dot, whichever comes later: "19,00" gives "19",
			// "7.5" gives "7", "1.234,5" gives "1.234", and "16" stays as is.
			int idxC = vat.lastIndexOf(",");
			int idxD = vat.lastIndexOf(".");
			formattedVat = vat;
			if (idxC > idxD) {
				formattedVat = vat.substring(0, idxC);
			} else if (idxD != -1) {
				formattedVat = vat.substring(0, idxD);
			}
		} catch (Exception e) {
			addError(getResourceString("Error.Vat", "Invalid VAT."));
			return "-1";
		}
		String formattedRule = rule.trim();
		StringBuffer checkSum = new StringBuffer("");
		// The digest input is sku, price, trimmed keywords, VAT and secureStr joined with no
		// separator in this fixed order; changing the order changes every stored checksum.
		checkSum.append(sku).append(price).append(formattedRule);
		checkSum.append(formattedVat).append(secureStr);
		String checkSumStr = checkSum.toString();
		try {
			// Before hashing, U+00A0 becomes a plain space, CRLF becomes LF, and both U+0080 and
			// '?' become "EUR".
			checkSumStr = checkSumStr.replaceAll("\\xA0", " "); // space
			checkSumStr = checkSumStr.replaceAll("\\x0D\\x0A", "\n"); // line break
			checkSumStr = checkSumStr.replaceAll("\\x80", "EUR"); // sign
			checkSumStr = checkSumStr.replaceAll("\\x3F", "EUR"); // sign
			checkSumStr = encrypt(checkSumStr);
			return checkSumStr;
		} catch (Exception e) {
			addError(getResourceString("Error.Checksum", "CheckSum computing failed."));
			return "-1";
		}
	}

	/**
	 * Returns the MD5 digest of s as 32 hexadecimal characters, or "-1" after recording an error;
	 * calculateChecksum passes that value on, and updateChecksum treats it as failure.
	 */
	private String encrypt(String s) {
		try {
			MD5 md5 = new MD5();
			md5.Update(s);
			return md5.asHex();
		} catch (Exception ex) {
			addError(getResourceString("Error.Encryption", "Encryption failed."));
			return "-1";
		}
	}

	public String getNfxCodeBaseDir() {
		return nfxCodeBaseDir;
	}

	public void setNfxCodeBaseDir(String nfxCodeBaseDir) {
		this.nfxCodeBaseDir = nfxCodeBaseDir;
	}

	public Collection getErrors() {
		return errors;
	}

	/**
	 * Creates the list on first use; messages are kept in the order added, duplicates included.
	 */
	protected void addError(String message) {
		if (errors == null) {
			errors = new ArrayList();
		}
		errors.add(message);
	}

	/**
	 * Empties the list but keeps it, so once any error has been added getErrors returns an empty
	 * collection rather than null.
	 */
	public void clearErrors() {
		if (errors != null) {
			errors.clear();
		}
	}

	String getResourceString(String key, String defaultValue) {
		// Any exception from the resource lookup falls back to defaultValue, or to an empty string
		// when that is null.
		try {
			return GarleRio_2.getResource().getString(key);
		} catch (Exception e) {
			if (defaultValue == null)
				defaultValue = "";
			return defaultValue;
		}

	}
}
