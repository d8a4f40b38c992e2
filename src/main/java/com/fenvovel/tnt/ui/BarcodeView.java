/*
 * Edits barcode text in a single-scan or multi-scan layout, chosen by the field type and capped at
 * MAX_LENGTH characters. Each text change recomputes the count that BarcodeManager reports and
 * shows it in the total view. updateBarcode either replaces the text or appends a new scan after
 * ", ", and it refuses an append that would pass the cap.
 */
package com.fenvovel.tnt.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.barcode.BarcodeManager;
import com.fenvovel.tnt.form.Field;
import com.fenvovel.tnt.framework.TntActivity;

public class BarcodeView extends LinearLayout {

	static final int MAX_LENGTH = 500;

	EditText barcodeEditText;
	int type;
	Activity activity;

	/**
	 * The activity must be a TntActivity when type is FIELD_MULTI_SCAN, because updateBarcode
	 * casts it to show the limit message.
	 */
	public BarcodeView(Activity activity, int type, String barcode) {
		super(activity);

		this.activity = activity;
		this.type = type;

		LayoutInflater factory = LayoutInflater.from(activity);
		View view;

		// 17: single barcode input
		if (type == Field.FIELD_SINGLE_SCAN) {
			view = factory.inflate(R.layout.fromsglbarcode, null);
		} else {
			view = factory.inflate(R.layout.frommtlbarcode, null);
		}

		barcodeEditText = (EditText) view.findViewById(R.id.forminputfield);
		barcodeEditText.setText(barcode);
		// TextView filters also act on setText and append, so longer text would be cut to 500
		// characters rather than rejected.
		barcodeEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				MAX_LENGTH) });

		final TextView totalView = (TextView) view.findViewById(R.id.total);
		// Called once for the initial text and again from the watcher on each change, so the total
		// follows the editable content.
		updateBarcodeTotalCnt(totalView);

		barcodeEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateBarcodeTotalCnt(totalView);
			}
		});
		addView(view);
	}

	public void updateBarcodeTotalCnt(TextView totalView) {
		// findViewById returns null when the inflated layout has no total view; nothing is shown
		// then.
		if (totalView != null) {
			totalView.setText(String.valueOf(BarcodeManager
					.getTotalCnt(getBarcode()) + " total"));
		}
	}

	public void updateBarcode(String barcode) {
		if (barcodeEditText != null && barcode != null) {
			// 12: multiple barcode input, values are appended
			if (type == Field.FIELD_MULTI_SCAN) {
				// The separator is added only when text already exists, so the first scan gets no
				// leading comma.
				String separator = getBarcode().length() > 0 ? ", " : "";
				// Counts the current text, the separator and the new value, e.g. 490 + 2 + 8 = 500
				// is accepted and 490 + 2 + 9 shows the limit message.
				if (barcode.length() + getBarcode().length() + separator.length() > MAX_LENGTH) {
					((TntActivity) activity).showInfo("", activity
							.getString(R.string.MSG_BARCODE_MAX_LIMIT),
							activity.getString(R.string.BTN_OK),
							null);
				} else {
					// Reached only when the whole result fits, so the length filter never
					// truncates an appended scan.
					barcodeEditText.append(separator);
					barcodeEditText.append(barcode);
				}

			} else {
				// Any other type replaces the whole text with the new scan.
				barcodeEditText.setText(barcode);
			}
		}
	}

	public String getBarcode() {
		return barcodeEditText.getEditableText().toString();
	}
}
