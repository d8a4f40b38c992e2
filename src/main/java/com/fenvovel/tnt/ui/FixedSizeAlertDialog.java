/*
 * Prepares an AlertDialog.Builder whose view is the fixedsizedialog layout showing the given title
 * text; the int overload first resolves the string resource and then delegates.
 */
package com.fenvovel.tnt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;

public class FixedSizeAlertDialog {

	public static AlertDialog.Builder makeBuilder(int id, Activity activity) {
		return makeBuilder(activity.getResources().getText(id), activity);

	}

	public static AlertDialog.Builder makeBuilder(CharSequence title, Activity activity) {
		LayoutInflater inflater = (LayoutInflater) TntApplication.getApp()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the new views to that root and returns the root.
		// When the activity has no layoutroot view, the inflated view itself is returned.
		View layout = inflater.inflate(R.layout.fixedsizedialog,
				(ViewGroup) activity.findViewById(R.id.layoutroot));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(title);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		return builder;
	}
}
