/*
 * Finds nodes in an NOFNodeStruct tree by a dotted path of child names; the name of the node
 * passed in is never compared.
 */
package GarleRio;

import java.util.Iterator;
import java.util.List;

public class Util {
	/**
	 * Splits the path at the first dot: "items.item.price" matches a child named items, then
	 * recurses with "item.price". If a deeper search fails, later siblings with the same name are
	 * tried. Null means there is no match or the node has no children.
	 */
	public static NOFNodeStruct getNode(String name, NOFNodeStruct nodeStruct) {
		String lookupName = name;
		int index = name.indexOf(".");
		if(index != -1) {
			lookupName = name.substring(0, index);
			name = name.substring(index+1);
		}
		else {
			name = null;
		}
		List childNodes = nodeStruct.getSubNodes();
		if(childNodes != null) {
			for(Iterator it = childNodes.iterator();it.hasNext();) {
				NOFNodeStruct struct = (NOFNodeStruct)it.next();
				if(struct.getName().equals(lookupName)) {
					if(name != null) {
						NOFNodeStruct result = getNode(name, struct);
						if(result != null) {
							return result;
						}
					}
					else {
						return struct;
					}
				}
			}
		}
		else {
			return null;
		}
		return null;
	}
	/**
	 * Renames the node found at the path and returns it, or returns null with nothing changed.
	 */
	public static NOFNodeStruct getUpdatedNode(String newName, String name, NOFNodeStruct nodeStruct) {
		NOFNodeStruct struct = getNode(name, nodeStruct);
		if(struct != null) {
			struct.setName(newName);			
		}	
		return struct;
	}
}
