package com.fenvovel.tnt;

import android.app.Activity;
import android.app.Dialog;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Activity shadow for the tests (@Config(shadows = DialogShadow.class)): Activity.removeDialog
 * dismisses the dialog, as Android does. Robolectric's ShadowActivity only forgets it, so the
 * app's progress dialogs (TntActivityUtils.dismissDialog) stayed on screen.
 */
@Implements(Activity.class)
public class DialogShadow extends ShadowActivity {

	@Implementation
	protected void removeDialog(int id) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog d = dialogs.remove(id);
		if (d != null)
			d.dismiss();
	}
}
