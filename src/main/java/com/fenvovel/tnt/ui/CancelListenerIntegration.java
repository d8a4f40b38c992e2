/*
 * Routes a dialog's cancel event and any of its button clicks to one abstract OnPressed callback;
 * which button was pressed is not passed on.
 */
package com.fenvovel.tnt.ui;

import android.content.DialogInterface;

public abstract class CancelListenerIntegration implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener {

	public void onCancel(DialogInterface dialog) {
		OnPressed(dialog);
	}

	public void onClick(DialogInterface dialog, int which) {
		OnPressed(dialog);
	}

	public abstract void OnPressed(DialogInterface dialog);
}
