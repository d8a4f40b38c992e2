/*
 * Binds the rows of a TntListActivity to a two-line layout. It reads the activity's getItems list
 * on every call rather than keeping a copy, so the activity must call notifyDataSetChanged after
 * it changes that list.
 */
package com.fenvovel.tnt.options;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntListActivity;

/**
 * <code>OptionsAdapter</code> adapter for "Option Adapter" view
 * 
 */
public class OptionsAdapter extends BaseAdapter
{

    private TntListActivity mContext;

    public OptionsAdapter(
            TntListActivity c)
    {
        this.mContext = c;
    }

    public int getCount()
    {
        return mContext.getItems().size();
    }

    public Object getItem(
            int position)
    {
        return mContext.getItems().get(position);
    }

    public long getItemId(
            int position)
    {
        // Uses the position as the id, so ids follow row order rather than OptionItem.mId.
        return position;
    }

    public View getView(
            int position,
            View convertView,
            ViewGroup parent)
    {
        OptionItem item = mContext.getItems().get(position);
        View layout = convertView;
        // Reuses a recycled row view when the list offers one and inflates twolineitem otherwise;
        // both text views are set on every call so reused rows show no stale text.
        if (layout == null)
        {
            layout = mContext.getLayoutInflater().inflate(R.layout.twolineitem, parent, false);
        }
        TextView title = (TextView) layout.findViewById(R.id.twolinesubject);
        title.setText(item.mTitle);

        TextView subtitle = (TextView) layout.findViewById(R.id.twolinesubtitle);
        subtitle.setText(item.mSubtitle);

        return layout;
    }
}
