/*
 * Builds one selectable row: a label that takes the spare width, a check box, and a trailing text
 * view holding one space. Clicks on the check box go to an OnClickIconListener together with the
 * row and the box's state.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.util.Element;

public class ChoiceLabel extends LinearLayout implements View.OnClickListener {

	int groupPosition;

	TextView textView;
	CheckBox checkBox;
	OnClickIconListener checkBoxlistener;

	public ChoiceLabel(Context context) {
		super(context);
		setOrientation(HORIZONTAL);

		// text
		textView = new TextViewEx(context);
		textView.setTextSize(17);

		// check box
		checkBox = new CheckBox(context);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER_VERTICAL;
		addView(textView, params);
		// Not focusable, so focus does not land on the box itself.
		checkBox.setFocusable(false);
		checkBox.setOnClickListener(this);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		addView(checkBox, lp);

		groupPosition = -1;

		TextView tx = new TextView(context);
		tx.setText(" ");
		addView(tx);
	}

	public void setSingleLine() {
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setSingleLine(true);
	}

	public ChoiceLabel(Context context, String msg) {
		this(context);
		setText(msg);
	}

	public ChoiceLabel(Context context, Element dt) {
		this(context);

		setText(dt.getName());
		// The long id is cast to int, so only its low 32 bits become the view id.
		setId((int) dt.getId());
	}

	public void setCheckBoxSelectListener(OnClickIconListener listener) {
		checkBoxlistener = listener;
	}

	public boolean getSelectStatus() {
		return checkBox.isChecked();
	}

	public void updateSelectStatus(boolean status) {
		checkBox.setChecked(status);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public interface OnClickIconListener {
		public void OnClick(ChoiceLabel label, boolean checked);
	}

	/**
	 * A CheckBox toggles before its click listener runs, so the state passed on is the new one.
	 */
	public void onClick(View v) {
		if (checkBoxlistener != null) {
			checkBoxlistener.OnClick(ChoiceLabel.this, checkBox.isChecked());
		}
	}

}
