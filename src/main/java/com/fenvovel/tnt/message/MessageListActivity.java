/*
 * Lists the messages held by MessageManager, each row showing a status icon, the subject (bold
 * while unread) and the date. Tapping a row or choosing view detail from the long-press menu
 * stores the position in currentMessageIndex, tells MessageManager it was selected and opens
 * MessageDetailActivity with that index. Delete asks for confirmation and refreshes the list when
 * it succeeds. The adapter takes the message Vector from MessageManager again on each
 * notifyDataSetChanged, which runs on resume, after a delete and from refresh on the UI thread.
 */
package com.fenvovel.tnt.message;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

/**
 * Defines an activity to show a receive message list.
 */
public class MessageListActivity 
    extends TntListActivity
{
    private static final String TAG = "MessageListActivity";
    
    private static final int MENU_CONTEXT_MESSAGE_VIEW_DETAIL = 0;
    private static final int MENU_CONTEXT_MESSAGE_DELETE = 1;

    /**
     * Shared by the row click, the context menu and delete; each path sets it before opening or
     * deleting.
     */
    private int currentMessageIndex;
    private MessageAdapter mAdapter = null;

    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id)
        {
            // Adapter positions map directly to MessageManager's list indexes, so the row position
            // is the message index.
            currentMessageIndex = position;
            openMessageDetail();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate called");

        super.onCreate(savedInstanceState);

        // Log this event
        FlurryAgent.logEvent("VISIT_MESSAGE");
        
        setTitle(R.string.TITLE_MESSAGE);

        setContentView(R.layout.alertlist);

        // Text shown by the list's empty view when the adapter has no rows.
        TextView emptyText = (TextView)findViewById(android.R.id.empty);
        emptyText.setText(R.string.MSG_NO_MESSAGES);

        mAdapter = new MessageAdapter(this);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(mMessageClickedHandler);

        // A long press builds the menu in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /**
     * Notify the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    public void notifyDataSetChanged()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Open message detail interface for selected message by user
     */
    private void openMessageDetail()
    {
        // The manager is told of the selection before the detail screen starts with the same
        // index.
        MessageManager.getInstance().handleMessageSelected(currentMessageIndex); 
        
        Intent i = new Intent(this, MessageDetailActivity.class);
        i.putExtra(MessageManager.KEY_CURRENT_MESSAGE, currentMessageIndex);
        startActivity(i);
    }

    /**
     * Get the status icon ID by message status
     * 
     * @param message
     *            Message to get status
     * @see <code>R.drawable</code> for return value definition.
     */
    private int getStatusIconId(Message message)
    {
        // Replied wins over read, and read over new; a null message leaves 0.
        int image = 0;

        if (message != null)
        {
            if (message.isReplied())
            {
                image = R.drawable.msg_replied;
            }
            else if (message.isRead())
            {
                image = R.drawable.msg_read;
            }
            else
            {
                image = R.drawable.msg_new;
            }
        }

        return image;
    }

    public class MessageAdapter
        extends BaseAdapter
    {
        private Context mContext;
        private Vector<Message> mMessages;

        public MessageAdapter(Context c)
        {
            mContext = c;
            repopulate();
        }

        private void repopulate()
        {
            // Takes the current Vector from MessageManager; without this, rows would show the list
            // from the last fetch.
            mMessages = MessageManager.getInstance().getMessages();
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The list is fetched again before observers are told, so redrawn rows read the new
            // data.
            repopulate();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mMessages != null ? mMessages.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position, not the Message; rows fetch messages from mMessages directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Inflates a row only when no recycled view is passed in.
            if (v == null)
            {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.alertitem, parent, false);
            }

            Message message = mMessages.get(position);

            // set the icon
            ImageView itemIcon = (ImageView)v.findViewById(R.id.alertitemicon);
            itemIcon.setImageResource(getStatusIconId(message));

            // composite alert subject and date
            TextView subjustText = (TextView)v.findViewById(R.id.alertitemsubject);
            subjustText.setText(message.getSubject());
            // Unread messages are bold; the typeface is reset to normal because row views are
            // reused.
            if (!message.isRead())
            {
                subjustText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            }
            else
            {
                subjustText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }

            TextView dataText = (TextView)v.findViewById(R.id.alertitemdate);
            dataText.setText(TimeUtil.getDefaultTimeFormat(message.getTime()));

            return v;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes on return so a reply or delete made in the detail screen shows in the list.
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see com.fenvovel.tnt.framework.TntActivity#getHelpId()
     */
    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_MESSAGE;
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Stores the long-pressed position so the selected menu item acts on that message.
        currentMessageIndex = info.position;
        Message message =
            MessageManager.getInstance().getMessages().get(currentMessageIndex);

        // set the title
        menu.setHeaderTitle(message.getSubject());

        // add menu options
        menu.add(
                Menu.NONE,
                MENU_CONTEXT_MESSAGE_VIEW_DETAIL,
                Menu.NONE,
                getString(R.string.MSG_MESSAGE_VIEW_DETAIL));
        menu.add(
                Menu.NONE,
                MENU_CONTEXT_MESSAGE_DELETE,
                Menu.NONE,
                getString(R.string.MSG_MESSAGE_DELETE_MESSAGE));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {

            case MENU_CONTEXT_MESSAGE_VIEW_DETAIL:
                openMessageDetail();
                break;

            case MENU_CONTEXT_MESSAGE_DELETE:
                deteleConfirm();
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /* (non-Javadoc)
     * @see com.fenvovel.tnt.framework.TntListActivity#refresh()
     */
    @Override
    public void refresh()
    {
        // Posts to the UI thread so adapter updates run there, whatever thread calls refresh.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Delete the message selected by user after confirmation
     */
    private void deteleConfirm()
    {
        Util.showConfirmAlert(R.string.MSG_MESSAGE_CONFIRM_DELETE, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The list is refreshed only when MessageManager reports that the delete
                // succeeded.
                if (MessageManager.getInstance().deleteMessage(currentMessageIndex))
                {
                    notifyDataSetChanged();
                }
            }
        });
    }

}
