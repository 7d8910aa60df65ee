/*
 * Tests for the NOFDocument XML wrapper, the NOFNodeStruct tree copied out of it, the Util path
 * helpers, and Store settings loading. Each document is built from a string with loadXML.
 */
package GarleRio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NOFDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static NOFDocument load(String xml) throws Exception {
		NOFDocument doc = new NOFDocument();
		doc.loadXML(xml);
		return doc;
	}

	@Test
	public void readsAndChangesParameters() throws Exception {
		NOFDocument doc = load("<root><a id=\"1\"><b>x</b></a><c>old</c></root>");
		assertEquals("x", doc.getParameterValue("b"));
		assertEquals("1", doc.getParameterAttribute("a", "id"));
		doc.setParameterValue("c", "new");
		assertTrue(doc.toString().contains("<c>new</c>"));
	}

	@Test
	public void structTreeIsWalkedByPath() throws Exception {
		NOFDocument doc = load("<root><a id=\"1\"><b>x</b></a></root>");
		NOFNodeStruct root = (NOFNodeStruct) doc.getNodesAsStructList("root").get(0);
		// Dotted paths are resolved from the given node's children, so "a.b" starts below root.
		NOFNodeStruct b = Util.getNode("a.b", root);
		assertEquals("x", b.getValue());
		NOFNodeStruct a = (NOFNodeStruct) doc.getNodesAsStructList(new ArrayList(Arrays.asList("root", "a"))).get(0);
		assertEquals("1", a.getAttributes().get("id"));
		assertEquals("x", Util.getNode("b", a).getValue());
		// getUpdatedNode renames the node at a.b to d and returns that same object, so the old
		// path then finds nothing.
		assertSame(b, Util.getUpdatedNode("d", "a.b", root));
		assertSame(b, Util.getNode("a.d", root));
		assertNull(Util.getNode("a.b", root));
		NOFDocument two = load("<root><a><b>x</b></a><a><b>y</b></a></root>");
		// A path list matches every node at each level, giving both b elements.
		assertEquals(2, two.getNodesAsStructList(Arrays.asList("root", "a", "b")).size());
		// A one-element list naming a non-root tag still finds both a elements.
		assertEquals(2, two.getNodesAsStructList(Arrays.asList("a")).size());
	}

	@Test
	public void addsStructNodes() throws Exception {
		NOFDocument doc = load("<root/>");
		NOFNodeStruct item = new NOFNodeStruct("item");
		item.addAttribute("k", "v");
		NOFNodeStruct child = new NOFNodeStruct("child");
		child.setValue("t");
		item.setSubNodes(Arrays.asList(child));
		assertTrue(doc.addElement("root", item));
		assertTrue(doc.addElementsFromList("root", Arrays.asList(new NOFNodeStruct("more"))));
		// The regex strips any XML declaration, so the comparison holds whether or not toString
		// writes one.
		assertEquals("<root><item k=\"v\"><child>t</child></item><more/></root>", doc.toString().replaceAll("<\\?.*?\\?>\\s*", ""));
		// A parent tag not present in the document makes both add methods return false.
		assertFalse(doc.addElement("none", item));
		assertFalse(doc.addElementsFromList("none", Arrays.asList(item)));
	}

	@Test
	public void storeSettings() throws Exception {
		File f = tmp.newFile("S1.xml");
		FileWriter w = new FileWriter(f);
		w.write("<store><name>Shop</name><userName>u1</userName><password>pw</password><adminUrl>http://127.0.0.1/a</adminUrl>"
				+ "<level>2</level><properties>VAT=19,0\nSecureString=sec</properties></store>");
		w.close();
		Store store = new Store();
		assertTrue(store.load(f.getPath()));
		assertEquals("Shop", store.getStoreName());
		assertEquals("u1", store.getUserName());
		assertEquals("http://127.0.0.1/a", store.getAdminUrl());
		assertEquals("2", store.getStoreLevel());
		assertEquals("19,0", store.getVat());
		assertEquals("sec", store.getSecureStr());
		assertFalse(new Store().load(new File(tmp.getRoot(), "none.xml").getPath()));
		// enableAuthorization fills the username and passwort elements from the store's
		// credentials.
		String req = store.enableAuthorization(load("<req><username/><passwort/></req>")).toString();
		assertTrue(req.contains("<username>u1</username><passwort>pw</passwort>"));
	}
}
