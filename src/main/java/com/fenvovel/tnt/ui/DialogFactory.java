/*
 * Builds a dialog whose content is the verticaldialog layout, centered, 80% of the portrait width
 * wide, with an info icon on the left. Each of its three button setters shows one button, sets its
 * text and wires a click that runs the given listener and then dismisses the dialog.
 */
package com.fenvovel.tnt.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.util.Util;

public class DialogFactory {

	public static Dialog createVerticalDialog(Context context) {
		return new VerticalDialog(context);
	}

	public static class VerticalDialog extends Dialog {
		LinearLayout layout;

		public VerticalDialog(Context context) {
			super(context);
			layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER);
			LinearLayout ll = (LinearLayout) View.inflate(context,
					R.layout.verticaldialog, null);

			// The cast truncates; for example, a portrait width of 720 gives 576 pixels.
			ll.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (Util.getPortraitWidth() * 0.8),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(ll);

			// Window features must be requested before setContentView, and the feature drawable is
			// set after it.
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			setContentView(layout);
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_dialog_info);
		}

		public void setText(int id) {
			TextView tv = (TextView) layout.findViewById(R.id.dialog_content);
			tv.setText(id);
		}

		public void setTopButton(int id, final View.OnClickListener listener) {
			final Button btn = (Button) layout.findViewById(R.id.action_top);
			btn.setVisibility(View.VISIBLE);
			btn.setText(id);
			// The listener must be non-null, because the wrapper calls it before dismiss.
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(v);
					dismiss();
				}
			});
		}

		public void setMiddleButton(int id, final View.OnClickListener listener) {
			final Button btn = (Button) layout.findViewById(R.id.action_middle);
			btn.setVisibility(View.VISIBLE);
			btn.setText(id);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(v);
					dismiss();
				}
			});
		}

		public void setBottomButton(int id, final View.OnClickListener listener) {
			final Button btn = (Button) layout.findViewById(R.id.action_bottom);
			btn.setVisibility(View.VISIBLE);
			btn.setText(id);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(v);
					dismiss();
				}
			});
		}
	}
}
