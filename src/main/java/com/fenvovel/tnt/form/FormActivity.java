/*
 * Shows the current form's fields as a list, one row per field, and edits each field through a
 * dialog picked by the field's type. Clicking a row stores the field in selectField and calls
 * showDialog with the field type as the dialog id. onCreateDialog builds that dialog and
 * onPrepareDialog refills it, and its OK listener adds the entry to a value node and passes it to
 * FormManager.saveValuesToCache. A shared dismiss listener then reopens a decision-tree or cleared
 * signature dialog, or redraws the list so the row shows the new value. Previous, Next and Submit
 * buttons move between FormManager's forms, while barcode, GPS and search fields reach devices or
 * the network through callbacks.
 */
package com.fenvovel.tnt.form;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.barcode.AbstractScanner;
import com.fenvovel.tnt.barcode.BarcodeManager;
import com.fenvovel.tnt.datatypes.Stop;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.ui.BarcodeView;
import com.fenvovel.tnt.ui.CancelListenerIntegration;
import com.fenvovel.tnt.ui.DecisionTreeView;
import com.fenvovel.tnt.ui.FixedSizeAlertDialog;
import com.fenvovel.tnt.ui.GpsCaptureView;
import com.fenvovel.tnt.ui.ImageCaptureView;
import com.fenvovel.tnt.ui.NavDialog;
import com.fenvovel.tnt.ui.SignatureView;
import com.fenvovel.tnt.ui.SmartListView;
import com.fenvovel.tnt.ui.TimeDialog;
import com.fenvovel.tnt.util.Util;

import java.io.File;

/**
 * Acts as the list's row-click listener, the time picker's callback and the network handler's
 * listener, so all three sources work on this activity's state.
 */
public class FormActivity extends TntActivity implements
		AdapterView.OnItemClickListener, TimePickerDialog.OnTimeSetListener, FormNetworkHandler.FormNetworkListener {

	/**
	 * Form being shown, taken from FormManager in onCreate; the adapter and every dialog read its
	 * fields by list position.
	 */
	private Form form;
	private TimeDialog timeDialog;
	private FormAdapter mAdapter;
	private LayoutInflater layoutFactory;
	/**
	 * Check states for the open multiple-choice dialog, one per choice; built in
	 * createMultipleChoiceDialog, changed by its item listener and set to null once OK has saved.
	 */
	private boolean[] checkedChoiceItems;
	private ImageCaptureView imageCaptureView;
	/**
	 * Non-null only while a decision tree is being walked; the dismiss listener uses that to
	 * reopen the tree dialog at its new level, and Cancel or a saved OK sets it back to null.
	 */
	private DecisionTreeView decisionTreeView;
	private GpsCaptureView gpsCaptureView;
	private AlertDialog saveDialog;
	private AlertDialog gpsCaptureDialog;
	BarcodeView barcodeView;
	/**
	 * Field whose row was last clicked; every dialog builder and OK listener reads it, so dialogs
	 * write to the field most recently tapped.
	 */
	private Field selectField;
	/**
	 * Set by the signature dialog's Clear button so that, once that dialog closes, the dismiss
	 * listener builds a blank signature dialog in its place.
	 */
	private boolean bReCreateSigDialog = false;

	/**
	 * Options-menu id for the history entry, matched in onOptionsItemSelected.
	 */
	private final static byte MENU_HISTORY = 1;

	FormNetworkHandler networkHandler;

	/**
	 * Shared dismiss handler: after a decision-tree dialog closes while a tree is still active it
	 * opens the next level, after Clear on a signature it opens an empty pad, and otherwise it
	 * redraws the list so the row shows the saved value.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) {
			if (decisionTreeView != null) {
				// Next and Previous only move the tree's position; the new choice list appears
				// because a fresh dialog is built here from decisionTreeView's current group.
				Dialog decisionDialog = createDecisionTreeDialog();
				decisionDialog.setOnDismissListener(dismissListener);
				decisionDialog.show();
			} else if (bReCreateSigDialog) {
				// Reset before building, so closing the blank dialog falls through to the list
				// refresh instead of opening yet another pad.
				bReCreateSigDialog = false;
				// A null bitmap gives an empty signature pad, which is what Clear asks for.
				Dialog sigDialog = createSigatureCapture(null);
				// Here this is the same listener object, so the chaining carries on for the new
				// dialog.
				sigDialog.setOnDismissListener(this);
				sigDialog.show();
			} else
				mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Tells FormManager the direction (0 previous, 1 next), then finishes with result code
	 * RESULT_FORM_SWITCH for the caller.
	 */
	void switchActivity(int dir) {
		FormManager.getInstance().onMove(dir);
		this.setResult(RESULT_FORM_SWITCH);
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.TITLE_DATA_TRACKERS);
		setContentView(R.layout.formdetail);
		TextView currentFormName = (TextView) findViewById(R.id.currentformname);
		// Form, count and index come from the FormManager singleton, so it must already hold a
		// current form when the activity starts.
		form = FormManager.getInstance().getCurrentForm();
		currentFormName.setText(form.getName());
		networkHandler = new FormNetworkHandler(this);
		layoutFactory = LayoutInflater.from(this);
		int cnt = FormManager.getInstance().getFormCnt();
		int index = FormManager.getInstance().getCurrentFormIndex();
		// The position label is shown only when there are several forms; for index 1 and cnt 3 it
		// reads "(2 of 3)", with the localized word in the middle.
		if (cnt > 1) {
			TextView currentIndex = (TextView) findViewById(R.id.currentformindex);
			StringBuffer sb = new StringBuffer().append('(').append(index + 1).append(" ").append(
					getString(R.string.LBL_OF)).append(" ").append(cnt).append(')');
			currentIndex.setText(sb.toString());
		} else
			findViewById(R.id.currentformindex).setVisibility(View.GONE);

		// One time dialog is kept for the activity's life and handed back by onCreateDialog for
		// FIELD_TIME; onItemClick only resets or refills it.
		timeDialog = new TimeDialog(this, this);

		mAdapter = new FormAdapter();
		SmartListView list = (SmartListView) findViewById(R.id.fieldlayout);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		// The Save button is hidden for forms that don't allow saving; otherwise it asks for a
		// name and stores the form under it.
		if (!form.isEnableSave())
			findViewById(R.id.formsave).setVisibility(View.GONE);
		else
			findViewById(R.id.formsave).setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							showFormNameInputDialog();
						}
					});

		View pre = findViewById(R.id.btnprevious);
		// Previous appears from the second form on, Submit only on the last, and Next on every
		// form but the last; for a single form, index 0 and cnt 1, only Submit shows.
		pre.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
		pre.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 0 moves to the previous form
				switchActivity(0);
			}
		});

		View submit = findViewById(R.id.btnsubmit);
		submit.setVisibility(index == cnt - 1 ? View.VISIBLE : View.GONE);
		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FormManager.getInstance().submit(FormActivity.this);
			}
		});

		View next = findViewById(R.id.btnnext);
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 1 moves to the next form
				switchActivity(1);
			}
		});

		next.setVisibility(index == cnt - 1 ? View.GONE : View.VISIBLE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HISTORY, 0, R.string.MEMU_HISTORY).setIcon(R.drawable.ic_history);
		return super.onCreateOptionsMenu(menu);
	}

	public int getHelpId(){
		return HelpManager.INDEX_FORM;
	}


	/**
	 * History opens the saved-forms list; other items go to the base class, whose return value is
	 * passed on.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_HISTORY:
			startActivity(new Intent(this, FormHistoryListActivity.class));
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public void onResume() {
		// Rows are rebuilt from FormManager's cached values, so values stored while another screen
		// was on top show up when this one returns.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The list position maps straight to the form's sub item at the same index, so the adapter
		// and this lookup must use the same order.
		selectField = (Field) form.getSubByIndex(position);
		// the field type doubles as the dialog id
		int fieldType = (int) selectField.getType();
		// Most types call removeDialog first so Android drops the cached dialog and onCreateDialog
		// builds one for the new field; types that skip it reuse a cached dialog refilled by
		// onPrepareDialog or, for time and image, by the steps here.
		switch (fieldType) {
		case Field.FIELD_NUMERIC: // input field
		case Field.FIELD_TEXT: // free text
		case Field.FIELD_SINGLE_CHOICE: // single choice list
		case Field.FIELD_MULTIPLE_CHOICE: // multiple choice list
		case Field.FIELD_CURRENCY: // currency
		case Field.FIELD_DURATION: // duration
		case Field.FIELD_SEARCHABLE: // searchable list
		case Field.FIELD_PHONE: // phone info
			removeDialog(fieldType);
			break;
		case Field.FIELD_TIME: // available time
			TxNode node = FormManager.getInstance().getFieldValue(selectField);
			// Needs the hour and minute messages and the AM/PM value written by onTimeSet; with
			// any of them missing the dialog starts blank.
			if (node.msgsSize() > 0 && node.getValuesCount() > 0) {
				// The last value is 0 for AM and 1 for PM, as written by onTimeSet, so isAm is
				// true for a morning time.
				boolean isAm =(node.valueAt(node.getValuesCount() -1)==0? true : false);
				timeDialog.setTime(node.msgAt(0), node.msgAt(1),isAm);
			} else
				timeDialog.reset();
			break;
		case Field.FIELD_DECISION_TREE: // decision tree
			// The tree is read from the field's own definition node, not from its saved value; the
			// saved choice is used later only to preselect an item.
			node = selectField.getNode().childAt(0);
			decisionTreeView = new DecisionTreeView(this, node);
			removeDialog(fieldType);
			break;
		case Field.FIELD_IMAGE_CAPTURE: // image capture
			// The capture view is made once and reused, so the cached dialog that holds it stays
			// valid across clicks.
			if (imageCaptureView == null)
				imageCaptureView = new ImageCaptureView(this);
			node = FormManager.getInstance().getFieldValue(selectField);
			// Shows the stored image path, which is the first message of the first child, if there
			// is one, sized to the activity's width and height.
			imageCaptureView.setImage(node.childrenSize() > 0 ? node.childAt(0)
					.msgAt(0) : null, getWidth(), getHeight());
			break;

		// These two rely on a dialog cached from an earlier show: the document list gets cleared
		// search boxes and GPS starts a new capture in onPrepareDialog.
		case Field.FIELD_DOCUMENT_LIST: // embedded single choice
		case Field.FIELD_GPS_CAPTURE: // gps number capture
			break;

		case Field.FIELD_DOCUMENT: // view document
			// viewDocument saves a value right away; the showDialog that follows has no matching
			// case in onCreateDialog and so gets the base class's dialog.
			viewDocument(selectField);
			break;
		case Field.FIELD_ADDRESS: // embedded navigation search
			removeDialog(fieldType);
			// The cached address dialog is dropped before the check, so with navigation disabled
			// nothing is shown and nothing stale remains.
			if((!UserPropertiesManager.getInstance().isEnableNavigation())) return;// check whether user allow navigation
			break;
		case Field.FIELD_MULTI_SCAN: // barcode scan
		case Field.FIELD_SINGLE_SCAN: // case id
			removeDialog(fieldType);
			// Scanning needs a supported, selected device; a device that must connect first, or a
			// field with no stored scan, goes through connect, and barcodeListener opens the
			// dialog once connected.
			if (!BarcodeManager.getInstance().isSupport())  return;
			if (!BarcodeManager.getInstance().isSelected()) {
				Util.showError(getString(R.string.MSG_BARCODE_NOT_SELECTED));
				return;
			}
			if (BarcodeManager.getInstance().getDevice().isNeedConnect()) {
				BarcodeManager.getInstance().getDevice().connect(barcodeListener);
				return;
			}
			String content = FormManager.getInstance().getFilledValue(selectField);
			if (content == null || content.length() <= 0) {
				BarcodeManager.getInstance().getDevice().connect(barcodeListener);
				return;
			}
			// With a stored value and a ready device the dialog is shown directly, and return
			// skips the shared show below.
			showDialog(fieldType);
			return;
		 case Field.FIELD_SIGNATURE_CAPTURE: // signature capture
		 	removeDialog(fieldType);
		 	break;
		 default:
		 	return;
		}

		// Dialog creation runs inside showDialog, so a failure there is printed instead of being
		// passed up.
		try {
			showDialog(fieldType);
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The barcode device is disconnected whenever the activity is destroyed, which includes
		// finishing to switch forms.
		BarcodeManager.getInstance().getDevice().disconnect();
		System.gc();
	}

	/**
	 * Adapter over the form's sub items; each row shows the field name, a required marker, a tip
	 * and the filled value when there is one.
	 */
	private class FormAdapter extends BaseAdapter {

		public int getCount() {
			return form != null ? form.getSubAmount() : 0;
		}

		/**
		 * Returns the position itself rather than the field; callers fetch the field through
		 * form.getSubByIndex.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return form != null ? form.getSubByIndex(position).getId() : -1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Field field = (Field) form.getSubByIndex(position);
			// A new row is inflated on every call and convertView is not used, so each row is
			// built from the current values.
			View content = LayoutInflater.from(FormActivity.this).inflate(
					R.layout.form, parent, false);
			TextView title = (TextView) content
					.findViewById(R.id.formfieldtitle);
			title.setText(field.getName());
			TextView asterisk = (TextView) content.findViewById(R.id.asterisk);
			// Fields that may not be left empty get an asterisk.
			if (!FormUtil.isAllowEmpty(field))
				asterisk.setText("*");
			
			// Before reading, an unfilled field has its default stored in the cache, so a default
			// shows up as a filled value.
			if (!FormManager.getInstance().isFieldFilled(field))
			     FormManager.getInstance().saveDefaultValueToCache(field);
			String value = FormManager.getInstance().getFilledValue(field); 
			TextView tip = (TextView) content.findViewById(R.id.formfieldtip);
			TextView detail = (TextView) content
					.findViewById(R.id.formfieldContent);
			// A filled value shows in bold green under the filled-field tip; with no value the
			// value line is hidden and the plain tip is shown.
			if (value != null) {
				tip.setText(FormUtil.getFilledFieldTip(field));
				detail.setText(value);
				detail.setTextColor(getResources().getColor(R.color.green));
				detail.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			} else {
				tip.setText(FormUtil.getFieldTip(field));
				detail.setVisibility(View.GONE);
			}
			// The tip view takes the field's id so updateFieldTipMessage can find it later with
			// findViewById.
			tip.setId((int) field.getId());
			return content;
		}

	}

	/**
	 * Builds the dialog for a field-type id from selectField; Activity calls this only the first
	 * time an id is shown or after removeDialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Searchable, document-list, phone and GPS return straight away and so get no shared
		// dismiss listener; the other dialogs built here get it so closing them refreshes the
		// list.
		switch (id) {
		case Field.FIELD_NUMERIC: // input field
			dlg = createInputFieldDialog(InputType.TYPE_CLASS_NUMBER);
			break;
		case Field.FIELD_TEXT: // free text
			dlg = createInputFieldDialog(InputType.TYPE_CLASS_TEXT);
			break;
		case Field.FIELD_SINGLE_CHOICE: // single choice list
			dlg = createSingleChoiceDialog();
			break;
		case Field.FIELD_MULTIPLE_CHOICE: // multiple choice list
			dlg = createMultipleChoiceDialog();
			break;
		case Field.FIELD_CURRENCY: // currency
			dlg = createCurrencyDialog();
			break;
		case Field.FIELD_DURATION: // duration
			dlg = createDurationDialog();
			break;
		case Field.FIELD_TIME: // available time
			dlg = timeDialog;
			break;
		case Field.FIELD_SEARCHABLE: // searchable list
		case Field.FIELD_DOCUMENT_LIST: // embedded single choice
			return createSearchableDialog();
		case Field.FIELD_ADDRESS: { // embedded navigation search
			// The field's address node becomes a Stop for the navigation dialog, and the
			// navigation handler's request type is set to "Form" before the dialog is returned.
			Stop stop = Util.createStopFromAddressNode(0, selectField.getNode() , true);
			dlg = new NavDialog(this, stop).create();
			NavEntryMaiTaiHandler.getInstance().setRequestType("Form");
		}
			break;
		case Field.FIELD_DECISION_TREE: // decision tree
			dlg = createDecisionTreeDialog();
			break;
		case Field.FIELD_IMAGE_CAPTURE: // image capture
			dlg = createImageCaptureDialog();
			break;
		case Field.FIELD_MULTI_SCAN: // barcode scan
		case Field.FIELD_SINGLE_SCAN: // case id
			dlg = createBarcodeDialog();
			break;
		case Field.FIELD_PHONE: // phone info
			dlg = createPhoneInfoDialog();
			return dlg;
		case Field.FIELD_SIGNATURE_CAPTURE: // signature capture
			// A stored signature is turned back into a bitmap so the pad opens with it; with no
			// filled value the pad is blank.
			Bitmap bmp = null; 
			TxNode node =FormManager.getInstance().getFilledFieldValue(selectField);
			if(node != null)
				bmp = Util.bytes2Bitmap(node.binData);
			dlg = createSigatureCapture(bmp);
			break;			
		case Field.FIELD_GPS_CAPTURE: // gps number capture
			dlg = createGpsCaptureDialog();
			return dlg;
		}
		// Ids with no dialog here fall back to the base class.
		if (dlg != null)
			dlg.setOnDismissListener(dismissListener);
		else
			dlg = super.onCreateDialog(id);

		return dlg;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show, cached or new: the listed types reload the current field's
		// stored value or clear the search boxes, and GPS starts a new capture.
		switch (id) {
		case Field.FIELD_NUMERIC: // input field
			prepareInputFieldDialog(dialog, InputType.TYPE_CLASS_NUMBER);
			break;
		case Field.FIELD_TEXT: // free text
			prepareInputFieldDialog(dialog, InputType.TYPE_CLASS_TEXT);
			break;
		case Field.FIELD_CURRENCY: // currency
			prepareCurrencyDialog(dialog);
			break;
		case Field.FIELD_DURATION: // duration
			prepareDurationDialog(dialog);
			break;
		case Field.FIELD_TIME: // available time
			timeDialog.onPrepareDialog(id, dialog);
			break;
		case Field.FIELD_SEARCHABLE: // searchable list
		case Field.FIELD_DOCUMENT_LIST: // embedded single choice
			prepareSearchableDialog(dialog);
			break;
		case Field.FIELD_GPS_CAPTURE: // gps number capture
			prepareGpsCaptureDialog(dialog);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	private Dialog createSingleChoiceDialog() {
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ListView lv = ((AlertDialog) dialog).getListView();
				// The checked position is saved as a decimal string; with nothing checked the list
				// reports -1 and that is what gets saved.
				int index = lv.getCheckedItemPosition();
				TxNode node = FormUtil.getOrignalValueNode(selectField);
				node.addMsg(String.valueOf(index));
				FormManager.getInstance().saveValuesToCache(node);
			}
		};

		// One fewer entry than getItemsCount is shown; choice i's trimmed text is item i, and i is
		// also the index saved on OK.
		String[] items = new String[selectField.getItemsCount() - 1];
		for (int i = 0; i < items.length; i++)
			items[i] = selectField.getChoiceMsg(i).trim();
		
		TxNode node = FormManager.getInstance().getFieldValue(selectField);
		int index;
		// The preselected index is the first numeric value if there is one, else the first message
		// parsed as a decimal integer, so a message-only value must be a number string.
		if(node.getValuesCount() > 0)
		 index = (int)node.valueAt(0);
		else index = Integer.parseInt(node.msgAt(0));
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.MSG_FORM_SINGLE_CHOICE_LIST).setSingleChoiceItems(
				items, index, null).setPositiveButton(R.string.BTN_OK,
				onOKListener).setNegativeButton(R.string.BTN_CANCEL, null)
				.create();
		return dialog;
	}

	private Dialog createMultipleChoiceDialog() {

		DialogInterface.OnMultiChoiceClickListener onItemClickListener = new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int whichButton,
					boolean isChecked) {

				// Indices outside the array are ignored.
				if (whichButton >= 0
						&& whichButton < checkedChoiceItems.length)
					checkedChoiceItems[whichButton] = isChecked;

			}
		};

		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				TxNode node = FormUtil.getOrignalValueNode(selectField);
				 
					// Each checked index becomes its own message, so checks on 0 and 2 save "0"
					// and "2"; with none checked a single empty message is saved.
					for (int i = 0; i < checkedChoiceItems.length; i++) {
						if (checkedChoiceItems[i]) {
							node.addMsg(String.valueOf(i));
						}
					}
					if (node.msgsSize() == 0)
						node.addMsg("");
				 
				FormManager.getInstance().saveValuesToCache(node);
				// Dropped after saving; the next open rebuilds it from the stored value.
				checkedChoiceItems = null;
				
			}
		};

		String[] items = new String[selectField.getItemsCount() - 1];
		for (int i = 0; i < items.length; i++){
			items[i] = selectField.getChoiceMsg(i).trim();
		}
		checkedChoiceItems = new boolean[items.length];
		TxNode node = FormManager.getInstance().getFieldValue(selectField);
		int valnum = node.getValuesCount();
	 
		// Stored checks come from numeric values if present, else from messages parsed as indices
		// with blank ones skipped, so a saved empty message leaves every box unchecked.
		if(valnum > 0){
			for(int i = 0; i < valnum; i++)
				checkedChoiceItems[(int)node.valueAt(i)] = true;
		}else{
			 
			valnum = node.msgsSize();
			for(int i = 0; i < valnum; i++){
				String item = node.msgAt(i).trim();
				if(item.length() > 0) checkedChoiceItems[Integer.parseInt(node.msgAt(i))] = true; 
			}
		}
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				selectField.getName()).setMultiChoiceItems(items,
				checkedChoiceItems, onItemClickListener).setPositiveButton(
				R.string.BTN_OK, onOKListener).setNegativeButton(
				R.string.BTN_CANCEL, null).create();
		return dialog;
	}

	private Dialog createCurrencyDialog() {
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText edit = ((EditText) ((Dialog) dialog)
						.findViewById(R.id.formcurrencydollar));
				String dollarString;
				dollarString = edit.getText().toString();
				edit = ((EditText) ((Dialog) dialog)
						.findViewById(R.id.formcurrencycent));
				String centString = edit.getText().toString();
				TxNode node = FormUtil.getOrignalValueNode(selectField);
				// Dollars then cents are saved as the raw text of the two boxes, in the order
				// prepareCurrencyDialog reads them back.
				node.addMsg(dollarString);
				node.addMsg(centString);
				FormManager.getInstance().saveValuesToCache(node);
			}
		};
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				FormUtil.getFieldTip(selectField)).setView(
				layoutFactory.inflate(R.layout.formcurrency, null))
				.setPositiveButton(R.string.BTN_OK, onOKListener)
				.setNegativeButton(R.string.BTN_CANCEL, null).create();
		return dialog;
	}

	private void prepareCurrencyDialog(Dialog dialog) {
		EditText dollarEdit = ((EditText) dialog
				.findViewById(R.id.formcurrencydollar));
		EditText centEdit = ((EditText) dialog
				.findViewById(R.id.formcurrencycent));

		TxNode node = FormManager.getInstance().getFieldValue(selectField);
		// Each box takes the matching message, else the matching numeric value, else empty;
		// messages win when both exist.
		dollarEdit.setText(node.msgsSize() > 0 ? node.msgAt(0) : node
				.getValuesCount() > 0 ? String.valueOf(node.valueAt(0)) : "");
		centEdit.setText(node.msgsSize() > 1 ? node.msgAt(1) : node
				.getValuesCount() > 1 ? String.valueOf(node.valueAt(1)) : "");
	}

	private Dialog createDurationDialog() {
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText edit = ((EditText) ((Dialog) dialog)
						.findViewById(R.id.formdurationhour));
				String hourString;
				hourString = edit.getText().toString();
				edit = ((EditText) ((Dialog) dialog)
						.findViewById(R.id.formdurationminute));
				String minuteString = edit.getText().toString();
				TxNode node = FormUtil.getOrignalValueNode(selectField);
				// Hours then minutes are saved as typed, in the order prepareDurationDialog reads
				// them back.
				node.addMsg(hourString);
				node.addMsg(minuteString);
				FormManager.getInstance().saveValuesToCache(node);

			}
		};
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				FormUtil.getFieldTip(selectField)).setView(
				layoutFactory.inflate(R.layout.formduration, null))
				.setPositiveButton(R.string.BTN_OK, onOKListener)
				.setNegativeButton(R.string.BTN_CANCEL, null).create();
		return dialog;
	}

	private void prepareDurationDialog(Dialog dialog) {
		EditText hourEdit = ((EditText) dialog
				.findViewById(R.id.formdurationhour));
		EditText minuteEdit = ((EditText) dialog
				.findViewById(R.id.formdurationminute));
		TxNode node = FormManager.getInstance().getFieldValue(selectField);
		// Same lookup as the currency boxes: message first, then numeric value, then empty, with
		// index 0 for hours and 1 for minutes.
		hourEdit.setText(node.msgsSize() > 0 ? node.msgAt(0) : node
				.getValuesCount() > 0 ? String.valueOf(node.valueAt(0)) : "");
		minuteEdit.setText(node.msgsSize() > 1 ? node.msgAt(1) : node
				.getValuesCount() > 1 ? String.valueOf(node.valueAt(1)) : "");
	}

	private Dialog createInputFieldDialog(int inputType) {
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText edit = ((EditText) ((Dialog) dialog)
						.findViewById(R.id.forminputfield));
				String ret = edit.getText().toString();
				TxNode node = FormUtil.getOrignalValueNode(selectField);
				// The text is saved as typed; its length is already limited by the filter set in
				// prepareInputFieldDialog.
				node.addMsg(ret);
				FormManager.getInstance().saveValuesToCache(node);
			}
		};

		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				FormUtil.getFieldTip(selectField)).setView(
				layoutFactory.inflate(R.layout.formfreetext, null))
				.setPositiveButton(R.string.BTN_OK, onOKListener)
				.setNegativeButton(R.string.BTN_CANCEL, null).create();

		return dialog;

	}

	private void prepareInputFieldDialog(Dialog dialog, int inputType) {
		EditText edit = ((EditText) dialog.findViewById(R.id.forminputfield));
		edit.setText("");

		// Number or text input is applied on each show, from the type onPrepareDialog passes in.
		if (inputType > 0)
			edit.setInputType(inputType);
		int maxChar = (int) selectField.getMaxChar();
		// When the field has a maximum, a length filter replaces any filters on the box; with 0 or
		// less the box keeps what it had.
		if (maxChar > 0)
			edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxChar) });
		TxNode node = FormManager.getInstance().getFieldValue(selectField);
		// Shows the first stored message as the starting text.
		edit.setText(node.msgAt(0));
	}

	private Dialog createImageCaptureDialog() {
		DialogInterface.OnClickListener onCaptureListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The capture result comes back in onActivityResult under REQUEST_CAPTURE_IMAGE,
				// which reopens this dialog.
				imageCaptureView.startImageCapture(REQUEST_CAPTURE_IMAGE);
			}
		};

		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only a new, unsaved image is stored: its file size and path go in as a child
				// with the message "jpg" when the path is a regular file, and the node is saved
				// either way.
				if (imageCaptureView.isImageNotSaved()) {
					TxNode node = FormUtil.getOrignalValueNode(selectField);
					String filename = imageCaptureView.getImagePath();
					File file = new File(filename);
					if (file.isFile()) {
						FormManager.addFileDataChild(node, file.length(),
								filename);
						node.addMsg("jpg");
					}
					FormManager.getInstance().saveValuesToCache(node);
				}

				imageCaptureView.release();
			}
		};

		CancelListenerIntegration onCancelListener = new CancelListenerIntegration() {

			@Override
			public void OnPressed(DialogInterface v) {
				// Cancel and Back both drop the temporary thumbnail and release the view.
				imageCaptureView.dumpTempThumbnail();
				imageCaptureView.release();
			}
		};

		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				FormUtil.getFieldTip(selectField)).setView(imageCaptureView)
				.setNeutralButton(R.string.BTN_CAPTURE, onCaptureListener)
				.setPositiveButton(R.string.BTN_OK, onOKListener)
				.setNegativeButton(R.string.BTN_CANCEL, onCancelListener)
				.setOnCancelListener(onCancelListener).create();
		return dialog;
	}

	/**
	 * Asks for a name for the whole form; a blank name shows an error, a name already in history
	 * asks to replace it, and any other name saves directly.
	 */
	private void showFormNameInputDialog() {

		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Dialog d = (Dialog) dialog;
				View v = d.findViewById(R.id.forminputfield);
				EditText edit = ((EditText) v.findViewById(R.id.forminputfield));
				final String name = edit.getText().toString();
				if (name.trim().length() == 0)
					showInfo(null, getString(R.string.ERROR_NO_FORMNAME),
							getString(R.string.BTN_OK));
				else {
					final int idx = FormHistoryManager.getInstance()
							.getIndexFromName(name);
					if (idx != -1) {

						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Replacing deletes the old history entry by its index before
								// saving under the same name.
								FormHistoryManager.getInstance().delete(idx);
								FormManager.getInstance().save(name);
							}
						};

						FixedSizeAlertDialog.makeBuilder(R.string.ERROR_REPLACE,
								FormActivity.this).setPositiveButton(
								R.string.BTN_OK, okListener).setNegativeButton(
								R.string.BTN_CANCEL, null).show();
					} else
						FormManager.getInstance().save(name);
				}
			}
		};

		// Any earlier name dialog is closed so only one is on screen.
		if (saveDialog != null)
			saveDialog.dismiss();

		View textInputView = layoutFactory.inflate(R.layout.formfreetext, null);
		EditText inputview = (EditText) textInputView
				.findViewById(R.id.forminputfield);
		// Names are one line of at most 35 characters.
		inputview.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				35) });
		inputview.setSingleLine();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Enter Form Name");
		builder.setView(textInputView);
		builder.setPositiveButton(R.string.BTN_OK, onOKListener);
		builder.setNegativeButton(R.string.BTN_CANCEL, null);
		saveDialog = builder.create();
		saveDialog.show();
	}

	private Dialog createSearchableDialog() {
		// Search button: reads both boxes, shows a cancellable progress dialog and starts the
		// search in SearchableManager through this activity's network handler.
		DialogInterface.OnClickListener onSearchListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Dialog d = (Dialog) dialog;
				View vp = d.findViewById(R.id.formsearchprefix);
				View vm = d.findViewById(R.id.formsearchexactmatch);
				String prefix = ((EditText)vp).getText().toString().trim();
				String exactMatch = ((EditText)vm).getText().toString().trim();
				showProgress(getString(R.string.MSG_SEARCHING), getString(R.string.MSG_CONNECTING),
				 new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SearchableManager.getInstance().cancel();
					}
				});
				 // The value at index 4 of the field's definition node is passed along with the
				 // two trimmed search strings.
				 SearchableManager.getInstance().start(networkHandler, prefix,exactMatch,
				 selectField.getNode().valueAt(4),
				 new SearchableManager.Listener() {
					 public void notifyResult(final TxNode result) {
						// The progress dialog is closed first; an error is shown as info, and a
						// good result is posted to the UI thread with runOnUiThread to show the
						// choice list.
						dismissDialog();
						String error = SearchableManager.getInstance().checkError(result);
						if (error != null) {
							showInfo(getString(R.string.TITLE_ERROR),
							 error, getString(R.string.BTN_OK));
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									showSearchableResultDialog(result);
								}
							});
						}
					 }
				 });

			}
		};

		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				FormUtil.getFieldTip(selectField)).setView(
				layoutFactory.inflate(R.layout.formsearchable, null))
				.setPositiveButton(R.string.BTN_SEARCH_FOR, onSearchListener)
				.setNegativeButton(R.string.BTN_CANCEL, null).create();
		return dialog;
	}

	private void prepareSearchableDialog(Dialog dialog){
		// Both search boxes are cleared on each show, since the cached dialog is reused for later
		// searches.
		View vp = dialog.findViewById(R.id.formsearchprefix);
		View vm = dialog.findViewById(R.id.formsearchexactmatch);
		((EditText)vp).setText("");
		((EditText)vm).setText("");
	}
	protected void showSearchableResultDialog(TxNode result) {
		// The search result is turned into display strings, and the first is preselected in the
		// list below.
		final String[] items = SearchableManager.getInstance()
				.getResult(result);
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ListView lv = ((AlertDialog) dialog).getListView();
				int index = lv.getCheckedItemPosition();
					TxNode node = FormUtil.getOrignalValueNode(selectField);
					// The chosen string itself is saved, not its position.
					node.addMsg(items[index]);
					FormManager.getInstance().saveValuesToCache(node);
			}
		};
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				selectField.getName()).setSingleChoiceItems(items, 0, null).
				setPositiveButton(R.string.BTN_OK, onOKListener).setNegativeButton(
				R.string.BTN_CANCEL, null)
				.show();

		// Shown directly rather than through showDialog, so the dismiss listener is attached here.
		dialog.setOnDismissListener(dismissListener);
	}
	
	
	private Dialog createSigatureCapture(Bitmap bmp) {

		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The pad is found by id 20, set below; only a changed pad is saved, drawn strokes
				// as binary data with the "bmp" message and a cleared pad as a node with nothing
				// added.
				SignatureView view = (SignatureView)((AlertDialog)dialog).findViewById(20);
				if(view.isChanged() ){
					if(!view.isEmpty()){
						TxNode node = FormUtil.getOrignalValueNode(selectField);
					    node.setBinData(view.getBmp());
					    node.addMsg("bmp");
					    FormManager.getInstance().saveValuesToCache(node);
				    }else
				    {
				    	TxNode node = FormUtil.getOrignalValueNode(selectField);
				    	FormManager.getInstance().saveValuesToCache(node);
				    }
				}
				((SignatureView)((Dialog)dialog).findViewById(20)).release();
				bReCreateSigDialog = false;
			}
		};
		
		DialogInterface.OnClickListener onCleanListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only raises the flag; the dialog closes after the button, and the dismiss
				// listener then opens a blank pad.
				bReCreateSigDialog = true;
			}
		};

		CancelListenerIntegration onCancelListener = new CancelListenerIntegration() {

			// Cancel and Back release the pad and drop any pending Clear, so no new pad opens.
			@Override
			public void OnPressed(DialogInterface v) {
				((SignatureView)((Dialog)v).findViewById(20)).release();
				bReCreateSigDialog = false;
			}
		};
		SignatureView view = new SignatureView(this, bmp);
		// id used to look the signature view up from the dialog
		view.setId(20);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(FormUtil.getFieldTip(selectField))
				.setView(view)
				.setPositiveButton(R.string.BTN_OK, onOKListener)
				.setNeutralButton(R.string.BTN_CLEAR, onCleanListener)
				.setNegativeButton(R.string.BTN_CANCEL, onCancelListener)
				.setOnCancelListener(onCancelListener).create();
		return dialog;
	}
	

	private Dialog createGpsCaptureDialog() {

		CancelListenerIntegration onCancelListener = new CancelListenerIntegration() {
			public void OnPressed(DialogInterface v) {
				GpsCaptureManager.getInstance().cancel();
			}
		};

		// A new view and dialog are made each time this runs, and the dialog is kept in
		// gpsCaptureDialog so showGpsCapureResult can close it.
		gpsCaptureView = new GpsCaptureView(this,gpsCaptureUIListener);

		gpsCaptureDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.MSG_GPS_CAPTURE)
				.setView(gpsCaptureView)
				.setNegativeButton(R.string.BTN_CANCEL, onCancelListener)
				.setOnCancelListener(onCancelListener).create();

		return gpsCaptureDialog;
	}
	
	
    /**
     * On timeout from the capture view, the result is shown on the UI thread.
     */
    GpsCaptureView.Listener gpsCaptureUIListener = new GpsCaptureView.Listener(){

		@Override
			public void notifyTimeout() {
				runOnUiThread(new Runnable(){

					public void run() {
						showGpsCapureResult();
						
					}});
			}
    	
    };
	
	


	private void prepareGpsCaptureDialog(Dialog dialog) {
		// Runs each time the GPS dialog is shown, starting a capture that feeds gpsCaptureView.
		GpsCaptureManager.getInstance().start(gpsCaptureView,networkHandler);
	}
	
	private void showGpsCapureResult() {
		// The capture dialog is closed before either result dialog opens.
		String result = GpsCaptureManager.getInstance().getResult();
		gpsCaptureDialog.dismiss();
	
		// A null or blank result shows an error whose OK saves an empty message; otherwise the
		// result appears in a new view, and OK saves the result as read again from the manager.
		if(result == null || result.trim().length() <= 0 ){
				 DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						TxNode node = FormUtil.getOrignalValueNode(selectField);
						node.addMsg("");
						FormManager.getInstance().saveValuesToCache(node);
						dialog.dismiss();
					}
				};
				Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.MSG_GPS_CAPTURE).setMessage(R.string.MSG_GPS_CAPTURE_ERROR).setPositiveButton(R.string.BTN_OK, onOKListener).create();
				dialog.setOnDismissListener(dismissListener);
				dialog.show();
			
		}else{
		
			GpsCaptureView view = new GpsCaptureView(this,gpsCaptureUIListener);
			view.setResult(result);
			
			DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					TxNode node = FormUtil.getOrignalValueNode(selectField);
					node.addMsg(GpsCaptureManager.getInstance().getResult());
					FormManager.getInstance().saveValuesToCache(node);
					dialog.dismiss();
				}
			};
			
			CancelListenerIntegration onCancelListener = new CancelListenerIntegration() {
				public void OnPressed(DialogInterface v) {
					v.dismiss();
				}
			};
	
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.MSG_GPS_CAPTURE)
					.setView(view)
					.setPositiveButton(R.string.BTN_OK, onOKListener)
					.setNegativeButton(R.string.BTN_CANCEL, onCancelListener)
					.setOnCancelListener(onCancelListener).create();
			dialog.setOnDismissListener(dismissListener);
			dialog.show();
		}
	}
	
	private Dialog createPhoneInfoDialog() {
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Message 1 of the field's definition node holds the number; OK dials it, and the
				// title shows it formatted.
				Util.makePhoneCall(selectField.getNode().msgAt(1).toString());
			}
		};

		StringBuffer titel = new StringBuffer()
		.append(getString(R.string.MSG_FORM_PHONE_CALL)).append(" ")
		.append(Util.formatPhoneNumber(selectField.getNode().msgAt(1).toString())).
		append(" ?");
				
		return FixedSizeAlertDialog.makeBuilder(titel.toString(), this).setPositiveButton(
				R.string.BTN_OK, onOKListener).setNegativeButton(
				R.string.BTN_CANCEL, null).create();
	}

	/**
	 * Saves a document field straight away: an empty message when there is no document, otherwise
	 * the trimmed message 1 of the definition node, which is also opened in a browser unless the
	 * format is reported wrong.
	 */
	private void viewDocument(Field field) {
		TxNode node = FormUtil.getOrignalValueNode(selectField);
		String msg = FormUtil.getDocumentName(field);
		if (msg.equals(getString(R.string.MSG_ALERT_NO_DOCUMENT)))
			node.addMsg("");

		else {
			String url = field.getNode().msgAt(1).trim();
			if (!msg.equals(getString(R.string.MSG_ALERT_DOCUMENT_WRONG_FORMAT)))
				browseDocument(url);
			node.addMsg(url);

		}
		FormManager.getInstance().saveValuesToCache(node);
	}

	private void browseDocument(String uri) {
		int index = uri.indexOf("http");
		if (index > 0)
			Util.invokeBrowser(uri.substring(index, uri.length() - 1), this);
	}
	private void updateFieldTipMessage(Field field,String tip){
		// Finds the row's tip view by field id, as set in getView, and changes its text; if no
		// such view is found nothing happens.
		View v = findViewById((int) field.getId());
		if(v != null && v instanceof TextView){
			TextView tv = (TextView)v;
			tv.setText(tip);
		}
	}
	private Dialog createDecisionTreeDialog() {

		// Picking an item makes the neutral button OK for a leaf and Next otherwise; on the final
		// branch the button is already OK and is left alone.
		DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (decisionTreeView.isFinalBranch())
					return;

				AlertDialog d = (AlertDialog) dialog;
				if (decisionTreeView.isLeafNode(which)) {
					d.setButton(DialogInterface.BUTTON_NEUTRAL,
							getString(R.string.BTN_OK), onTreeOKListener);
					d.getButton(DialogInterface.BUTTON_NEUTRAL).setText(R.string.BTN_OK);
				} else {
					d.setButton(DialogInterface.BUTTON_NEUTRAL,
							getString(R.string.BTN_NEXT), onTreeNextListener);
					d.getButton(DialogInterface.BUTTON_NEUTRAL).setText(R.string.BTN_NEXT);
				}
				d.show();
			}
		};

		DialogInterface.OnClickListener onPreListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				 decisionTreeView.handleDecisionTreeBack();
			}

		};

		// Cancel ends the walk by clearing decisionTreeView, so the dismiss listener refreshes the
		// list instead of reopening the tree.
		CancelListenerIntegration onCancelListener = new CancelListenerIntegration() {

			public void OnPressed(DialogInterface dialog) {
				decisionTreeView = null;
				dialog.dismiss();

			}

		};

		String[] items = decisionTreeView.getChoiceGroup();
		// A group with one choice preselects it; otherwise nothing is checked unless a saved
		// choice exists, whose index comes from decisionTreeView.getSelectedIndex.
		int idx = (items.length == 1) ? 0 : -1;

		TxNode node = FormManager.getInstance().getFieldValue(selectField);
		if (node.msgsSize() > 0) {
			String oldChoice = node.msgAt(0);
			idx = decisionTreeView.getSelectedIndex(oldChoice);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				selectField.getName()).setSingleChoiceItems(items, idx,
				onItemClickListener);

		// Previous appears only when there is an earlier level; the neutral button is OK on the
		// final branch and Next elsewhere.
		if (decisionTreeView.hasPreviousNode())
			builder.setPositiveButton(R.string.BTN_PREVIOUS, onPreListener);

		if (decisionTreeView.isFinalBranch())
			builder.setNeutralButton(R.string.BTN_OK, onTreeOKListener);
		else
			builder.setNeutralButton(R.string.BTN_NEXT, onTreeNextListener);

		Dialog dialog = builder.setNegativeButton(R.string.BTN_CANCEL,
				onCancelListener).setOnCancelListener(onCancelListener)
				.create();
		return dialog;
	}

	/**
	 * Saves the checked item's text, updates the row tip and ends the walk; with nothing checked
	 * the tree stays active, so the dismiss listener reopens the same level.
	 */
	private DialogInterface.OnClickListener onTreeOKListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			ListView lv = ((AlertDialog) dialog).getListView();
			int index = lv.getCheckedItemPosition();
			if(index != -1){
			    String value = decisionTreeView.getItem(index);
			    TxNode node = FormUtil.getOrignalValueNode(selectField);
			    node.addMsg(value);
			    FormManager.getInstance().saveValuesToCache(node);
			    updateFieldTipMessage(selectField,value);
				    decisionTreeView = null;
			}
			dialog.dismiss();
			
		}
	};

	private DialogInterface.OnClickListener onTreeNextListener = new DialogInterface.OnClickListener() {
		// Moves the tree to the checked child; the dismiss listener then shows that level.
		public void onClick(DialogInterface dialog, int whichButton) {
			ListView lv = ((AlertDialog) dialog).getListView();
			int index = lv.getCheckedItemPosition();
			decisionTreeView.handleDecisionTreeNext(index);
		}
	};

	/**
	 * Turns the 24-hour time into 12-hour form: a numeric 1 for PM or 0 for AM, then hour and
	 * minute as messages, so 13:05 saves 1, "1", "5" and 00:30 saves 0, "12", "30".
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		timeDialog.setTime(hourOfDay, minute);
		TxNode node = FormUtil.getOrignalValueNode(selectField);
		node.addValue(hourOfDay >= 12 ? 1 : 0);
		hourOfDay %= 12;
		if(hourOfDay == 0) hourOfDay = 12;
		node.addMsg(""+ hourOfDay);
		node.addMsg(""+minute);
		FormManager.getInstance().saveValuesToCache(node);
	}

	private void showExitConfirmDialog() {
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Yes drops all form state in FormManager and closes; No or Back leaves everything
				// as it was.
				FormManager.getInstance().reset();
				finish();
			}
		};

		CancelListenerIntegration cancelListener = new CancelListenerIntegration() {
			public void OnPressed(DialogInterface dialog) {
			}
		};

		FixedSizeAlertDialog.makeBuilder(R.string.MSG_FORM_EXIT_CONFIRMATION,
				this).setPositiveButton(R.string.BTN_YES, onOKListener)
				.setNegativeButton(R.string.BTN_NO, cancelListener)
				.setOnCancelListener(cancelListener).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case REQUEST_BARCODE:
			// The scanner result is handed to the device, which reports reads through
			// barcodeListener.
			BarcodeManager.getInstance().getDevice().notifyBarcodeIn(data);
			break;
		case REQUEST_CAPTURE_IMAGE:
			// After a capture the image dialog is shown again from cache with the new image; a
			// cancelled capture releases the view.
			if (resultCode != RESULT_CANCELED) {
				imageCaptureView.notifyDoneImagecapture();
				// reopen the image capture dialog
				showDialog(Field.FIELD_IMAGE_CAPTURE);
			} else
				imageCaptureView.release();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A single Back press asks before leaving instead of closing; repeated key events from a
		// held key go to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			showExitConfirmDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request codes that onActivityResult uses to tell scanner results from camera results.
	 */
	private static final byte REQUEST_BARCODE = 1;
	public static final byte REQUEST_CAPTURE_IMAGE = 2;

	BarcodeListener barcodeListener = new BarcodeListener();

	/**
	 * Links the scanner's events to this screen: reads update the open barcode view, connecting
	 * shows a cancellable progress, and the connect result opens the barcode dialog or offers
	 * Continue, Retry and Cancel.
	 */
	class BarcodeListener implements AbstractScanner.IConnectListener {
		public void OnBarcodeRead(String msg) {
			if (barcodeView != null)
				barcodeView.updateBarcode(msg);
		}

		public void OnConnecting() {
			showProgress(null, getString(R.string.MSG_BARCODE_CONNECTING),
					 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							BarcodeManager.getInstance().getDevice().cancelConnecting();
							dismissDialog();
						}
					});

		}

		public void OnConnected(boolean status) {
			dismissDialog();
			if (status) {
				showBarcodeDialog(null);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
				builder.setTitle(R.string.MSG_ERROR);
				builder.setMessage(R.string.MSG_BARCODE_CONNECT_FAILED);
				builder.setPositiveButton(R.string.BTN_CONTINUE, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						showBarcodeDialog(null);
					}}

				   );
				builder.setNeutralButton(R.string.BTN_RETRY, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						BarcodeManager.getInstance().getDevice().connect(barcodeListener);
					}}

				   );
				builder.setNegativeButton(R.string.BTN_CANCEL, null);
				builder.setCancelable(true);
				builder.show();
			}

		}

		public android.app.Activity getActivity() {
			return FormActivity.this;
		}

		public int getRequestCode() {
			return REQUEST_BARCODE;
		}
	}

	Dialog createBarcodeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.MSG_BARCODE_SCAN)).append(" ");
		sb.append(BarcodeManager.getInstance().getDevice().getStatus());
		builder.setTitle(sb);
		// The view starts with the field's stored barcode and is kept in barcodeView so reads and
		// OK can reach it.
		barcodeView = new BarcodeView(this, (int) selectField.getType(),	FormManager.getInstance().getFilledValue(selectField));
		builder.setView(barcodeView);
		builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				TxNode node = FormUtil.getOrignalValueNode(selectField);
				node.addMsg(barcodeView.getBarcode());
				FormManager.getInstance().saveValuesToCache(node);
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				barcodeView = null;
			}
		});



		// Devices that don't read continuously get a Capture button that connects again to take
		// one reading.
		if (!BarcodeManager.getInstance().getDevice().isReadContinuously()) {
			builder.setNeutralButton(R.string.BTN_CAPTURE, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						BarcodeManager.getInstance().getDevice().connect(barcodeListener);
				}
			});
		}
		CancelListenerIntegration canceListener = new CancelListenerIntegration() {

	@Override
			public void OnPressed(DialogInterface v) {
				// Cancel removes the dialog so the next open builds it fresh.
				removeDialog((int) selectField.getType());
				barcodeView = null;
			}
		};
		builder.setNegativeButton(R.string.BTN_CANCEL, canceListener);
		builder.setOnCancelListener(canceListener);
		return builder.create();
	}

	/**
	 * Runs on the UI thread: showDialog creates or reuses the barcode dialog, which sets
	 * barcodeView, then the given result, null from the connect path, is passed to it.
	 */
	void showBarcodeDialog(final String result) {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog((int) selectField.getType());
				barcodeView.updateBarcode(result);

			}
		});
	}

	/**
	 * Closes any progress dialog and shows the network message.
	 */
	public void showNetworkError(String msg) {
		dismissDialog();
		Util.showAlert(msg);
	}

}
