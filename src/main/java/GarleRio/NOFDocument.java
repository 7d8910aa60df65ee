/*
 * Wraps a Xerces DOM document parsed from a string or a file, with validation and the loading of
 * external entities and DTDs switched off. Lookups go by tag name through getElementsByTagName, so
 * each name matches elements at any depth; text and attribute reads are cached per tag name in
 * xmlMap. Element trees can be copied into NOFNodeStruct trees, and NOFNodeStruct trees can be
 * appended back as new elements. A document must be loaded before most calls, and reset clears
 * both document and cache so the instance can load another file.
 */
package GarleRio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class NOFDocument {
	public static final String REMOVE_NODE_ACTION = "NOFDocumentAction_RemoveNodeFromMap";

	/**
	 * Cache from tag name to a map whose keys are "Value" for element text or an attribute name,
	 * each holding the string last computed or set.
	 */
	Map xmlMap = new HashMap();

	Document document;

	public void loadXML(String data) throws Exception {
		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/validation", false);
		// Do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.parse(new InputSource(new StringReader(data)));
		// Replaces document but leaves xmlMap, so values cached from an earlier document keep
		// being returned until reset.
		document = parser.getDocument();
	}

	public void loadXML(File input) throws Exception {
		// An unreadable file yields an empty string, which the parser rejects for lacking a root
		// element, so the failure surfaces as an exception here.
		String xmlString = getXmlString(input);
		loadXML(xmlString);
	}

	public NodeList getXMLNode(String name) {
		return document.getElementsByTagName(name);
	}

	public Vector getParameterNames() {
		// The "*" wildcard yields every element in document order, so a name appears once per
		// occurrence.
		return getNodeNames(document.getElementsByTagName("*"));
	}

	public String getParameterValue(String name) {
		// Any non-null cached string is a hit, so an empty result is cached too and not
		// recomputed.
		String value = getCachedNodeValue(name);
		if (value == null) {
			try {
				// Example: for <a>x<b> y </b></a>, name "a" gives "x" plus the trimmed "y", so
				// "xy".
				value = getNodeValue(document.getElementsByTagName(name));
			} catch (NullPointerException ne) {
				// No document is loaded yet: nothing is cached, so a later load is read.
				return "";
			}
			setCachedNodeValue(name, value);
		}
		return value;
	}

	public void setParameterValue(String name, String value) {
		setNodeValue(name, value);
	}

	public String getParameterAttribute(String name, String attribute) {
		String attrValue = getCachedNodeElement(name, attribute);
		if (attrValue == null) {
			try {
				// Concatenates the attribute from every element with that name and from their
				// descendants, then caches the result under the attribute name.
				attrValue = getNodeElement(document.getElementsByTagName(name), attribute);

			} catch (NullPointerException ne) {
				return "";
			}
			setParameterAttribute(name, attribute, attrValue);
		}
		return attrValue;
	}

	/**
	 * Writes only the cache and leaves the DOM attribute as it is; getParameterAttribute returns
	 * this value from then on.
	 */
	public void setParameterAttribute(String name, String attrName, String attrValue) {
		setCachedNodeElement(name, attrName, attrValue);
	}

	public String toString() {
		// Throws NullPointerException when no document is loaded.
		Element rootElement = document.getDocumentElement();
		return toString(rootElement);
	}

	public String toString(Element element) {
		// Returns null, not an empty string, when serialization fails; the third OutputFormat
		// argument turns indenting off.
		String s = null;
		try {
			StringWriter writer = new StringWriter();
			// Use an XMLSerializer to serialize the element as xml to
			// the given Writer
			OutputFormat outputFormat = new OutputFormat("xml", "UTF-8", false);
			XMLSerializer serializer = new XMLSerializer(writer, outputFormat);
			serializer.serialize(element);
			s = writer.toString();
		} catch (Exception e) {
		}
		return s;
	}

	private String getXmlString(File file) {
		String str = "";
		try {
			// The whole file is read; the bytes are decoded in the platform default charset, the
			// same one that the checksum's MD5 encodes them back with.
			int len = (int) file.length();
			FileInputStream inStream = new FileInputStream(file);
			byte[] data = new byte[len];
			new DataInputStream(inStream).readFully(data);
			str = new String(data);
			inStream.close();
		} catch (Exception e) {			
		}
		// Any read error returns the empty string, so a file that cannot be read looks the same as
		// an empty one.
		return str;
	}

	private String getCachedNodeValue(String name) {
		return getCachedNodeElement(name, "Value");
	}

	private void setCachedNodeValue(String name, String value) {
		setCachedNodeElement(name, "Value", value);
	}

	private String getCachedNodeElement(String name, String element) {
		Map node = getCachedNode(name);
		return (String) node.get(element);
	}

	private void setCachedNodeElement(String name, String elementName, String elementValue) {
		Map node = getCachedNode(name);
		node.put(elementName, elementValue);
		// Putting the map back registers it when getCachedNode handed back a fresh, unstored map.
		setCachedNode(name, node);
	}

	private Map getCachedNode(String name) {
		// A missing entry gives a new empty map that is not stored, so lookups never grow xmlMap;
		// only setCachedNodeElement registers it.
		Map nodes = (Map) xmlMap.get(name);
		if (nodes == null)
			nodes = new HashMap();
		return nodes;
	}

	private void setCachedNode(String name, Map node) {
		xmlMap.put(name, node);
	}

	private Vector getNodeNames(NodeList nl) {
		Vector value = new Vector();
		if (nl != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Node node = nl.item(i);
				int type = node.getNodeType();
				if (type == Node.ELEMENT_NODE) {
					value.addElement(node.getNodeName());
				}
			}
			return value;
		} else {
			return value;
		}
	}

	private String getNodeValue(NodeList nl) {
		String value = "";
		if (nl != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Node node = nl.item(i);
				int type = node.getNodeType();
				if (type == Node.ELEMENT_NODE) {
					// Each nested element's text is trimmed before it is appended, and the total
					// is trimmed again on return.
					value += getNodeValue(node.getChildNodes());
				} else if (type == Node.TEXT_NODE) {
					value += node.getNodeValue();
				}
			}
		}
		return value.trim();
	}

	private void setNodeValue(String name, String value) {
		NodeList nl = document.getElementsByTagName(name);
		setNodeValue(nl, value);
	}

	private void setNodeValue(NodeList nl, String value) {
		if (nl != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Node node = nl.item(i);
				int type = node.getNodeType();
				if (type == Node.ELEMENT_NODE) {
					NodeList childNodes = node.getChildNodes();
					// An element with children passes the value down to all of them, so every text
					// node below it, whitespace ones included, is overwritten; an empty element
					// gets a new text node. Example: setting "a" on <a><b/></a> leaves a without
					// text and gives <b>v</b>.
					if (childNodes != null && childNodes.getLength() > 0) {
						setNodeValue(childNodes, value);
					} else {
						Text textNode = document.createTextNode(value);
						node.appendChild(textNode);
					}
				} else if (type == Node.TEXT_NODE) {
					node.setNodeValue(value);
				}
			}
		}
	}

	private String getNodeElement(NodeList nl, String elementName) {
		String attributeValue = "";
		if (nl != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Node node = nl.item(i);
				int type = node.getNodeType();
				if (type == Node.ELEMENT_NODE) {
					NamedNodeMap nodeAttrs = node.getAttributes();
					if (nodeAttrs != null) {
						Node attr = nodeAttrs.getNamedItem(elementName);
						if (attr != null) {
							attributeValue += attr.getNodeValue();
						}
					}
					// The recursion walks all descendant elements, so matching attributes on
					// nested elements are appended after the parent's value.
					attributeValue += getNodeElement(node.getChildNodes(), elementName);
				}
			}
		}
		return attributeValue;
	}

	/*
	 * Get nodes list to give "nodeNames" as nodes to look for. Ex: if you look
	 * for "Child: E<br>
	 *  "<A><B><C><E /><F /></C></B></A>, then nodeNames should be: "A", "B",
	 * "C", "E".<br>
	 *  return "node" will contain all nodes "A" children
	 */
	public List getNodes(List nodeNames, Element node) {
		List nodesList = new ArrayList();
		if (nodeNames.size() > 0) {
			// The first name is searched under node and the rest under each match; the caller's
			// list is left as it is.
			String nodeName = (String) nodeNames.get(0);
			// getElementsByTagName searches all descendants, so each name in the path may match at
			// any depth below the previous match, not only as a direct child.
			NodeList nl = node.getElementsByTagName(nodeName);
			int len = nl.getLength();
			if (len > 0) {
				if (nodeNames.size() == 1) {
					// The result holds NodeList objects, one per matching parent of the last name,
					// each non-empty.
					nodesList.add(nl);
				} else {
					for (int j = 0; j < len; j++) {
						List subNodes = getNodes(nodeNames.subList(1, nodeNames.size()), (Element) nl.item(j));
						if (subNodes.size() > 0) {
							nodesList.addAll(subNodes);
						}
					}
				}
			}
		}
		return nodesList;
	}

	/*
	 * Same as getNodes, except that instead of returning "NodeList", a list of
	 * "NOFNodeStruct" will be returned. It may be easier to handle, and there
	 * you'll have more functionnalities (see in NOFNodeStruct).
	 */

	public List getNodesAsStructList(List nodeNames) {
		List elemsList = new ArrayList();
		if (nodeNames.size() > 0) {
			String nodeName = (String) nodeNames.get(0);
			// Unlike getNodes, the first name is searched from the document root.
			NodeList nl = document.getElementsByTagName(nodeName);
			int len = nl.getLength();
			if (len > 0) {
				// A single name collects its own elements, as getNodes does for its last name.
				if (nodeNames.size() == 1) {
					elemsList.add(nl);
				} else {
					for (int j = 0; j < len; j++) {
						List subNodes = getNodes(nodeNames.subList(1, nodeNames.size()), (Element) nl.item(j));
						elemsList.addAll(subNodes);
					}
				}
			}
		}
		// Each collected NodeList is non-empty, so getStructNodesFromNL returns a list for it;
		// when nothing matched, this method returns null rather than an empty list.
		List nodesList = null;
		int len = elemsList.size();
		if (len > 0) {
			nodesList = new ArrayList();
			for (int i = 0; i < len; i++) {
				NodeList nl = (NodeList) elemsList.get(i);
				nodesList.addAll(getStructNodesFromNL(nl));
			}
		}
		return nodesList;
	}

	public List getStructNodesFromNL(NodeList nl) {
		// Returns null for a null or empty NodeList, and otherwise one new struct per item; a text
		// item gives a struct with only a value set.
		List nodes = null;
		if (nl != null) {
			int len = nl.getLength();
			if (len > 0) {
				nodes = new ArrayList(len);
				for (int i = 0; i < len; i++) {
					Node childNode = nl.item(i);
					NOFNodeStruct node = new NOFNodeStruct();
					getNodesAsStruct(childNode, node);
					if (node != null) {
						nodes.add(node);
					}
				}
			}
		}
		return nodes;
	}

	public List getNodesAsStructList(String nodeName) {
		// Returns null, not an empty list, when no element has that name.
		NodeList nl = document.getElementsByTagName(nodeName);
		return getStructNodesFromNL(nl);
	}

	/*
	 * "struct" must have been newly instanciated
	 */
	public void getNodesAsStruct(Node node, NOFNodeStruct struct) {
		// Element children become child structs in document order; every other child is fed back
		// with the same struct, so text children set its value through setValue one after another,
		// while comments and CDATA sections reach neither branch and are dropped.
		if (node != null) {
			int type = node.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				NodeList childNodes = node.getChildNodes();
				String name = node.getNodeName();
				if (name == null) {
					name = "noname";
				}
				struct.setName(name);
				if (node.hasAttributes()) {
					NamedNodeMap nMap = node.getAttributes();
					struct.setAttributesFromNodeMap(nMap);
				}
				int len = childNodes.getLength();
				if (len > 0) {
					List childrens = new ArrayList();
					for (int i = 0; i < len; i++) {
						Node childNode = childNodes.item(i);
						int childType = childNode.getNodeType();
						if (childType == Node.ELEMENT_NODE) {
							NOFNodeStruct childStruct = new NOFNodeStruct();
							getNodesAsStruct(childNode, childStruct);
							childrens.add(childStruct);
						} else {
							getNodesAsStruct(childNode, struct);
						}
					}
					if (!childrens.isEmpty()) {
						// subNodes stays unset when an element has no element children.
						struct.setSubNodes(childrens);
					}
				}
			} else if (type == Node.TEXT_NODE) {
				struct.setValue(node.getNodeValue());
			}
		}
	}

	public boolean addElementsFromList(String nodeName, List elems) {
		NodeList nl = document.getElementsByTagName(nodeName);
		if (nl != null) {
			int len = nl.getLength();
			if (len > 0) {
				// Only the first element with that name, in document order, receives the new
				// elements.
				Node node = nl.item(0);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					return addElementsFromList((Element) node, elems);
				}
			}
		}
		return false;
	}

	public boolean addElementsFromList(Element node, List elems) {
		// Stops at the first struct that fails; elements appended before it stay in the document.
		for (Iterator it = elems.iterator(); it.hasNext(); ) {
			if (!setupNodeFromStruct(node, (NOFNodeStruct) it.next()))
				return false;
		}
		return true;
	}

	public boolean addElement(String nodeName, NOFNodeStruct elem) {
		NodeList nl = document.getElementsByTagName(nodeName);
		if (nl != null) {
			int len = nl.getLength();
			if (len > 0) {
				Node node = nl.item(0);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (setupNodeFromStruct((Element) node, elem))
						return true;
				}
			}
		}
		return false;
	}

	/*
	 * Creates all node from node structure info.<br>
	 *  (included children nodes).<br>
	 *  Node, the node to be add
	 */
	public boolean setupNodeFromStruct(Element node, NOFNodeStruct nodeStruct) {
		int type = node.getNodeType();
		if (type == Node.ELEMENT_NODE) {
			Document doc = node.getOwnerDocument();
			// The copy is built in the target's own document: child elements come first, then the
			// text, then the attributes, and the result goes last under node. Example: a Product
			// struct with value x and one sub-node id gives <Product><id/>x</Product>.
			Element elem = doc.createElement(nodeStruct.getName());
			List childNodes = nodeStruct.getSubNodes();
			if ((childNodes != null) && (childNodes.size() > 0)) {
				for (Iterator it = childNodes.iterator(); it.hasNext(); ) {
					NOFNodeStruct childNode = (NOFNodeStruct) it.next();
					// The child's return value is ignored.
					setupNodeFromStruct(elem, childNode);
				}
			}
			String nodeValue = nodeStruct.getValue();
			if ((nodeValue != null) && (nodeValue.length() > 0)) {
				Text textNode = doc.createTextNode(nodeValue);
				elem.appendChild(textNode);
			}
			Map nodeAttrs = nodeStruct.getAttributes();
			if (nodeAttrs != null) {
				for (Iterator keySetIt = nodeAttrs.keySet().iterator(); keySetIt.hasNext(); ) {
					String attrName = (String) keySetIt.next();
					String attrValue = (String) nodeAttrs.get(attrName);
					elem.setAttribute(attrName, attrValue);
				}
			}
			node.appendChild(elem);
			return true;
		}
		return false;
	}

	/*
	 * Should be call when deleting an old file and using this object to load
	 * another one. (leave ready for garbage collector)
	 */
	public void reset() {
		// Afterwards, methods that use document other than getParameterValue and
		// getParameterAttribute throw NullPointerException until loadXML runs again.
		document = null;
		xmlMap = new HashMap();
	}
}
