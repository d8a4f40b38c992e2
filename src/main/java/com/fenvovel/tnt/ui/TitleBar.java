/*
 * Title bar with a centred title and a status icon at the right edge. Both constructors run init,
 * so setTitle and refresh find both views in place. The icon starts as the clocked-out image, and
 * refresh swaps in the resource from TimecardManager.getSelfStatusIcon, so callers invoke refresh
 * whenever that status may have changed.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.timecard.TimecardManager;

public class TitleBar extends RelativeLayout {

    private Context mContext;

    private TextView mTitle;
    private ImageView mTcImage;

    public TitleBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setTitle (String title) {
        if (null != mTitle) {
            mTitle.setText(title);
        }
    }

    public void refresh () {
        if (null != mTcImage) {
            mTcImage.setImageResource(TimecardManager.getInstance().getSelfStatusIcon());
        }
    }

    /**
     * The title is a TextViewEx, so its size of 18 is scaled by the device font factor. setPadding
     * values are raw pixels.
     */
    private void init () {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mTitle = new TextViewEx(mContext);
        mTitle.setTextAppearance(mContext, android.R.style.TextAppearance_WindowTitle);
        mTitle.setTextSize(18.0F);

        mTitle.setPadding(0, 10, 0, 0);
        addView(mTitle, params);

        // A new LayoutParams is needed because addView keeps the first object on the title.
        // Reusing it would add the right-align rule to the title's centring and top rules.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mTcImage = new ImageView(mContext);
        mTcImage.setImageResource(R.drawable.status_clocked_out);
        mTcImage.setPadding(0, 15, 15, 0);
        addView(mTcImage, params);
    }

    /**
     * Exposes the icon view so callers can change it outside refresh.
     */
    public ImageView getImageView() {
    	return mTcImage;
    }
}
