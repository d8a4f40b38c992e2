/*
 * Exposes a form node as a list form whose children are plain forms: children are appended with
 * addSubForm and read back by index, each wrapped as a PlainForm.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;

public class AlltypeForm extends Form {

    public AlltypeForm(TxNode rootNode) {
        super(rootNode);
    }

    public AlltypeForm(long type, long id) {
        super(type, id);
    }

    public void addSubForm(PlainForm resultSubForm) {
        node.addChild(resultSubForm.getNode());
    }

    /**
     * The name is message 0 cut to its first 20 characters, falling back to a fixed label when the
     * node has no messages.
     */
    public String getName() {
        String result = "Alltype Form";
        if(node != null && node.msgsSize() > 0) {
            result = node.msgAt(0);
            result = result.length() > 20 ? result.substring(0, 20) :
                     result;
        }
        return result;
    }

    public NestedNode getSubByIndex(int index) {
        return index < getSubAmount() && index >= 0 ? new PlainForm(node.childAt(index)) : null;
    }
}
