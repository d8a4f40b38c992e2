/*
 * Holds the state of one form-filling session in a single shared instance: the collection of
 * forms, the form on display and its index, and a tree of entered values. The root value node gets
 * one child per visited form, tagged with the form id in value 0. Each of those children holds
 * field-value nodes tagged with the field id. A form must be displayed through setDisplayForm
 * before the value helpers are used, because they all read the current form's value node, which
 * stays null until then. submit checks the whole tree against all forms and returns it serialized
 * to the calling activity.
 */
package com.fenvovel.tnt.form;

import android.content.Intent;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.barcode.BarcodeManager;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.log.LogUtil;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.util.RecordStoreManager;
import com.fenvovel.tnt.util.Util;

public class FormManager {
	
	
	/**
	 * Exposed through getNetworkHandler as the base NetworkHandler type; it stays null until
	 * setNetworkHandler is called.
	 */
	FormNetworkHandler networkHandler;
	Form allForms;
	Form curSelectedForm;
	/**
	 * Created lazily in selectedForm; each child is one form's values, found again by form id when
	 * the user returns to that form.
	 */
	TxNode allFormValueNode;
	/**
	 * This is the same object as one child of allFormValueNode, so changes made through it also
	 * change the tree that submit serializes.
	 */
	TxNode curFormValueNode;
	/**
	 * A zero-based index into allForms that survives setDisplayForm(Form) calls; reset puts it
	 * back to 0 so the next display starts at the first form.
	 */
	int curFormIndex;
	private static FormManager instance;
	
	public static synchronized FormManager getInstance(){
		if(instance == null){
			instance = new FormManager();
		}
		return instance;
	}
	
	private FormManager(){
	}
	
	
	public NetworkHandler getNetworkHandler(){
		return networkHandler;
	}
	
	public void setNetworkHandler(FormNetworkHandler hd) {
		networkHandler = hd;
	}

	
	public void reset(){
		allForms = null;
		curSelectedForm = null;
		allFormValueNode = null;
		curFormValueNode = null;
		curFormIndex = 0;
	}
	
	/**
	 * Value 0 of fieldValue is the field id. An existing node with that id is replaced at the same
	 * position, keeping the field order. Its file-data reference count is decreased first, because
	 * the node is dropped from the tree.
	 */
	protected void saveValuesToCache(TxNode fieldValue){
		TxNode formValue = getCurrentFormValue();
		int index = Util.findChildIndex(formValue, fieldValue.valueAt(0), 0);
		if (index == -1) {
			formValue.addChild(fieldValue);
		} else {
			RecordStoreManager.decFileDataRefCount(formValue.childAt(index));
			formValue.removeChildAt(index);
			formValue.insertChildAt(fieldValue, index);
		}
	}
	
	protected void saveDefaultValueToCache(Field field){
		TxNode fieldValue = FormUtil.createDefaultValue(field);
		if(fieldValue != null){
			saveValuesToCache(fieldValue);
		}
	}
	
	protected void save(String name) {
		TxNode valueNode = getCurrentFormValue();
		FormHistoryManager.getInstance().save(name, valueNode);
	} 
	
	/**
	 * A field counts as filled as soon as any value node with its id exists, whatever that node
	 * holds.
	 */
	protected boolean isFieldFilled(Field field) {
		TxNode formValue = getCurrentFormValue();
		return Util.findChildIndex(formValue, field.getId(), 0) != -1;
	}
 
	/**
	 * The preview's getImageCapture reads the path back from msgAt(0) of the first child, so the
	 * order of path and values here matters.
	 */
	public static void addFileDataChild(TxNode parent, long length, String path) {
		TxNode bindataNode = new TxNode();
		bindataNode.addValue(-103L);
		bindataNode.addValue(length);
		bindataNode.addMsg(path);
		parent.addChild(bindataNode);
	}

	/**
	 * Returns false both when no form is selected and when the selected form has no stored values.
	 */
	protected boolean isCurrentFormFilled() {
		TxNode fieldsValue = getCurrentFormValue();
		return fieldsValue != null && fieldsValue.childrenSize() > 0;
	}

	protected TxNode getFieldValue(Field field) {
		TxNode fieldsValue = getCurrentFormValue();
		return FormUtil.getFieldValue(field, fieldsValue);
	}

	protected String getFilledValue(Field field) {
		TxNode values = getCurrentFormValue();
        return FormUtil.getFilledValue(field, values);
	}
	
	public TxNode getFilledFieldValue(Field field) {
		TxNode fieldsValue = getCurrentFormValue();
		return FormUtil.getFilledFieldValue(field, fieldsValue);
	}

	/**
	 * The index is set before delegating so the one-argument overload picks this form.
	 */
	public Form setDisplayForm(Form forms, int disFormIndex) {
		curFormIndex = disFormIndex;
		return setDisplayForm(forms);
	}

	/**
	 * allForms is replaced even when no form exists at curFormIndex; in that case the current
	 * selection is left unchanged and null is returned.
	 */
	public Form setDisplayForm(Form forms) {
		allForms = forms;
		Form form = (Form) forms.getSubByIndex(curFormIndex);
		if (form != null) {
			if (!BarcodeManager.getInstance().isSupport()) {
				form.removeUnsupportedFields();
			}
			selectedForm(form);
		}
		return form;
	}

	/**
	 * Wraps the raw node in FormTaker, which turns each child into a Form.
	 */
	public Form setDisplayForm(TxNode formNode) {
		return setDisplayForm(new FormTaker(formNode));
	}

	/**
	 * Reusing an existing value node keeps earlier entries when the user navigates back to a form.
	 * A new node is tagged with the form id so the next lookup finds it.
	 */
	protected void selectedForm(Form form) {
		curSelectedForm = form;
		
		if(allFormValueNode == null){
			allFormValueNode = new TxNode();
		}		
		
		TxNode selectedFormValue;
		int index = Util.findChildIndex(allFormValueNode, form.getId(), 0);
		if(index != -1){
			selectedFormValue = allFormValueNode.childAt(index);
		}else{
			selectedFormValue = new TxNode();
			selectedFormValue.addValue(form.getId());
			allFormValueNode.addChild(selectedFormValue);
		}
		
		curFormValueNode = selectedFormValue;
		FormHistoryManager.getInstance().selectForm(form);
	}
	
	/**
	 * 0 steps back and 1 steps forward; any other value is ignored. The bounds checks keep the
	 * index within 0 to getFormCnt()-1, and each move re-runs selectedForm.
	 */
	public void onMove(int direct) {
		switch (direct) {
		case 0:
			if (curFormIndex > 0) {
				curFormIndex--;
				setDisplayForm(allForms);
			}
			break;
		case 1:
			if ((curFormIndex + 1) < getFormCnt()) {
				curFormIndex++;
				setDisplayForm(allForms);
			}
			break;
		default:
			break;
		}
	}

	protected Form getCurrentForm() {
		return curSelectedForm;
	}

	/**
	 * Reports one fewer than the sub count whenever there are several: 3 subs give 2 and 1 sub
	 * gives 1, which limits how far onMove can go.
	 */
	protected int getFormCnt() {
		int cnt = allForms.getSubAmount();
		if (cnt > 1) {
			cnt--;
		}
		return cnt;
	}
	
	/**
	 * called after form preview dialog is accepted
	 */
	void useSavedValue(TxNode savedValueNode) {
		// The match is by identity, because curFormValueNode is the very object stored in the
		// tree. The saved node takes the old node's slot, and the file-data counts move from the
		// old node to the new one.
		for (int i = 0; i < allFormValueNode.childrenSize(); i++) {
			TxNode childNode = allFormValueNode.childAt(i);
			if (childNode == curFormValueNode) {
				//clear value
				RecordStoreManager.decFileDataRefCount(curFormValueNode);
				RecordStoreManager.incFileDataRefCount(savedValueNode);
				
				allFormValueNode.setChildAt(savedValueNode, i);
				
				curFormValueNode = savedValueNode;
				break;
			}
		}
		// Re-displays the current index so that curSelectedForm, curFormValueNode and the history
		// manager are set again.
		setDisplayForm(allForms);
	}
	
	/**
	 * Any field still unfilled across all forms blocks submission and is named in an alert.
	 * Otherwise the whole value tree is sent back as bytes under the FORM_RESULT key with
	 * RESULT_FORM_SUBMIT.
	 */
	protected void submit(FormActivity activity){
		Field unfilledField = FormUtil.getUnFilledField(allForms, allFormValueNode);
		if (unfilledField == null) {
			LogUtil.addFormSubmitLog(allForms);
			
			Intent intent = new Intent();
			intent.putExtra(Util.getString(R.string.FORM_RESULT), Util.txNode2ByteArray(allFormValueNode));
			
			activity.setResult(ITntActivity.RESULT_FORM_SUBMIT, intent);
			activity.finish();
		} else {
			Util.showAlert(Util.replaceTag(R.string.MSG_EMPTY_ERROR,
					unfilledField.getName()));
		}
	}
	
	
	/**
	 * Runs the same check as submit without acting on it.
	 */
	protected boolean isEnableSubmit(){
		Field unfilledField = FormUtil.getUnFilledField(allForms, allFormValueNode);
		return unfilledField == null;
	}

	public TxNode getCurrentFormValue() {
		return curFormValueNode;
	}


	protected int getCurrentFormIndex() {
		return curFormIndex;
	}

}
