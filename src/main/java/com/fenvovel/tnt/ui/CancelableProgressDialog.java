/*
 * Makes the back key act like the button last registered through setButton. setButton records that
 * listener and button id, and onBackPressed calls the listener before the normal back handling.
 */
package com.fenvovel.tnt.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class CancelableProgressDialog extends ProgressDialog {

	OnClickListener cancelListener;
	int whichButton;

	public CancelableProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void onBackPressed() {
		if (cancelListener != null) {
			cancelListener.onClick(this, whichButton);
		}
		super.onBackPressed();
	}

	@Override
	public void setButton(int whichButton, CharSequence text,
			OnClickListener listener) {
		cancelListener = listener;
		this.whichButton = whichButton;
		super.setButton(whichButton, text, listener);
	}

}
