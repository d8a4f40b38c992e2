package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;

/**
 * A plain form whose sub nodes are fields.
 */
public class PlainForm extends Form {
	public PlainForm(TxNode node) {
		super(node);
	}

	public PlainForm(long type, long id) {
		super(type, id);
	}

	public String getName() {
		// Falls back to "Form" when the node has no messages.
		return node != null && node.msgsSize() > 0 ? node.msgAt(0) : "Form";
	}

	/**
	 * get sub field by index
	 * @param index
	 * @return  field object
	 */
	public NestedNode getSubByIndex(int index) {
		// Builds a new Field over the stored child on each call; out-of-range indexes give null.
		return index >= 0 && getSubAmount() > index ? new Field(node
				.childAt(index)) : null;
	}
}
