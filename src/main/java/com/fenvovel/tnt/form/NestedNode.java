package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;

/**
 * Base node of the form, page, and field object.
 * 
 */
public abstract class NestedNode {
	protected TxNode node;

	/**
	 * construct a nested node with existing tx node
	 * @param node
	 */
	public NestedNode(TxNode node) {
		// A null node is replaced by an empty one, so the getters and getSubAmount work on it.
		if (node != null) {
			this.node = node;
		} else {
			this.node = new TxNode();
		}
	}

	/**
	 * Leaves node null: getSubAmount returns 0, but getType, getId and getValuesCount require node
	 * to be set.
	 */
	public NestedNode() {
	}
	
	/**
	 * Get nested node name.
	 */
	public abstract String getName();

	/**
	 * Get sub NestedNode by index
	 * 
	 * @param index
	 * @return Field, page or form by index.
	 */
	public abstract NestedNode getSubByIndex(int index);

	/**
	 * return inside node object.
	 * @return  tx node
	 */
	public TxNode getNode() {
		return node;
	}

	/**
	 * get the nested node type
	 * @return  type of the node
	 */
	public long getType() {
		// Type is value 0, or -1 when the node has no values.
		return node.getValuesCount() > 0 ? node.valueAt(0) : -1;
	}

	/**
	 * get the nested node id
	 * @return  id of the node
	 */
	public long getId() {
		return node.getValuesCount() > 1 ? node.valueAt(1) : -1;
	}

	/**
	 * get the sub nested node amount in the node.
	 * @return  sub nested node amount
	 */
	public int getSubAmount() {
		return node != null ? node.childrenSize() : 0;
	}
	
	public int getValuesCount() {
		return node.getValuesCount();
	}
	
	/**
	 * replace the sub nested node by id with the given nested node with the same id
	 * @param nestedNode
	 */
	public void setSub(NestedNode nestedNode) {
		// An existing sub with the same id is replaced at its position; otherwise the sub is
		// appended.
		int index = findIndexBySubId(nestedNode.getId());
		if (index != -1) {
			node.removeChildAt(index);
			node.insertChildAt(nestedNode.getNode(), index);
		} else {
			node.addChild(nestedNode.getNode());
		}
	}

	/**
	 * get the position of sub-nested node
	 * @param id
	 * @return the position of it. -1 if the id can not be found.
	 */
	public int findIndexBySubId(long id) {
		if (node != null && getSubAmount() > 0) {
			for (int i = 0; i < node.childrenSize(); i++) {
				// Returns the first matching sub; each getSubByIndex call may build a new wrapper.
				if (getSubByIndex(i) != null
						&& getSubByIndex(i).getId() == id)
					return i;
			}
		}

		return -1;
	}
}
