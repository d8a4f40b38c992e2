/*
 * Stores saved entries for a form in persistence, one record per form, keyed by the prefix given
 * to init followed by the form's trigger id. init and selectForm must run before load or save,
 * since they set the storage, the key and the id. A record node holds the form id as value 0, and
 * each child is one entry whose message 0 is its name, value 0 the form id, value 1 the save time
 * in milliseconds and child 0 the saved values. Changes are written back at once, and file data
 * reference counts are raised on save and lowered on delete.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.util.RecordStoreManager;
import com.fenvovel.tnt.util.TimeUtil;

import java.util.Vector;

public class FormHistoryManager {
    private static FormHistoryManager instance = new FormHistoryManager();

    /**
     * Index of the save time within an entry's values.
     */
    private static final byte SAVE_FORM_TIME = 1;

    IDataManager dataManager;

    String KEY;

    // Form Id
    long id;

    public static FormHistoryManager getInstance() {
        return instance;
    }

    public void init(IDataManager dm, String key) {
        KEY = key;
        dataManager = dm;
    }

    public void selectForm(Form form) {
        // The trigger id, not the form id, selects which record load and save use.
        id = form.getTriggerId();
    }

    TxNode load() {
        TxNode node = Persistence.load(dataManager, getKey());
        // A new record has no values yet, so the form id is added as its value 0.
        if (node.getValuesCount() == 0) {
            node.addValue(id);
        }
        return node;
    }

    void delete(TxNode valueNode, int position) {
    	//update ref count to file data
    	RecordStoreManager.decFileDataRefCount(valueNode.childAt(position));
        // Removing by position shifts later entries down, so callers must refresh any indexes they
        // hold.
        valueNode.removeChildAt(position);
        Persistence.save(dataManager, getKey(), valueNode);
    }

    void delete(int position) {
        TxNode valueNode = load();
        delete(valueNode, position);
    }

    void save(String name, TxNode value) {

        TxNode valueNode = load();

        TxNode node = new TxNode();
        node.addMsg(name);
        node.addValue(id);
        // The current time in milliseconds is stored as value 1, which parse formats for display.
        node.addValue(System.currentTimeMillis());
        // update ref count to file data
        RecordStoreManager.incFileDataRefCount(value);
        node.addChild(value);
        valueNode.addChild(node);

        Persistence.save(dataManager, getKey(), valueNode);
    }

    void parse(TxNode valueNode, Vector<String> nameVector, Vector<String> timeVector) {
        for (int i = 0; i < valueNode.childrenSize(); i++) {
            TxNode node = valueNode.childAt(i);
            nameVector.add(node.msgAt(0));

            timeVector.add(TimeUtil.getDefaultTimeFormat(node.valueAt(SAVE_FORM_TIME)));
        }
    }

    /**
     * if there isn't matched data, return -1
     */
    protected int getIndexFromName(String name) {
        int retIndex = -1;
        TxNode valueNode = load();
        for (int i = 0; i < valueNode.childrenSize(); i++) {
            TxNode node = valueNode.childAt(i);
            // Matches names ignoring case and stops at the first match, so the earliest of several
            // equal names wins.
            if (name.equalsIgnoreCase(node.msgAt(0))) {
                retIndex = i;
                break;
            }
        }

        return retIndex;
    }

    protected TxNode getSavedFormNode(TxNode valueNode, int position) {
        // Takes the values stored as the entry's child 0 and moves its children into a new node
        // whose value 0 is the current form's id.
        TxNode formValue = valueNode.childAt(position).childAt(0);
        
        TxNode ret = new TxNode();
        
        for(int i=0;i<formValue.childrenSize();i++)
            ret.addChild(formValue.childAt(i));
        
        ret.addValue(FormManager.getInstance().getCurrentForm().getId());
        return ret;
    }

    private String getKey() {
        // The form id is appended to the prefix, so each form's history lives under its own key.
        return KEY + id;
    }

}
