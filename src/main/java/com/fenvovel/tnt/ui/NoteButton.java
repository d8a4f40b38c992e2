/*
 * Wraps the notebutton layout in a RelativeLayout and forwards text, size, padding and click setup
 * to its child with id button. The constructor flag decides whether the overlay image stays
 * visible.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;

public class NoteButton extends RelativeLayout {
    
    public NoteButton(Context context, boolean flag) {
        super(context);
        init(flag);
    }
    
    public NoteButton(Context context, AttributeSet attrs, boolean flag) {
        super(context, attrs);
        init(flag);
    }
    
    public void setTextSize(float size) {
        // The argument is a multiplier of the device's global base font size; for example, 1.5
        // with a base of 12 gives 18.
        size = Device_Android.getInstance().getGlobalBaseFontSize() * size;
        Button button = (Button)findViewById(R.id.button);
        button.setTextSize(size);
    }
    
    public void setText(CharSequence cs) {
        Button button = (Button)findViewById(R.id.button);
        button.setText(cs);
    }
    
    public void setButtonPadding(int left, int top, int right, int bottom) {
        Button button = (Button)findViewById(R.id.button);
        button.setPadding(left, top, right, bottom);
    }
    
    public void setWidthHeight(int width, int height) {
        // Uses RelativeLayout.LayoutParams because the button sits directly in this layout; any
        // layout rules it had in the XML are replaced.
        LayoutParams lp = new LayoutParams(width, height);
        View v = findViewById(R.id.button);
        v.setLayoutParams(lp);
    }
    
    public void setOnClickListener(OnClickListener listener) {
        Button button = (Button)findViewById(R.id.button);
        // Clicks are routed to the inner button, not to this layout.
        button.setOnClickListener(listener);
    }
    
    private void init(boolean flag) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the children directly, which the findViewById
        // calls in every setter rely on.
        inflater.inflate(R.layout.notebutton, this);
        if (!flag) {
            ImageView imageView = (ImageView)findViewById(R.id.overlay);
            imageView.setVisibility(View.GONE);
        }
        
    }
}
