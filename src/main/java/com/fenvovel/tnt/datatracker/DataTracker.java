/*
 * Reads a data tracker out of a TxNode: its first message is the display name, its first value the
 * id, and each child is wrapped as a FormTaker.
 */
package com.fenvovel.tnt.datatracker;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.FormTaker;
import com.fenvovel.tnt.form.NestedNode;

public class DataTracker extends NestedNode {

	public DataTracker(TxNode node) {
		super(node);
	}

	public String getDataTrackerName() {
		return (node != null && node.msgsSize() > 0) ? node.msgAt(0) : "";
	}

    public String getName() {
        return (node.childrenSize() > 0 && node.childAt(0).msgsSize() > 0) ?
                                                         node.childAt(0).msgAt(0) : "Forms";
    }

	public long getId() {
		// -1 when the node carries no values.
		return (node.getValuesCount() > 0) ? node.valueAt(0) : -1;
	}

    public NestedNode getSubByIndex(int index) {
        return (index >= 0 && index < getSubAmount()) ? new FormTaker(node.childAt(index)) : null;
    }

    public int getFormCount() {
        // Counts the first child's subs, dropping one when there are several: 3 gives 2, 1 stays
        // 1, 0 stays 0.
        int amount = getSubByIndex(0).getSubAmount();
        if (amount > 1)
            amount--;
        return amount;
    }


}
