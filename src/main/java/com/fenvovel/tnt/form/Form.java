/*
 * Base wrapper for form nodes whose value 0 is a type code and value 1 an id. formFactory reads
 * value 0 and builds the matching subclass: PlainForm for submit, OK, searchable and GPS forms,
 * FormTaker for collections or nodes without values, AlltypeForm for list submits. Other type
 * codes yield null.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.datatypes.TxNode;

public class Form extends NestedNode {
    public static final byte TYPE_FORM_COLLECTION = -1;
    public static final byte TYPE_LIST_SUBMIT = 86;
    public static final byte TYPE_FORM_SUBMIT = 87;
    public static final byte TYPE_FORM_OK = 88;
    public static final byte TYPE_LIST_ENTRY_SUBMIT = 89;
    public static final byte TYPE_FORM_SEARCHABLE = 90;
    public static final byte TYPE_FORM_CAPTURE_GPS = 95;
    public Form(TxNode aNode) {
        super(aNode);
    }
    /**
     * Builds a fresh node whose value 0 is the type and value 1 the id.
     */
    public Form(long type, long id) {
        node = new TxNode();
        node.addValue(type);
        node.addValue(id);
    }
    @Override
    public String getName() {
        return null;
    }
    @Override
    public NestedNode getSubByIndex(int index) {
        return null;
    }
    
    protected void removeUnsupportedFields() {
        if(node != null && getSubAmount() > 0) {
            // Removing a child shifts later children down by one, so i is stepped back to recheck
            // the same index and j shrinks with the child count.
            for(int i = 0, j = node.childrenSize(); i < j; i++) {
                long type = getSubByIndex(i).getType();
								// remove unsupported fields
                if(type == Field.FIELD_SINGLE_SCAN || type == Field.FIELD_MULTI_SCAN) {
                    node.removeChildAt(i);
                    i--;
                    j--;
                }
            }
        }
    }
    static public Form formFactory(TxNode node) {
        Form myForm = null;
        if (0 < node.getValuesCount()) {
            switch ((int) node.valueAt(0)) {
                case TYPE_FORM_SUBMIT:
                case TYPE_FORM_OK:
                   	myForm = new PlainForm(node);
                    break;
                case TYPE_FORM_SEARCHABLE:
                case TYPE_FORM_CAPTURE_GPS:
                    myForm = new PlainForm(node);
                    break;
                case TYPE_FORM_COLLECTION:
                    myForm = new FormTaker(node);
                    break;
                case TYPE_LIST_SUBMIT:
                    myForm = new AlltypeForm(node);
                    break;

            }
        } else { // no type value: treat as form collection
            // A node with no values has no type code and is treated as a collection.
            myForm = new FormTaker(node);
        }
        return myForm;

    }
    
   public boolean isEnableSave() {
    	boolean ret = false;
    	
    	// Saving is enabled by bit 2 of value 2: e.g. 3 gives 3 & 2 == 2, true, while 4 gives 0,
    	// false; fewer than three values means false.
    	if(node.getValuesCount() >= 3
    			&& (node.valueAt(2) & 2) == 2)
    		ret = true;
    	
    	return ret;
    }
   
   	public long getTriggerId() {
   		// Message 1 holds the trigger id as text and must parse as a long; without it the form's
   		// own id is used.
   		return node != null && node.msgsSize() > 1 ? Long.parseLong(node.msgAt(1)) : getId();
   	}
}
