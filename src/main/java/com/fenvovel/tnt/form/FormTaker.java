/*
 * Treats a node's children as forms: getSubByIndex builds one through formFactory and returns null
 * outside 0 to getSubAmount()-1, and addSub appends a child.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;

public class FormTaker extends Form {
	
	public FormTaker(TxNode node){
		super(node);
	}
	
	@Override
	public String getName() {
		return "Forms";
	}
	
	@Override
	public NestedNode getSubByIndex(int i) {
		if(0 > i || getSubAmount() <= i)
			return null;
		return Form.formFactory(getNode().childAt(i));
	}

	public void addSub(NestedNode subNode) {
		getNode().addChild(subNode.getNode());
	}
	

}
