/*
 * Title-less dialog built from the forceupgradedialog layout, with setters for its title, message
 * and single button. The layout is set in the constructor because every setter finds its view with
 * findViewById.
 */
package com.fenvovel.tnt.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenvovel.tnt.R;

public class ForceUpgradeDialog extends Dialog {
    
    public ForceUpgradeDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.forceupgradedialog);
    }
    
    /**
     * Overrides Dialog.setTitle to write into the layout's own title view, since the window title
     * bar is removed.
     */
    @Override
    public void setTitle(int textID) {
        ((TextView)findViewById(R.id.alertTitle)).setText(textID);
    }
    
    public void setTitle(String text) {
        ((TextView)findViewById(R.id.alertTitle)).setText(text);
    }
    
    public void setText(int textID) {
        ((TextView)findViewById(R.id.message)).setText(textID);
    }
    
    public void setText(String text) {
        ((TextView)findViewById(R.id.message)).setText(text);
    }
    
    /**
     * The wrapper runs the caller's listener first and then dismisses. Dismissing does not fire
     * any cancel listener.
     */
    public void setButton(int textID, final View.OnClickListener listener) {
        Button btn = (Button)findViewById(R.id.upgradenow);
        btn.setText(textID);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
        });
    }
}
