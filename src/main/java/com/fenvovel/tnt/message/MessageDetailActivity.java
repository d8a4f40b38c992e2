/*
 * Shows one message, chosen by its index in MessageManager's list: its subject, date, content and
 * each destination address as a tappable line that opens a navigation dialog. When the message has
 * reply options or allows free text, it also builds a radio group of replies, an optional
 * length-limited text field and a submit button. Each radio button id is its reply index plus
 * RADIO_BUTTON_ID_START, so submitMessage gets the index back by subtracting that offset.
 * Submitting calls Message.reply, saves the status through MessageManager and shows an alert whose
 * button finishes the activity. Deleting uses the same stored index and finishes only on success.
 */
package com.fenvovel.tnt.message;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.Stop;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.ui.NavDialog;
import com.fenvovel.tnt.ui.OnNoDoubleClickListener;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Defines an activity to show detail of a specified message.
 */
public class MessageDetailActivity 
    extends TntActivity
{
    // menu IDs
    /** MessageList delete menu id */
    public static final int MENU_MESSAGE_DELETE = 0;
    /** MessageList submit menu id */
    public static final int MENU_MESSAGE_SUBMIT = 1;

    /**
     * Offset added to a reply's index to form its radio button id, and subtracted again in
     * submitMessage; the reply at index 2 gets id 3.
     */
    private static final int RADIO_BUTTON_ID_START = 1;
    /**
     * Offset added to an address's index to form its detail view id; the click handler subtracts
     * it to find the address child again, so the third address (index 2) gets id 173.
     */
    private static final int BASE_INDEX_MSG_ADDRESS = 171;

    /**
     * Index read from the launching intent; used both to load the message and to delete it.
     */
    private int currentMessageIndex;

    private LinearLayout mLLReply;

    private Message mMessage;
    /**
     * One entry per child of the message's address node; stays null when the message has no
     * address children.
     */
    private TVMessageAddress[] mAddressList;
    /**
     * Reply labels from the message; null when it has no reply options, and then only the
     * free-text button can be offered.
     */
    private String[] mReplyList;
    
    private RadioGroup mRGMessageReply;
    /**
     * Created only when the message allows free text; the code checks it for null before layout,
     * submit and configuration changes.
     */
    private EditText mETMessageReplyText;
    private RadioButton mRBMessageReplyText;

    /**
     * Holds the title and detail views of a destination address
     */
    private class TVMessageAddress
    {
        private TextView mTVAddressTitle;
        private TextView mTVAddressDetail;

        private TVMessageAddress(TextView addressTitle, TextView addressDetail)
        {
            mTVAddressTitle = addressTitle;
            mTVAddressDetail = addressDetail;
        }

        private TextView getAddressTitle()
        {
            return mTVAddressTitle;
        }

        private TextView getAddressDetail()
        {
            return mTVAddressDetail;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Log this event
        FlurryAgent.logEvent("VISIT_MESSAGE_DETAIL");
        
        setTitle(R.string.TITLE_MESSAGE_DETAIL);

        // A missing extra falls back to index 0, the first message.
        currentMessageIndex = getIntent().getIntExtra(MessageManager.KEY_CURRENT_MESSAGE, 0);
        mMessage =
            MessageManager.getInstance().getMessages(currentMessageIndex);
        // Without a message there is nothing to show, so the activity closes before any layout is
        // set.
        if (mMessage == null)
        {
            finish();
            return;
        }
        
        setContentView(R.layout.messagedetail);

        LinearLayout lLBase = (LinearLayout)findViewById(R.id.msgdetail);

        TextView tVMessageSubject = (TextView)findViewById(R.id.messagesubject);
        tVMessageSubject.setText(mMessage.getSubject());
        
        TextView tVMessageDate = (TextView)findViewById(R.id.messagedate);
        tVMessageDate.setText(TimeUtil.getFullTimeFormat(mMessage.getTime()));

        TextView tVMessageContent = (TextView)findViewById(R.id.messagecontent);
        tVMessageContent.setText(mMessage.getMessageContent());

        // Fills mAddressList; each address then adds its bold title followed by its underlined
        // detail line.
        addMessageAddress();

        if(mAddressList != null)
        {
            for(int i = 0; i < mAddressList.length; i++)
            {
                lLBase.addView(mAddressList[i].getAddressTitle());
                lLBase.addView(mAddressList[i].getAddressDetail());
            }
        }
        
        mReplyList = mMessage.getMessageReply();        
        // The whole reply section is built only when there are reply options or free text is
        // allowed.
        if(isAllowSubmit())
        {
            // Replied status information
            TextView tVMessageStatus = new TextView(this);
            // Because + binds tighter than ?:, the space, reply time and period are appended only
            // to the replied text; the not-replied string is shown alone.
            tVMessageStatus.setText(
                    !mMessage.isReplied() ?
                            getString(R.string.MSG_MESSAGE_NOT_REPLIED) :
                            getString(R.string.MSG_MESSAGE_REPLIED_ON)
                        + " "
                        + makeTimeString(mMessage.getReplyTime())
                        + ".");
            tVMessageStatus.setPadding(0, 15, 0, 0);
            // Green when replied, orange when still waiting for a reply.
            tVMessageStatus.setTextColor(
                    mMessage.isReplied() ?
                            getResources().getColor(R.color.green) :
                            getResources().getColor(R.color.orange));
            lLBase.addView(tVMessageStatus);
            
            // reply radio button group
            mLLReply = new LinearLayout(this);
            mLLReply.setOrientation(LinearLayout.VERTICAL);
            
            TextView tVMessageReplyTitle = new TextViewEx(this);
            tVMessageReplyTitle.setPadding(0, 15, 0, 0);
            tVMessageReplyTitle.setText(getString(R.string.TITLE_MESSAGE_REPLY));
            tVMessageReplyTitle.setTextSize(18);
            tVMessageReplyTitle.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD));
            
            mRGMessageReply = new RadioGroup(this);
            
            ViewGroup.LayoutParams rbParams =
                    new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
            
            if(mReplyList != null)
            {
                for (int i = 0; i < mReplyList.length; i++)
                {
                    RadioButton rb = new RadioButton(this);
                    rb.setText(mReplyList[i]);
                    rb.setTextSize(18);
                    // Ids run from RADIO_BUTTON_ID_START, so the first reply gets 1 and the n-th
                    // gets n.
                    rb.setId(i + RADIO_BUTTON_ID_START);
                    rb.setMinHeight(50);
                    mRGMessageReply.addView(rb, rbParams);
                }
            }            
            
            if (mMessage.allowReplyText())
            {
                mRBMessageReplyText = new RadioButton(this);
                // The free-text button takes the id after the last reply: with 3 replies it gets
                // 4, and with no reply list it gets 1.
                mRBMessageReplyText.setId((mReplyList == null ? 0 : mReplyList.length) + RADIO_BUTTON_ID_START);
                mRBMessageReplyText.setHeight(50);
                mRBMessageReplyText.setText(getString(R.string.LBL_MESSAGE_REPLY_TEXT));
                // Fires on both check and uncheck, so the text field is shown or hidden whenever
                // this button's state changes.
                mRBMessageReplyText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        toggleShowHideEditReplyText();
                    }
                });

                mRGMessageReply.addView(mRBMessageReplyText, rbParams);

                // reply edit text
                mETMessageReplyText = new EditText(this);
                // getFreeTextLimit gives the reply node's third value only when it has exactly
                // three values, otherwise -1, which falls back to 100 characters.
                int maxLength =
                            (mMessage.getFreeTextLimit() != -1) ? 
                                    (int)mMessage.getFreeTextLimit() : 100;

                InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength)};
                mETMessageReplyText.setFilters(filters);
                
                // Hidden until the free-text button is checked.
                mETMessageReplyText.setVisibility(View.GONE);
            }

            // Preselects id 1: the first reply, or the free-text button when there is no reply
            // list. In that second case the change listener fires and shows the text field, which
            // already exists here.
            mRGMessageReply.check(RADIO_BUTTON_ID_START); 
            
            mLLReply.addView(tVMessageReplyTitle);
            mLLReply.addView(mRGMessageReply);
            if(mETMessageReplyText != null)
            {
                // Added with getEditLayout's 20 left margin, which the width calculation also
                // uses.
                mLLReply.addView(mETMessageReplyText, getEditLayout());
            }
            
            lLBase.addView(mLLReply);

            // submit button
            RelativeLayout rLSubmit = new RelativeLayout(this);
            rLSubmit.setGravity(Gravity.CENTER);
            rLSubmit.setPadding(0, 15, 0, 0);
            Button bTnSubmit = new Button(this);
            bTnSubmit.setTextSize(18);
            bTnSubmit.setPadding(40, 20, 40, 20);
            bTnSubmit.setText(getString(R.string.LBL_MESSAGE_SUBMIT));
            // The submit button and the submit menu item both go through submitMessage.
            bTnSubmit.setOnClickListener(new OnNoDoubleClickListener()
            {
                @Override
                public void onSingleClick(View view)
                {
                    submitMessage();
                }
            });
            rLSubmit.addView(bTnSubmit);

            lLBase.addView(rLSubmit);
        }

    }
    @Override
    protected boolean disableTapFilter()
    {
    	return true;
    }
    /**
    *
    * @return true if can submit reply
    */
   boolean isAllowSubmit()
   {
       // Also decides whether the submit menu item is added.
       return mReplyList != null || mMessage.allowReplyText();
   }
    /**
     * Create an address node for message
     */
    private void addMessageAddress()
    {
        // Each child of the message's address node becomes one title and detail pair.
        TxNode addresses = mMessage.getMessageAddressNode();
        if (addresses != null && addresses.childrenSize() > 0)
        {
            int size = addresses.childrenSize();
            mAddressList = new TVMessageAddress[size];

            for(int i = 0; i < size; i++)
            {
                TextView title = new TextViewEx(this);
                // The title is the child's first message string; the detail is the composed
                // address, underlined to look like a link.
                title.setText(addresses.childAt(i).msgAt(0));
                title.setTextSize(18);
                title.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD));
                title.setPadding(0, 15, 0, 0);

                TextView address = new TextViewEx(this);
                address.setText(
                        Util.addUnderLine(
                                Util.composeAddressString(
                                        Util.ADDRESS_FROM_MESSAGE,
                                        addresses.childAt(i))));
                // The id encodes the address index so one listener body can find which address was
                // tapped.
                address.setId(i + BASE_INDEX_MSG_ADDRESS);
                address.setClickable(true);
                address.setTextSize(14);

                address.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Taps do nothing unless navigation is enabled in user properties.
                        if (UserPropertiesManager.getInstance().isEnableNavigation())
                        {
                            // Recovers the index from the view id, e.g. id 172 gives index 1.
                            int selectedIndex = v.getId() - BASE_INDEX_MSG_ADDRESS;
                            
                            // The stop is built from the message's address child at that index,
                            // read again at tap time.
                            Stop stop = Util.createStopFromAddressNode(
                                Util.ADDRESS_FROM_MESSAGE,
                                mMessage.getMessageAddressNode().childAt(selectedIndex),
                                true);
                            
                            // Start navigation
                            NavDialog navDialog =
                                new NavDialog(
                                        MessageDetailActivity.this,
                                        stop);

                            navDialog.show();
                            
                            // The request type is set after the navigation dialog is shown.
                            NavEntryMaiTaiHandler.getInstance().setRequestType(
                    				"Message");
                        }
                    }
                });
                mAddressList[i] = new TVMessageAddress(title, address);
            }
        }
    }

    /**
    * Handles on click event of text message reply check box.
    */
   private void toggleShowHideEditReplyText()
   {
       // The field width is the activity width minus twice the left margin (leftMargin << 1 is
       // 40); a width of 480 gives 440.
       if (mRBMessageReplyText.isChecked())
       {
            mETMessageReplyText.setWidth(
                    getWidth() - (getEditLayout().leftMargin << 1));
            mETMessageReplyText.setVisibility(View.VISIBLE);
            mETMessageReplyText.requestFocus();
       }
       else
       {
            mETMessageReplyText.setVisibility(View.GONE);
            // When free text is unchecked, the soft keyboard is also dismissed from the hidden
            // field's window.
            InputMethodManager imm =
                    (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(
                        mETMessageReplyText.getWindowToken(), 0);
            }
       }
   }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Recomputes the field width after a configuration change, such as rotation, and only once
        // the reply section and field exist.
        if (mETMessageReplyText != null && mLLReply != null)
        {
            mETMessageReplyText.setWidth(
                    getWidth() - (getEditLayout().leftMargin << 1));
        }
        super.onConfigurationChanged(newConfig);
    }
    
    private LinearLayout.LayoutParams getEditLayout()
    {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // A new params object is built on each call; only its left margin is read for width
        // calculations.
        params.leftMargin = 20;
        return params;
    }
    
    /**
     * Process submit message
     */
    private void submitMessage()
    {
        // Checked id minus the offset: with 3 replies, checking the free-text button (id 4) gives
        // option 3.
        int selectedOption = mRGMessageReply.getCheckedRadioButtonId() - RADIO_BUTTON_ID_START;

        String replyString = null;
        // An option inside the reply list picks a canned reply; an option equal to its length
        // falls through to the typed text.
        if(mReplyList != null && selectedOption < mReplyList.length)
        {
            replyString = mReplyList[selectedOption];
        }
        else if(mETMessageReplyText != null)
        {
            replyString = mETMessageReplyText.getText().toString();
        }
               
        // Empty or missing text is not sent; an alert asks for a reply instead.
        if (replyString != null && replyString.length() > 0)
        {
            // Message.reply turns the option into a reply id, which is -1 when the option is
            // outside the reply list, and sends it with the text.
            submitReply(mMessage, selectedOption, replyString);
        }
        else
        {
            Util.showAlert(R.string.MSG_MESSAGE_NO_EMPTY_REPLY);
        }
    }

    /**
     * Submit reply of user select
     * 
     * @param message
     *            Message to reply to
     * @param selectedOption
     *            Reply select by user
     * @param replyString
     *            Reply text
     */
    private void submitReply(Message message, int selectedOption, String replyString)
    {
        // Reply first updates the message's reply time in its status node, so saveStatus stores
        // the new status.
        message.reply(selectedOption, replyString);
        MessageManager.getInstance().saveStatus(message);

        // The confirmation says the reply will be sent later when Util reports being out of
        // coverage, otherwise that it was sent.
        int msgId =
            Util.isOutOfCoverage() ?
                R.string.MSG_MESSAGE_REPLY_SENT_LATER :
                R.string.MSG_MESSAGE_REPLY_SENT;

        Util.showAlert(
                msgId,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the confirmation leaves the detail screen.
                        finish();
                    }
                });
    }

    /*
     * (non-Javadoc)
     * @see com.fenvovel.tnt.framework.TntActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Submit appears only when a reply is possible; delete is always offered.
        if (isAllowSubmit())
            menu.add(
                Menu.NONE,
                MENU_MESSAGE_SUBMIT,
                Menu.NONE,
                getString(R.string.BTN_SUBMIT)).setIcon(R.drawable.ic_submit);
        menu.add(
                Menu.NONE,
                MENU_MESSAGE_DELETE,
                Menu.NONE,
                getString(R.string.BTN_DELETE)).setIcon(R.drawable.ic_delete);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @see com.fenvovel.tnt.framework.TntActivity#getHelpId()
     */
    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_MESSAGE;
    }

    /*
     * (non-Javadoc)
     * @see com.fenvovel.tnt.framework.TntActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case MENU_MESSAGE_DELETE:
                deteleConfirm();
                break;

            case MENU_MESSAGE_SUBMIT:
                submitMessage();
                break;

            default:
                // Items that are not handled here go to the base activity's handling.
                handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Format the time stamp data to string of "Date at Time", like "July 23,
     * 1980 at 7:00AM"
     * 
     * @param time
     *            Time to formater
     * @return string formated
     */
    private String makeTimeString(long time)
    {
        StringBuffer sb = new StringBuffer();

        // A negative time, such as the -1 from getReplyTime, gives an empty string; otherwise it
        // is the default-locale date, " at ", then the time.
        if (time >= 0)
        {
            Date date = new Date(time);
            sb.append(DateFormat.getDateInstance().format(date)).append(" at ")
                .append(DateFormat.getTimeInstance().format(date));
        }

        return sb.toString();
    }

    /**
     * Delete the current message after confirmation
     */
    private void deteleConfirm()
    {
        // Deletes by list index only after confirmation, and closes the screen only if
        // MessageManager reports success.
        Util.showConfirmAlert(
                R.string.MSG_MESSAGE_CONFIRM_DELETE,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton)
                    {
                        if (MessageManager.getInstance()
                                .deleteMessage(currentMessageIndex))
                        {
                            finish();
                        }
                    }
                });
    }
}
