package com.fenvovel.tnt.form;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.barcode.BarcodeManager;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.Util;

import java.util.Calendar;

/**
 * Tools being used by forms and fields
 */
class FormUtil {
	/**
	 * check is single barcode scan (17) or multiple barcode scan (12) field
	 * @param field
	 */
	static boolean isBarcodeField(Field field) {
		// Only types 17 and 12 count as barcode fields; a null field is never one.
		return field != null ? (field.getType() == Field.FIELD_SINGLE_SCAN || field
				.getType() == Field.FIELD_MULTI_SCAN)
				: false;
	}

	/**
	 * get readable document name from the document field definition
	 * @param documentField
	 */
	static String getDocumentName(Field documentField) {
		String title = "";
		// Message 1 of the definition holds the document path; with no message 1 there is no
		// document.
		if (documentField.getNode().msgsSize() <= 1)
			title = Util.getString(R.string.MSG_ALERT_NO_DOCUMENT);
		else {
			title = documentField.getNode().msgAt(1).trim();
			int index = title.lastIndexOf("/");
			if (title.length() > 0) {
				// Keeps the text after the last slash and drops its final character, e.g.
				// "a/b/name1" gives "name"; a path without a slash gives the wrong-format message.
				if (index != -1)
					title = title.substring(index + 1, title.length() - 1)
							.trim();
				else
					title = Util.getString(R.string.MSG_ALERT_DOCUMENT_WRONG_FORMAT);
			}
			else {
				title = Util.getString(R.string.MSG_ALERT_NO_DOCUMENT);
			}
		}

		return title;
	}

	/**
	 * get tip for the field without value
	 * @param field
	 */
	static String getFieldTip(Field field) {
		int id = -1;
		// Types not listed here get an empty tip.
		switch ((int) field.getType()) {
		case Field.FIELD_NUMERIC:
			id = R.string.MSG_TIP_NUMBER_DEFAULT;
			break;
		case Field.FIELD_TEXT:
			id = R.string.MSG_TIP_FREE_TEXT_DEFAULT;
			break;
		case Field.FIELD_SINGLE_CHOICE:
			id = R.string.MSG_TIP_SINGLE_CHOICE_DEFAULT;
			break;
		case Field.FIELD_MULTIPLE_CHOICE:
			id = R.string.MSG_TIP_MULTIPLE_CHOICES_DEFAULT;
			break;
		case Field.FIELD_TIME:
			id = R.string.MSG_TIP_TIME_DEFAULT;
			break;
		case Field.FIELD_DURATION:
			id = R.string.MSG_TIP_DURATION_DEFAULT;
			break;
		case Field.FIELD_CURRENCY:
			id = R.string.MSG_TIP_CURRENCY_DEFAULT;
			break;
		case Field.FIELD_SEARCHABLE:
			return new StringBuffer().append(
					Util.getString(R.string.MSG_TIP_SEARCHABLE_DEFAULT_SEARCH_FOR))
					.append(" ")
					.append(SearchableManager.getInstance().getTip(field))
					.append(" ")
					.append(
							Util
									.getString(R.string.MSG_TIP_SEARCHABLE_DEFAULT_BY_KEYWORD))
					.toString();
		case Field.FIELD_ADDRESS:
			return Util.composeAddressString(
					Util.ADDRESS_FROM_FORM,
					field.getNode());
		case Field.FIELD_MULTI_SCAN:
			id = R.string.MSG_TIP_MULTIPLE_SCAN;
			break;
		case Field.FIELD_PHONE:
			// Requires the definition to have a message 1.
			return Util.formatPhoneNumber(field.getNode().msgAt(1).trim());
		case Field.FIELD_IMAGE_CAPTURE:
			id = R.string.MSG_TIP_IMAGE_CAPTURE_DEFAULT;
			break;
		case Field.FIELD_DECISION_TREE:
			id = R.string.MSG_TIP_DECISION_TREE_DEFAULT;
			break;
		case Field.FIELD_SINGLE_SCAN:
			id = R.string.MSG_TIP_SINGLE_SCAN;
			break;
		case Field.FIELD_DOCUMENT:
			return new StringBuffer().append(
					Util.getString(R.string.MSG_TIP_DOCUMENT)).append("\n")
					.append(getDocumentName(field)).toString();
		case Field.FIELD_DOCUMENT_LIST:
			id = R.string.MSG_TIP_DOCUMENT_LIST;
			break;
		case Field.FIELD_SIGNATURE_CAPTURE:
			id = R.string.MSG_TIP_SIGNATURE_CAPTURE_DEFAULT;
			break;
		case Field.FIELD_GPS_CAPTURE:
			id = R.string.MSG_TIP_GPS_CAPTURE_DEFAULT;
			break;
		default:
			break;
		}

		// -1 means no tip was chosen; resource ids are positive.
		if (id > 0)
			return Util.getString(id);
		else
			return "";
	}

	/**
	 * get tip for the field with value
	 * @param field
	 */
	static String getFilledFieldTip(Field field) {
		int id = -1;
		switch ((int) field.getType()) {
		case Field.FIELD_NUMERIC:
			id = R.string.MSG_TIP_NUMBER_FILLED;
			break;
		case Field.FIELD_TEXT:
			id = R.string.MSG_TIP_FREE_TEXT_FILLED;
			break;
		case Field.FIELD_SINGLE_CHOICE:
			id = R.string.MSG_TIP_SINGLE_CHOICE_FILLED;
			break;
		case Field.FIELD_MULTIPLE_CHOICE:
			id = R.string.MSG_TIP_MULTIPLE_CHOICES_FILLED;
			break;
		case Field.FIELD_TIME:
			id = R.string.MSG_TIP_TIME_FILLED;
			break;
		case Field.FIELD_DURATION:
			id = R.string.MSG_TIP_DURATION_FILLED;
			break;
		case Field.FIELD_CURRENCY:
			id = R.string.MSG_TIP_CURRENCY_FILLED;
			break;
		case Field.FIELD_SEARCHABLE:
			return new StringBuffer().append(
					Util.getString(R.string.MSG_TIP_SEARCHABLE_FILLED_SEARCH_FOR))
					.append(" ")
					.append(SearchableManager.getInstance().getTip(field))
					.append(" ")
					.append(
							Util
									.getString(R.string.MSG_TIP_SEARCHABLE_DEFAULT_BY_KEYWORD))
					.toString();
		case Field.FIELD_ADDRESS:
			return Util.composeAddressString(
					Util.ADDRESS_FROM_FORM,
					field.getNode());
		case Field.FIELD_MULTI_SCAN:
			id = R.string.MSG_TIP_MULTIPLE_SCAN;
			break;
		case Field.FIELD_PHONE:
			return Util.formatPhoneNumber(field.getNode().msgAt(1).trim());
		case Field.FIELD_IMAGE_CAPTURE:
			id = R.string.MSG_TIP_IMAGE_CAPTURE_FILLED;
			break;
		case Field.FIELD_DECISION_TREE:
			id = R.string.MSG_TIP_DECISION_TREE_FILLED;
			break;
		case Field.FIELD_SINGLE_SCAN:
			id = R.string.MSG_TIP_SINGLE_SCAN;
			break;
		case Field.FIELD_DOCUMENT:
			// Unlike the empty tip, the filled document tip leaves out the document name.
			id = R.string.MSG_TIP_DOCUMENT;
			break;
		case Field.FIELD_DOCUMENT_LIST:
			id = R.string.MSG_TIP_DOCUMENT_LIST;
			break;
		case Field.FIELD_SIGNATURE_CAPTURE:
			id = R.string.MSG_TIP_SIGNATURE_CAPTURE_FILLED;
			break;
		case Field.FIELD_GPS_CAPTURE:
			id = R.string.MSG_TIP_GPS_CAPTURE_FILLED;
			break;
		default:
			break;
		}

		if (id > 0)
			return Util.getString(id);
		else
			return "";
	}

	/**
	 * check is all message is empty
	 * @param fieldValue
	 * @return  true if all message is empty.
	 */
	static boolean isAllMsgEmpty(TxNode fieldValue) {
		int count = fieldValue.msgsSize();
		for (int i = 0; i < count; i++) {
			// Compares with "" exactly, so a whitespace-only message counts as non-empty here,
			// while isFieldFilled trims it. A node with no messages counts as empty.
			if (!fieldValue.msgAt(i).equals(""))
				return false;
		}

		return true;
	}

	/**
	 * return readable text value for the multi-choice field
	 * @param field
	 * @param fieldValue
	 * @return  string value for the field
	 */
	static String getMultiChoicesResultString(Field field, TxNode fieldValue) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < fieldValue.msgsSize(); i++) {
			if (i > 0)
				buf.append(", ");

			// Each message must be a decimal choice index, otherwise Integer.valueOf throws;
			// messages "0" and "2" give the choice texts 0 and 2 joined by ", ".
			buf.append(field
					.getChoiceMsg(Integer.valueOf(fieldValue.msgAt(i)).intValue()));
		}

		return buf.toString();
	}

	/**
	 * get field value node which holds the id and the type of the field
	 * @param field
	 * @return  field value node
	 */
	static TxNode getOrignalValueNode(Field field) {
		TxNode fieldValue = new TxNode();
		// A value node stores the id at value 0 and the type at value 1, the reverse of a
		// definition node, where value 0 is the type and value 1 the id.
		fieldValue.addValue(field.getId());
		fieldValue.addValue(field.getType());
		return fieldValue;
	}

	/**
	 * get the filled value for the field
	 * @param field
	 * @param fieldsValue
	 * @return  filled value for the field if field is filled, otherwise null
	 */
	static String getFilledValue(Field field, TxNode fieldsValue) {
		String value = null;
		TxNode fieldValue = getFilledFieldValue(field, fieldsValue);

		if (fieldValue != null) {
			int type = (int) field.getType();
			switch (type) {
			case Field.FIELD_NUMERIC:
			case Field.FIELD_TEXT:
			case Field.FIELD_SEARCHABLE:
			case Field.FIELD_MULTI_SCAN:
			case Field.FIELD_DECISION_TREE:
			case Field.FIELD_SINGLE_SCAN:
				value = fieldValue.msgAt(0);
				break;
			case Field.FIELD_SINGLE_CHOICE:
				value = field.getChoiceMsg(Integer.valueOf(fieldValue.msgAt(0)));
				break;
			case Field.FIELD_MULTIPLE_CHOICE:
				value = getMultiChoicesResultString(field, fieldValue);
				break;
			case Field.FIELD_TIME: {
				StringBuffer buffer = new StringBuffer();
				if (fieldValue.msgsSize() > 0) {
					// The AM/PM flag is the last value because id and type come first; 0 means AM,
					// matching Calendar.AM_PM as stored by createDefaultValue.
					boolean isAm = fieldValue.valueAt(fieldValue.getValuesCount() - 1) == 0;

					buffer.append(fieldValue.msgAt(0));
					buffer.append(":");
					// Pads one-digit minutes, e.g. "9" and "5" give "9:05 PM". Message 1 must
					// exist once message 0 does.
					if (fieldValue.msgAt(1).trim().length() == 1) {
						buffer.append("0");
					}
					buffer.append(fieldValue.msgAt(1));
					buffer.append(" ");
					buffer
							.append(isAm ? "AM"
									: "PM");
				}
				value = buffer.toString();
				break;
			}
			case Field.FIELD_DURATION:
				// No padding here: "1" and "5" give "1:5".
				value = new StringBuffer().append(fieldValue.msgAt(0)).append(":")
						.append(fieldValue.msgAt(1)).toString();
				break;
			case Field.FIELD_CURRENCY:
				value = new StringBuffer().append(Util.getString(R.string.LBL_DOLLARS))
						.append(fieldValue.msgAt(0)).append(
								Util.getString(R.string.LBL_CENTS)).append(
								fieldValue.msgAt(1)).toString();
				break;
			case Field.FIELD_ADDRESS:
			case Field.FIELD_PHONE:
			case Field.FIELD_DOCUMENT:
			case Field.FIELD_DOCUMENT_LIST:
				// These types have no text value even when filled; callers get null.
				value = null;
				break;
			case Field.FIELD_IMAGE_CAPTURE:
				value = Util.getString(R.string.MSG_IMAGE_CAPTURED);
				break;
			case Field.FIELD_SIGNATURE_CAPTURE:
				value = Util.getString(R.string.MSG_SIGNATURE_CAPTURED);
				break;
			case Field.FIELD_GPS_CAPTURE:
				value = new StringBuffer().append(
						Util.getString(R.string.MSG_APPROXIMATE_LOCATION))
						.append("\n").append(fieldValue.msgAt(0)).toString();
				break;
			default:
				value = null;
				break;
			}
		}
		return value;
	}

	/**
	 * return the filled value for the field
	 * @param field
	 * @param fieldsValue
	 * @return  return field value if the field is filled, otherwise return null
	 */
	static TxNode getFilledFieldValue(Field field, TxNode fieldsValue) {
		int pos = Util.findChildIndex(fieldsValue, field.getId(), 0);
		// -1 means the field has no value node; a node whose messages are all "" is treated as
		// unfilled and yields null.
		if (pos != -1 && !isAllMsgEmpty(fieldsValue.childAt(pos)))
			return fieldsValue.childAt(pos);
		else
			return null;
	}

	/**
	 * check is the field filled
	 * @param field
	 * @param fieldValue
	 * @return  true if the field filled.
	 */
	static boolean isFieldFilled(Field field, TxNode fieldValue) {
		if (fieldValue == null)
			return false;

		int type = (int) field.getType();
		switch (type) {
		case Field.FIELD_SINGLE_SCAN:
		case Field.FIELD_MULTI_SCAN:
			// barcode fields count as filled when scanning is not supported
			if (!BarcodeManager.getInstance().isSupport())
				return true;
			break;
		default:
			break;
		}

		// Zero messages means unfilled; any blank or whitespace-only message also makes it
		// unfilled.
		boolean ret = fieldValue.msgsSize() > 0;

		for (int i = 0; i < fieldValue.msgsSize(); i++) {
			if (fieldValue.msgAt(i).trim().length() == 0)
				return false;
		}

		return ret;
	}

	/**
	 * get the field which is first unfilled
	 * @param form
	 * @param formValue
	 * @return the node which is first unfilled field value node 
	 */
	static Field getUnFilledFrom(Form form, TxNode formValue) {
		int count = form.getSubAmount();
		int pos;
		Field subField;
		for (int i = 0; i < count; i++) {
			subField = (Field) form.getSubByIndex(i);
			pos = Util.findChildIndex(formValue, subField.getId(), 0);

			// Side effect: each optional field without a value node gets a placeholder node
			// appended to formValue, so later lookups find it. Only fields before the first
			// unfilled mandatory field get one, because that field is returned at once.
			if (isAllowEmpty(subField)) {
				if (pos == -1) {
					TxNode fieldValue = getOrignalValueNode(subField);

					int type = (int) subField.getType();
					switch (type) {
					case Field.FIELD_LABEL:
						// Types 6, 7 and 9 get two empty messages, matching their two-part values;
						// types not listed get only the id and type.
						fieldValue.addMsg(subField.getName());
						break;
					case Field.FIELD_NUMERIC:
					case Field.FIELD_TEXT:
					case Field.FIELD_MULTI_SCAN:
					case Field.FIELD_DECISION_TREE:
					case Field.FIELD_SEARCHABLE:
					case Field.FIELD_SINGLE_SCAN:
					case Field.FIELD_DOCUMENT_LIST:
					case Field.FIELD_GPS_CAPTURE:
						fieldValue.addMsg("");
						break;
					case Field.FIELD_TIME:
					case Field.FIELD_DURATION:
					case Field.FIELD_CURRENCY:
						fieldValue.addMsg("");
						fieldValue.addMsg("");
						break;
					case Field.FIELD_ADDRESS:
						fieldValue
								.addMsg(Util
										.composeAddressString(
												Util.ADDRESS_FROM_FORM,
												subField.getNode()));
						break;
					case Field.FIELD_PHONE:
						fieldValue.addMsg(subField.getNode().msgAt(1).trim());
						break;
					case Field.FIELD_IMAGE_CAPTURE:
					case Field.FIELD_SIGNATURE_CAPTURE:
						fieldValue.addMsg("jpg");
						break;
					default:
						break;
					}
					formValue.addChild(fieldValue);
				}
			} else {
				// check if the mandatory field is filled
				if (pos == -1)
					return subField;
				else {
					// Returns the first mandatory field found unfilled; optional fields are never
					// returned.
					if (!isFieldFilled(subField, formValue.childAt(pos)))
						return subField;
				}
			}
		}
		return null;
	}

	/**
	 * check is the field allowed null
	 * @param field
	 * @return  true if the field is allowed null
	 */
	static boolean isAllowEmpty(Field field) {
		// A definition with fewer than 3 values is optional; otherwise value 2 equal to 1 marks it
		// optional.
		return field.getNode().getValuesCount() < 3 || field.getNode().valueAt(2) == 1;
	}

	/**
	 * return field which was first unfilled
	 * @param forms
	 * @param valuesNode
	 * @return unfilled field in the forms, null if no unfilled field
	 */
	static Field getUnFilledField(Form forms, TxNode valuesNode) {
		Field subField = null;
		int count = forms.getSubAmount();
		//Do not check the last page, its fields are optional
		 count = (count>1?count-1:count);
		int pos;
		Form subForm;
		for (int i = 0; i < count; i++) {
			subForm = (Form) forms.getSubByIndex(i);
			pos = Util.findChildIndex(valuesNode, subForm.getId(), 0);
			if (pos == -1)
				subField = (Field) subForm.getSubByIndex(0);
			else
				subField = getUnFilledFrom(subForm, valuesNode.childAt(pos));

			if (subField != null)
				return subField;
		}
		return null;
	}

	/**
	 * return default value for the field
	 * @param field
	 * @return  default value for the field
	 */
	static TxNode getFieldDefaultValue(Field field) {
		TxNode valueNode = new TxNode();
		TxNode node = field.getNode();

		long type = field.getType();

		// Choice types 4 and 5 take no default text; their defaults are numbers.
		if (type != Field.FIELD_SINGLE_CHOICE
				&& type != Field.FIELD_MULTIPLE_CHOICE) {
			if (node.msgsSize() > 1)
				valueNode.addMsg(node.msgAt(1));
		}

		// Copies definition values from index 3 on, e.g. 5 values yield values 3 and 4.
		for (int i = 3, size = node.getValuesCount(); i < size; i++)
			valueNode.addValue(node.valueAt(i));

		return valueNode;
	}

	/**
	 * create default field value node for the field
	 * @param field
	 * @return  default value node for the field
	 */
	static TxNode createDefaultValue(Field field) {
		TxNode fieldValue = null;
		// Returns null for types not listed, or when the definition has no defaults.
		switch ((int) field.getType()) {
		case Field.FIELD_TEXT:
		case Field.FIELD_NUMERIC:
		case Field.FIELD_MULTI_SCAN:
		case Field.FIELD_SINGLE_SCAN: {
			TxNode defaultValue = getFieldDefaultValue(field);
			if (defaultValue.msgsSize() > 0) {
				fieldValue = FormUtil.getOrignalValueNode(field);

				for (int i = 0; i < defaultValue.msgsSize(); i++)
					fieldValue.addMsg(defaultValue.msgAt(i));
			}
			break;
		}
		case Field.FIELD_SINGLE_CHOICE:
		case Field.FIELD_MULTIPLE_CHOICE:
		case Field.FIELD_DURATION:
		case Field.FIELD_CURRENCY: {
			TxNode defaultValue = getFieldDefaultValue(field);
			if (defaultValue.getValuesCount() > 0) {
				fieldValue = FormUtil.getOrignalValueNode(field);

				// Numeric defaults are stored as decimal messages, the format
				// getMultiChoicesResultString expects.
				for (int i = 0; i < defaultValue.getValuesCount(); i++)
					fieldValue.addMsg(String.valueOf(defaultValue.valueAt(i)));
			}
			break;
		}
		case Field.FIELD_TIME: {
			TxNode defaultValue = getFieldDefaultValue(field);
			// A first default value of 1 means "fill in the current time".
			if (defaultValue.getValuesCount() > 0
					&& defaultValue.valueAt(0) == 1) {
				fieldValue = FormUtil.getOrignalValueNode(field);
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR);
				int minute = c.get(Calendar.MINUTE);
				// Calendar.HOUR runs 0 to 11, so midnight or noon hour 0 is shown as 12, e.g.
				// 00:30 gives "12" and "30" with AM_PM 0. Minutes are not padded here.
				if (hour == 0)
					hour = 12;
				fieldValue.addValue(c.get(Calendar.AM_PM));
				fieldValue.addMsg(String.valueOf(hour));
				fieldValue.addMsg(String.valueOf(minute));
			}
			break;
		}
		default:
			break;
		}
		return fieldValue;
	}

	/**
	 * return field value node for the field.
	 * @param field
	 * @param fieldsValue
	 * @return  returned value node will be return with default value if field not filled yet.
	 */
	static TxNode getFieldValue(Field field, TxNode fieldsValue) {
		int pos = Util.findChildIndex(fieldsValue, field.getId(), 0);

		TxNode valueNode = null;
		// The default node has no id or type values, unlike a stored value node.
		if (pos == -1) {
			valueNode = getFieldDefaultValue(field);
		} else {
			valueNode = new TxNode();
			TxNode fieldValue = fieldsValue.childAt(pos);

			for (int i = 0, size = fieldValue.msgsSize(); i < size; i++)
				valueNode.addMsg(fieldValue.msgAt(i));

			// Values are copied only for the time type, which needs the trailing AM/PM flag.
			if (field.getType() == Field.FIELD_TIME) {
				for (int i = 0, size = fieldValue.getValuesCount(); i < size; i++)
					valueNode.addValue(fieldValue.valueAt(i));
			}

			if (fieldValue.childrenSize() > 0) {
				for (int i = 0; i < fieldValue.childrenSize(); i++) {
					// Children are added via clone() rather than by sharing the stored child.
					valueNode.addChild(fieldValue.childAt(i).clone());
				}
			}
		}

		return valueNode;
	}
}
