/*
 * Synchronizes product category files with their store data during a publish run. When enabled, it
 * shows a synchronization dialog and, if the dialog reports true, reads each PPC_GarleRio_*.xml
 * file in the profile's ProductDataFiles directory. For each one it loads the store file named by
 * the category's store id and updates the category checksum from that store's VAT and secure
 * string. Loaded categories and error messages build up in instance fields, which onPostPublish
 * reads: it runs one status dialog per category, then reports any errors through a log file and
 * dialog. onEnable must therefore run before onPostPublish, which is the order onTest uses.
 */
package GarleRio;

import com.netobjects.nfc.api.DAssetManager;
import com.netobjects.nfc.api.DFile;
import com.netobjects.nfc.api.DFusion;
import com.netobjects.nfc.api.DMessageBox;
import com.netobjects.nfc.api.DPublishView;
import com.netobjects.nfc.api.PublishComponent;
import com.netobjects.nfc.api.PublishGen;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class GarleRio_2 extends PublishComponent {
	/**
	 * Base name of the resource bundle, which is loaded for the locale taken from the nfx.locale
	 * property.
	 */
	public static final String PROPERTIES_FILE = "GarleRio.GarleRio";
	/**
	 * Store objects keyed by store id and filled by getStore, so several categories of one store
	 * read its file only once.
	 */
	Map stores;
	ResourceBundle resource;
	/**
	 * Error text gathered in onEnable; handleErrors writes these strings to the log.
	 */
	Collection errors;
	/**
	 * Categories loaded in onEnable, including those whose checksum update failed; onPostPublish
	 * runs one status dialog for each.
	 */
	List categories;
	boolean isReloadRequired = false;
	
	public GarleRio_2(){
		super();
		stores = new HashMap();
		errors = new ArrayList();
		categories = new ArrayList();
	}	
	public void onPostPublish(Vector fileNameList, PublishGen pubGen) {
		DFusion dFusion = new DFusion();
		new DMessageBox();
		String title = getResourceString("Publish.Title", "Database Synchronization");
		for(int i = 0; i< categories.size(); i++) {
			Category category = (Category)categories.get(i);
			String text = getResourceString("Publish.Text.Database", "Product database synchronization....");
			// Backslashes and single quotes in the category name get a backslash in front, so the
			// name fits inside the single-quoted script argument; for example, O'Neil becomes
			// O\'Neil.
			dFusion.RunFSI("../FSI/Ecomm/dialogs/stores/publishDlg.html",
					"runUpdateStatusOnly('" + category.getCategoryName().replaceAll("([\\\\'])", "\\\\$1") + "','" + text + "','" + title + "');");		
		}
		if(!errors.isEmpty()) {
			handleErrors();
		}
	}
	public void onEnable(DPublishView thePublishView, DAssetManager cam) {
		DFusion dFusion = new DFusion();
		new DMessageBox();
		String title = getResourceString("Publish.Title", "Database Synchronization");
		String text = getResourceString("Publish.Text.Database", "Product database synchronization....");
		boolean result = dFusion.RunFSI("../FSI/Ecomm/dialogs/stores/publishDlg.html",
				"run('" + text + "','" + title + "');");
		// The directory is scanned only when the dialog script reports true.
		if(result) {
			CategoryFilter categoryFilter = new CategoryFilter();
			String profilePath = dFusion.GetProperty("nfx.profilespath") + File.separator + "ProductDataFiles";
			File profileDir = new File(profilePath);
			if(profileDir.exists() && profileDir.isDirectory()) {
				// Only PPC_GarleRio_*.xml files are processed; the store data file is found by
				// its id from the category.
				File[] catFiles = profileDir.listFiles(categoryFilter);
				// listFiles returns null on an I/O error, and then no file is handled.
				if(catFiles == null) {
					return;
				}
				String message;
				for(int i=0; i< catFiles.length; i++) {
					Category category = getCategory(catFiles[i]);
					if(category != null) {
						Store store = getStore(category.getStoreId(), profilePath);
						if(store != null) {
							// On a failed update, a "Category {0}:" heading is followed by that
							// category's own errors, which are then cleared from the category; the
							// category is still added below.
							if(!updateChecksum(category, store)) {
								Collection errs = category.getErrors();
								if(errs != null) {
									message = getResourceString("Error.CategoryDescription", "Category {0}:");
									String[] catTitleObj = new String[1];
									catTitleObj[0] = category.getCategoryName();
									message = MessageFormat.format(message, catTitleObj);
									errors.add(message);
									errors.addAll(category.getErrors());
									category.clearErrors();
								}
							}
							categories.add(category);
						}else {
							message = getResourceString("Error.NoStore", "The datafile of store {0} is missing. Please modify the store settings in the Catalog Properties Editor to have the store file recreated.");						
							String[] catTitleObj = new String[1];
							catTitleObj[0] = category.getStoreId();
							message = MessageFormat.format(message, catTitleObj);
							errors.add(message);
						}
					}else {
						message = getResourceString("Error.CategoryNotLoaded", "Corrupted category file {0} was removed.");
						String[] catTitleObj = new String[1];
						catTitleObj[0] = catFiles[i].getName();
						message = MessageFormat.format(message, catTitleObj);
						errors.add(message);
					}
					// Every listed file is deleted after handling, whichever branch ran.
					catFiles[i].delete();
				}
			}
		}
	}
	/**
	 * The code base directory is set before loading, and a failed load gives null.
	 */
	Category getCategory(File inputFile) {
		Category category = new Category();
		category.setNfxCodeBaseDir(getNFXCodeBase());
		if(!category.load(inputFile)) {
			return null;
		}
		return category;
	}
	/**
	 * Failed loads are not cached, so a missing store file is tried again for each category naming
	 * it; id S1 reads profilePath/S1.xml.
	 */
	Store getStore(String id, String profilePath) {
		Store store = null;
		if(stores.containsKey(id)) {
			store = (Store)stores.get(id);
		}else {
			store = new Store();
			String storeName = profilePath + File.separator + id + ".xml";
			if(!store.load(storeName)) {
				return null;
			}
			stores.put(id, store);
		}
		return store;
	}
	boolean updateChecksum(Category category, Store store) {
		// The VAT goes first and the secure string second; both are "" when the store defines
		// none.
		return category.updateChecksum(store.getVat(), store.getSecureStr());
	}
	protected void handleErrors() {
		DFusion dFusion = new DFusion();
		DMessageBox msg = new DMessageBox();
		if(!errors.isEmpty()) {
			String errorMessage = getResourceString("Error.CheckErrorLogFile", "During database synchronization errors occured. Please check the logfile at: {0}");
			StringBuffer errorString = new StringBuffer();
			// error log is written as numbered properties, entry 0 is the headline
			errorString.append("0="). append(getResourceString("Error.CheckErrorLog", "During database synchronization errors occured:")).append("\n"); 
			int i = 1;
			for(Iterator it = errors.iterator();it.hasNext();){
				String errStr = (String)it.next();
				if(errStr != null && errStr.trim().length() >0){
					errorString.append(i).append("=").append(errStr).append("\n");
					i++;
				}			
			}
			DFile dFile = new DFile();
			String logFileName = dFile.getExeLocation() + File.separator + "1und1_publish_errors.properties";
			String[] logNameObject = new String[1];
			logNameObject[0] = logFileName;
			String errStr = errorString.toString();
			if (errStr == null || errStr.length() == 0) {
				errStr = getResourceString("Publish.Text.Error", "There were some errors during synchronization. Please check your input and retry.");
			}
			// If the log was written, the message names its path; otherwise the whole log text
			// becomes the message.
			if(writeLog(errStr, logFileName)){
				errorMessage = MessageFormat.format(errorMessage, logNameObject);	
			}else{
				errorMessage = errStr;	
			}
			boolean result = dFusion.RunFSI("../FSI/Ecomm/dialogs/stores/publishErrorDlg.html",
					"run('1und1_publish_errors');");
			// The warning box appears only when the error dialog script reports false.
			if(!result) {
				msg.Warning(errorMessage);
			}
		}	
	}
	/**
	 * Overwrites the file; any exception while opening or writing returns false.
	 */
	protected boolean writeLog(String message, String logFileName) {
		boolean isWriteSuccesful = true;
		try{
			File log = new File(logFileName);
			FileWriter os = new FileWriter(log);
			os.write(message);
			os.close();
		}catch(Exception e){
			isWriteSuccesful = false;
		}
		return isWriteSuccesful;
	}
	protected void displayErrorMessage(String categoryName) {
		DFusion dFusion = new DFusion();
		DMessageBox msg = new DMessageBox();
		String localeStr = dFusion.GetProperty("nfx.locale");
		// The locale string is split after two characters: "deDE" gives language de and country
		// DE.
		String lang =localeStr.substring(0, 2);
	    String country = localeStr.substring(2);
		Locale locale = new Locale(lang, country);
		// Replaces any bundle already cached in resource, which getResourceString then uses.
		this.resource = ResourceBundle.getBundle(PROPERTIES_FILE, locale);
		String alertMsg = "";
		try {
			alertMsg = getResourceString("Error.CategoryLoadFailed", "Failed to load category form file: {0}");
			String[] categNameObj = new String[1];
			categNameObj[0] = categoryName;
			alertMsg = MessageFormat.format(alertMsg, categNameObj);
		}catch(Exception e) {
			alertMsg = "Failed to load in post publish - category:" + categoryName;
		}
		msg.Warning(alertMsg);
	}
	class CategoryFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Accepts only names that start with PPC_GarleRio_ and end in .xml.
			if(name.startsWith("PPC_GarleRio_") && name.endsWith(".xml")) {
				return true;
			}
			return false;
		}
	}
	class  StoreFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			if(name.startsWith("SE_GarleRio_") && name.endsWith(".xml")) {
				return true;
			}
			return false;
		}
	}
	/**
	 * Loads the bundle on first use. Any exception, such as a missing key or a null bundle,
	 * returns the default, and a null default becomes "".
	 */
	String getResourceString(String key, String defaultValue) {
		try {
			if(resource == null) {
			       resource = getResource();	
			}    	
		   return resource.getString(key);
	   } catch( Exception e) {
			 if(defaultValue == null){
				defaultValue = "";
			}		
		    return defaultValue;
	   }
	}
	/**
	 * Returns null only when the bundle is missing. Other exceptions, such as a locale string
	 * shorter than two characters, propagate to the caller.
	 */
	public static ResourceBundle getResource() {
	    try {
	    	DFusion dFusion = new DFusion();
			String localeStr = dFusion.GetProperty("nfx.locale");
			String lang =localeStr.substring(0, 2);
		    String country = localeStr.substring(2);
			Locale locale = new Locale(lang, country);
	        return ResourceBundle.getBundle(PROPERTIES_FILE, locale);
	    } 
	    catch (MissingResourceException mre) {
	    	return null;
	    }
	}
	public void onTest(){
		// Runs enable and post-publish in order with newly built objects and an empty file list.
		onEnable(new DPublishView(), new DAssetManager());
		onPostPublish(new Vector(), new PublishGen());
	}
}
