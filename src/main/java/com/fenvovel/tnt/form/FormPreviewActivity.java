/*
 * Shows a read-only preview of one saved value entry laid over the current form, with a button
 * that copies it into the form being filled. onCreate takes the form from FormManager and the
 * saved history from FormHistoryManager.load(). The SELECT_ITEM int in the launching intent picks
 * which entry is shown. Each field gets its name, a red asterisk when it may not be empty, and
 * then an image or text chosen by its type. Accepting finishes with RESULT_OK and hands the entry
 * to FormManager.useSavedValue.
 */
package com.fenvovel.tnt.form;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.ui.FixedSizeAlertDialog;
import com.fenvovel.tnt.ui.ImageCaptureView;
import com.fenvovel.tnt.ui.SmartListView;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.util.Util;

public class FormPreviewActivity extends TntActivity {
	private Form currentForm;
	private TxNode formValueTxNode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The form is read once, so the preview shows the form as it was when the activity was
		// created.
		currentForm = FormManager.getInstance().getCurrentForm();
		formValueTxNode = FormHistoryManager.getInstance().load();
		
		setTitle(R.string.TITLE_FORM);
		addAllFields();
	}
	
	@Override
	public int getHelpId() {
		return HelpManager.INDEX_FORM;
	}
	
	private void addAllFields() {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		SmartListView fieldsListView = new SmartListView(this);
		fieldsListView.setSelector(android.R.color.transparent);
		
		// With no form or no fields, only the button bar is shown.
		if (currentForm != null && currentForm.getSubAmount() > 0) {
			int cntSub = currentForm.getSubAmount();
			Field field;
			View fieldView;
			for (int i = 0; i < cntSub; i++) {
				field = (Field) currentForm.getSubByIndex(i);
								
				LinearLayout fieldItem = new LinearLayout(this);
				// Each row's view id is the field's index within the form.
				fieldItem.setId(i);
				fieldItem.setPadding(0, 7, 0, 7);
				fieldItem.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout subjectLayout = new LinearLayout(this);
				subjectLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView fieldName = new TextViewEx(this);
				fieldName.setText(field.getName());
				fieldName.setTextSize(17);
				fieldName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				fieldName.setTextColor(getResources().getColor(R.color.systemgray));
				subjectLayout.addView(fieldName);
				
				if (!FormUtil.isAllowEmpty(field)) {
					TextView emptyFlag = new TextView(this);
					emptyFlag.setTextColor(getResources().getColor(R.color.red));
					emptyFlag.setText("*");
					subjectLayout.addView(emptyFlag);
				}
				
				fieldItem.addView(subjectLayout);
				
				// 20: signature field, 15: image field
				if (Field.FIELD_SIGNATURE_CAPTURE == field.getType()) {
					fieldView = getSinatureCapture(field);
				} else if(Field.FIELD_IMAGE_CAPTURE == field.getType()){
					// The image is decoded and scaled to the sizes returned by getWidth and
					// getHeight.
					fieldView = getImageCapture(field, getWidth(), getHeight());
				} else {
					// Every other type is shown as text built by getFieldContent.
					fieldView = new TextViewEx(this);
					TextView fieldTextView = (TextView) fieldView;
					fieldTextView.setText(getFieldContent(field));
					
					fieldTextView.setTextSize(15);
					fieldTextView.setTextColor(getResources().getColor(R.color.systemgray));
				}
				fieldItem.addView(fieldView);	
				fieldsListView.addView(fieldItem);			
			}
		}
		// The weight of 1 lets the field list take the remaining height, leaving the button bar at
		// its own height below it.
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT, 1);
		ll.addView(fieldsListView, layoutParams);
		
		
		LinearLayout buttonBar = new LinearLayout(this);
		buttonBar.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.CENTER_HORIZONTAL);
		
		
		Button useForm = new Button(this);
		useForm.setPadding(49, 15, 49, 20);
		useForm.setText(R.string.MENU_USEFORM);
		useForm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the current form already has values, the user must confirm replacing them;
				// the alert names the form, and Cancel does nothing.
				if (FormManager.getInstance().isCurrentFormFilled()) {
					
					FixedSizeAlertDialog.makeBuilder(
							Util.replaceTag(R.string.ALERT_REPLACE, FormManager.getInstance().getCurrentForm().getName()),
							FormPreviewActivity.this)
							.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showValueFormActivity();
						}
					}).setNegativeButton(R.string.BTN_CANCEL, null).show();
				} else {
					showValueFormActivity();
				}
			}
		});
		
		buttonBar.addView(useForm);
		
		ll.addView(buttonBar);
		setContentView(ll);
	}
	
	/**
	 * finish only schedules the close, so the lines after it still run and can read this
	 * activity's intent to find the chosen entry.
	 */
	void showValueFormActivity(){
		setResult(RESULT_OK, null);
		finish();
		
		TxNode savedFormTxNode = getSelectFormValue();
		FormManager.getInstance().useSavedValue(savedFormTxNode);
	}
	
	/**
	 * Finds the first node whose value 0 equals the field id, or returns null. The selected entry
	 * is looked up again on every call.
	 */
	private TxNode getFieldValue(Field field) {
		TxNode formValueNode = getSelectFormValue();
		TxNode fieldValue = null;
		for(int i = 0; i < formValueNode.childrenSize(); i++){
			TxNode node = formValueNode.childAt(i);
			if(node.valueAt(0) == field.getId()){
				fieldValue = node;
				break;
			}
		}
		
		return fieldValue;
	}

	
	/**
	 * The signature is stored as binary data on the value node; with no value the ImageView stays
	 * empty.
	 */
	private View getSinatureCapture(Field field) {
		TxNode fieldValue = getFieldValue(field);
		ImageView img = new ImageView(this);
		if(fieldValue != null){
			Bitmap bitmap = Util.bytes2Bitmap(fieldValue.binData);
			img.setImageBitmap(bitmap);
		}
		return img;
	}
	
	/**
	 * The path comes from msgAt(0) of the first child, the layout that
	 * FormManager.addFileDataChild writes.
	 */
	private View getImageCapture(Field field, int width, int height) {
		TxNode fieldValue = getFieldValue(field);
		ImageView img = new ImageView(this);
		if(fieldValue != null && fieldValue.childrenSize() > 0){
			String filePath = fieldValue.childAt(0).msgAt(0);
			Bitmap bitmap = ImageCaptureView.decodeImageFile(filePath, width, height);
			img.setImageBitmap(ImageCaptureView.resizeImage(bitmap, width, height));
		}
		
		return img;
	}
	
	/**
	 * A missing value is replaced with an empty node, so every case below yields an empty string
	 * instead of failing.
	 */
	private String getFieldContent(Field field) {
		TxNode fieldValue = getFieldValue(field);
		if (fieldValue == null) {
			fieldValue = new TxNode();
		}
		StringBuffer strBuff = new StringBuffer();
		switch ((int) field.getType()) {
		case Field.FIELD_LABEL:
		case Field.FIELD_NUMERIC:
		case Field.FIELD_TEXT:
		case Field.FIELD_SEARCHABLE:
		case Field.FIELD_MULTI_SCAN:
		case Field.FIELD_DECISION_TREE:
		case Field.FIELD_SINGLE_SCAN:
		case Field.FIELD_GPS_CAPTURE:
			if (fieldValue.msgsSize() > 0)
				strBuff.append(fieldValue.msgAt(0));
			break;
		// Each message is a choice index in decimal. For example, messages "0" and "2" produce two
		// lines holding those choices' texts.
		case Field.FIELD_SINGLE_CHOICE:
		case Field.FIELD_MULTIPLE_CHOICE:
			for (int i = 0; i < fieldValue.msgsSize(); i++) {
				strBuff.append(field.getChoiceMsg(Integer
						.parseInt(fieldValue.msgAt(i))));
				strBuff.append("\n");
			}
			break;
		// The first message is shown after the dollar label and the second after the cent label,
		// each on its own line.
		case Field.FIELD_CURRENCY:
			if (fieldValue.msgsSize() > 0) {
				strBuff.append(getString(R.string.MSG_FORM_CURRENCY_DOLLAR));
				strBuff.append(" ");
				strBuff.append(fieldValue.msgAt(0));
				strBuff.append("\n");
				strBuff.append(getString(R.string.MSG_FORM_CURRENCY_CENT));
				strBuff.append(" ");
				strBuff.append(fieldValue.msgAt(1));
			}
			break;
		// Message 0 is the hour and message 1 the minute, and a one-character minute is
		// zero-padded. For example, "9", "5" with a last value of 1 give "9:05 PM".
		case Field.FIELD_TIME: {
			if (fieldValue.msgsSize() > 0) {
				boolean isAm = false;
				// the last value flags the half of the day, 0 meaning AM
				if (0L == fieldValue.valueAt(fieldValue.getValuesCount() - 1)) {
					isAm = true;
				}
				strBuff.append(fieldValue.msgAt(0));
				strBuff.append(":");

				if (fieldValue.msgAt(1).trim().length() == 1) {
					strBuff.append("0");
				}
				strBuff.append(fieldValue.msgAt(1));
				strBuff.append(" ");
				strBuff.append(isAm ? "AM" : "PM");
			}
		}
			break;
		// No padding is applied here, so "1" and "5" are shown as "1:5".
		case Field.FIELD_DURATION:
			if (fieldValue.msgsSize() > 0) {
				strBuff.append(fieldValue.msgAt(0));
				strBuff.append(":");
				strBuff.append(fieldValue.msgAt(1));
			}
			break;
		// The address, document and phone cases read the field definition node, not the saved
		// value.
		case Field.FIELD_ADDRESS:{
			strBuff.append(Util.composeAddressString(Util.ADDRESS_FROM_FORM, field.getNode()));
		}
			break;
		case Field.FIELD_DOCUMENT:{
			strBuff.append(FormUtil.getDocumentName(field));
		}
			break;
			
		case Field.FIELD_PHONE: {
			// The number is taken from the definition's second message, and only when that message
			// exists.
			if (field.getNode().msgsSize() > 1)
				strBuff.append(Util.formatPhoneNumber(field.getNode().msgAt(1).toString()));
		}
			break;
		default:
			break;
		}

		return strBuff.toString();
	}
	
	/**
	 * Bundle.getInt returns 0 when SELECT_ITEM is absent, so the first saved entry is used in that
	 * case.
	 */
	TxNode getSelectFormValue(){
		Bundle bundle = getIntent().getExtras();
		int selectFormValueIndex = bundle.getInt(FormHistoryListActivity.SELECT_ITEM);
		
		return FormHistoryManager.getInstance().getSavedFormNode(formValueTxNode, selectFormValueIndex);
	}
	
}
