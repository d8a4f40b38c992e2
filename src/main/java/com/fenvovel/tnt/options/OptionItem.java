/*
 * Holds one options row: a title resolved once from a string resource, a subtitle the activities
 * may overwrite later, and a row id.
 */
package com.fenvovel.tnt.options;

import android.content.Context;

/**
 * <code>OptionItem</code> entry of an options list
 * 
 */
public class OptionItem
{
    public String mTitle;
    public String mSubtitle;
    public int mId;

    OptionItem(
            Context context,
            int titleId,
            String subtitle,
            int id)
    {
        mTitle = context.getString(titleId);
        mSubtitle = subtitle;
        mId = id;
    }

}
