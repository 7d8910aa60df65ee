/*
 * A mutable tree node holding a name, a text value, an optional attribute map and an optional list
 * of child nodes; Util walks these trees by dotted path. The attribute map and child list start as
 * null.
 */
package GarleRio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

 public class NOFNodeStruct {
	String name = "";
	String value = "";
	Map attributes = null;
	List subNodes = null;
	
	public NOFNodeStruct() {
	}
	public NOFNodeStruct(String name) {
		setName(name);
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}
	public Map getAttributes() {
		return attributes;
	}
	/**
	 * Copies each DOM attribute's name and value through addAttribute, so a name already present
	 * takes the DOM value.
	 */
	public void setAttributesFromNodeMap(NamedNodeMap nodeAttrs) {
		for(int l = 0, len = nodeAttrs.getLength(); l < len; l++) {
			Node nodeAttr = nodeAttrs.item(l);
			String attrName = nodeAttr.getNodeName();
			String attrValue = nodeAttr.getNodeValue();
			addAttribute(attrName, attrValue);
		}
	}
	/**
	 * Creates a HashMap on first use, and a repeated name replaces the earlier value.
	 */
	public void addAttribute(String name, String value) {
		if(attributes == null) {
			attributes = new HashMap();
		}
		attributes.put(name, value);
	}
	public void setSubNodes(List subNodes) {
		this.subNodes = subNodes;
	}
	public List getSubNodes() {
		return subNodes;
	}
	/**
	 * Parts that are null are left out of the text.
	 */
	public String toString() {
		StringBuffer text = new StringBuffer("NOFNodeStruct: ");
		if(name != null) {
			text.append("Name = ").append(name).append("; ");
		}
		if(value != null) {
			text.append("Value = ").append(value).append("; ");
		}
		if(attributes != null) {
			text.append("Attr = ").append(attributes.toString()).append("; ");
		}
		if(subNodes != null) {
			text.append("SubNodes:").append(subNodes.toString()).append("; ");
		}
		return text.toString();
	}
}
