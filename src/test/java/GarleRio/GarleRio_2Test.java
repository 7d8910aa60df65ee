/*
 * Tests for the GarleRio_2 publish component and its Category checksum files, all run inside a
 * temporary profiles folder. setUp points the profiles path at that folder and creates
 * ProductDataFiles in it. Each test writes store files and PPC_ category XML there, runs the code,
 * then reads back the DDF_ properties file. It compares each entry with the MD5 of the values the
 * test expects to be joined. Host calls that print, such as the dialog scripts and warnings, are
 * captured from standard output with printed.
 */
package GarleRio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GarleRio_2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before
	public void setUp() throws Exception {
		// Host settings are read as system properties, and the tests expect the ProductDataFiles
		// folder to be looked up below this path.
		System.setProperty("nfx.profilespath", tmp.getRoot().getPath());
		System.setProperty("nfx.locale", "deDE");
		dir = tmp.newFolder("ProductDataFiles");
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// The signum 1 makes the digest an unsigned number, and %032x pads it to 32 hex digits, so
		// a digest whose first byte is zero still yields a full-length string.
		return String.format("%032x", new BigInteger(1, d));
	}

	/**
	 * Restoring System.out in finally keeps a throwing run from leaving later tests writing into
	 * the buffer.
	 */
	static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return seen.toString();
	}

	File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static Properties read(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/**
	 * Builds a Product element with sku "S" plus id, price 10.00 and sale price 8.00; extra is
	 * inserted unescaped just before the closing tag.
	 */
	static String product(String action, String id, String onSale, String extra) {
		return "<Product><Action>" + action + "</Action><id>" + id + "</id><sku>S" + id + "</sku><price>10.00</price>"
				+ "<salePrice>8.00</salePrice><isProductOnSale>" + onSale + "</isProductOnSale>" + extra + "</Product>";
	}

	@Test
	public void publishWritesChecksumsAndLogsErrors() throws Exception {
		// The VAT uses a decimal comma, which the checksum is expected to reduce to 19.
		write("S1.xml", "<store><name>Shop</name><properties>VAT=19,0\nSecureString=sec</properties></store>");
		write("PPC_GarleRio_de_Books.xml", "<category><storeId>S1</storeId><categoryName>Kid's Books</categoryName>"
				+ product("Insert", "1", "false", "<keywords> red </keywords>") + product("Delete", "2", "false", "") + "</category>");
		// Store S9 has no store file, so this category should produce an error log entry.
		write("PPC_GarleRio_Music.xml", "<category><storeId>S9</storeId><categoryName>Music</categoryName></category>");
		// Truncated XML, expected to be reported as corrupted and deleted.
		write("PPC_GarleRio_Bad.xml", "<category><storeId>S1</storeId>");
		// The error log lands in the working folder and is deleted in finally so a rerun starts
		// clean.
		File log = new File(System.getProperty("user.dir"), "1und1_publish_errors.properties");
		try {
			// The apostrophe in the category name must be backslash-escaped inside the quoted
			// script argument.
			assertTrue(printed(() -> new GarleRio_2().onTest()).contains("runUpdateStatusOnly('Kid\\'s Books','"));
			Properties sums = read(new File(dir, "DDF_GarleRio_de_Books.properties"));
			assertEquals(1, sums.size());
			// sku S1 + price 10.00 + keywords "red" with spaces trimmed + VAT 19 + secure string
			// sec.
			assertEquals(md5("S110.00red19sec"), sums.getProperty("1"));
			String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(text.contains("The datafile of store S9 is missing."));
			assertTrue(text.contains("Corrupted category file PPC_GarleRio_Bad.xml was removed."));
			String[] left = dir.list();
			Arrays.sort(left);
			// Every PPC_ file is expected to be gone, and the categories that failed leave no DDF_
			// file.
			assertArrayEquals(new String[] {"DDF_GarleRio_de_Books.properties", "S1.xml"}, left);
		} finally {
			log.delete();
		}
	}

	@Test
	public void checksumRules() throws Exception {
		File f = write("PPC_GarleRio_de_Rules.xml", "<category>"
				+ product("Insert", "1", "true", "<keywords>a&#13;&#10;b</keywords>")
				+ product("Update", "2", "false", "<salesTax>7,00</salesTax>")
				+ product("Update", "3", "false", "")
				+ product("Delete", "4", "false", "")
				+ product("", "5", "false", "") + "</category>");
		Category category = new Category();
		assertTrue(category.load(f));
		assertTrue(category.updateChecksum("19,0", "x"));
		Properties sums = read(new File(dir, "DDF_GarleRio_de_Rules.properties"));
		// Product 1 is on sale, so 8.00 is used, and the CR LF in its keywords is expected to come
		// out as a single "\n".
		assertEquals(md5("S18.00a\nb19x"), sums.getProperty("1"));
		// A product's own salesTax of 7,00 replaces the store VAT and becomes 7.
		assertEquals(md5("S210.007x"), sums.getProperty("2"));
		assertEquals(md5("S310.0019x"), sums.getProperty("3"));
		// The Delete and empty-action products add no entries.
		assertEquals(3, sums.size());
	}

	@Test
	public void vatDropsItsDecimals() throws Exception {
		Category category = new Category();
		// A blank keyword adds nothing, and both "19,0" and "19.00" reduce to 19.
		assertEquals(md5("sp19x"), category.calculateChecksum("s", "p", " ", "19,0", "x"));
		assertEquals(md5("sp19x"), category.calculateChecksum("s", "p", "", "19.00", "x"));
		assertEquals(md5("sp7x"), category.calculateChecksum("s", "p", "", "7", "x"));
	}

	@Test
	public void categoryFileNames() throws Exception {
		String xml = "<category><storeId>S1</storeId></category>";
		Category category = new Category();
		assertTrue(category.load(write("PPC_GarleRio_de_A.xml", xml)));
		// The DDF_ name keeps the middle of the PPC_ name, with or without the locale part.
		assertEquals("DDF_GarleRio_de_A.properties", category.getProductFile().getName());
		assertTrue(category.load(write("PPC_GarleRio_B.xml", xml)));
		assertEquals("DDF_GarleRio_B.properties", category.getProductFile().getName());
		// A file without the PPC_GarleRio_ prefix is rejected.
		assertFalse(new Category().load(write("Other.xml", xml)));
	}

	@Test
	public void messagesComeFromTheBundle() throws Exception {
		GarleRio_2 component = new GarleRio_2();
		assertTrue(printed(() -> component.displayErrorMessage("Books")).contains("Failed to load category form file: Books"));
		// An existing key returns the bundle text with its placeholder unfilled, ignoring the
		// default.
		assertEquals("Category {0}:", component.getResourceString("Error.CategoryDescription", "other"));
		assertEquals("fallback", component.getResourceString("No.Such.Key", "fallback"));
	}
}
