/*
 * Screen for applying a timecard status change to chosen team members, optionally at a picked
 * time. It reads the status and the team from intent extras, lists that team's eligible members
 * under an "(All)" group, and offers OK, Specify time and Cancel. OK runs selectedMemebers on a
 * worker thread. That method rejects an empty selection, checks shift rules when the user is among
 * the picked ids, then either submits at once or shows a form. The form's result is turned into an
 * event and saved in formResultCallback, and both success paths set RESULT_OK.
 */
package com.fenvovel.tnt.timecard;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.ui.SmartChoiceListView;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.ui.TimeDialog;
import com.fenvovel.tnt.util.Element;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class TeamSettingActivity extends TntActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    Button canclButton;
    Button okButton;
    Button settingButton;
    SmartChoiceListView listView;
    /**
     * Holds the chosen time and whether one was set; both are read on submit and when saving after
     * a form.
     */
    TimeDialog timeDialog;
    /**
     * Empty until a time is picked, then shows that time in parentheses.
     */
    TextView timeView;
    int next_status;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Key "0" holds the status as an int; "1" holds the team index and "2" the team name.
        next_status = this.getIntent().getExtras().getInt(TimecardManager.SELECT_NEXT_STATUS);
        // This activity is passed as both context and time-set listener, so picking a time calls
        // onTimeSet.
        timeDialog = new TimeDialog(this, this);
        setTitle(R.string.TITLE_TIMECARD);
        this.getTitleBar().getImageView().setVisibility(View.INVISIBLE);
        LinearLayout allView = new LinearLayout(this);
        allView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        allView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        TextView promotingView = new TextViewEx(this);
        promotingView.setText(TeamcardManager.getInstance().getPromotion(next_status) + " ");
        promotingView.setTextSize(18);
        layout.addView(promotingView);
        timeView = new TextView(this);
        timeView.setTextSize(19);

        layout.addView(timeView);
        allView.addView(layout);
        listView = new SmartChoiceListView(this);
        // The member list is filled only when a team name extra is present. Otherwise it stays
        // empty, and OK reports that no member is selected.
        if (this.getIntent().getExtras().getString(TeamcardManager.SELECT_TEAM_NAME) != null) {
            addSelectedTeam();
        }

        allView.setPadding(10, 0, 10, 0);
        // Height 0 with weight 1 gives the list all the vertical space left by the header and the
        // buttons.
        allView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
        allView.addView(getButtonsView());
        setContentView(allView);
    }

    protected boolean disableTapFilter() {
        return true;
    };

    void addSelectedTeam() {
        String name = this.getIntent().getExtras().getString(TeamcardManager.SELECT_TEAM_NAME);
        // The suffix turns a team name such as "Crew" into "Crew(All)", which labels the group
        // above its members.
        name = name + "(All)";
        int teamIndex = this.getIntent().getExtras().getInt(TeamcardManager.SELECT_TEAM_INDEX);
        // Only members eligible for next_status are listed.
        Vector<Element> memebers = TeamcardManager.getInstance().getVaildMemebers(teamIndex, next_status);
        listView.add(name, memebers);
    }

    private View getButtonsView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Weights 3, 4 and 3 split the row, so Specify time takes 40% and OK and Cancel take 30%
        // each.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4);

        okButton = new Button(this);
        okButton.setText(R.string.BTN_OK);
        okButton.setOnClickListener(this);
        layout.addView(okButton, params1);
        settingButton = new Button(this);
        settingButton.setText(R.string.BTN_SPECIFY_TIME);
        settingButton.setOnClickListener(this);
        layout.addView(settingButton, params2);
        canclButton = new Button(this);
        canclButton.setText(R.string.BTN_CANCEL);
        canclButton.setOnClickListener(this);
        layout.addView(canclButton, params1);
        return layout;
    }

    public void onClick(View v) {
        if (canclButton == v) {
            finish();
        } else if (settingButton == v) {
            timeDialog.show();
        } else if (okButton == v) {
            this.showProgress(null, TimecardManager.getInstance().getIndicateMessage(next_status), null);
            // The submit path runs off the UI thread behind the progress dialog, and each branch
            // of selectedMemebers either finishes or dismisses that dialog.
            new Thread(new Runnable() {

                public void run() {
                    selectedMemebers();
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before teardown, which covers the submit branch that
        // finishes without dismissing it.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Returns true when the user is not among the ids; otherwise the shift manager decides whether
     * next_status is allowed at the chosen time.
     */
    private boolean checkMySelf(Vector<Long> ids) {
        boolean hasMyself = TeamcardManager.getInstance().isSelfSelected(ids);
        if (!hasMyself) {
            return true;
        } else {
            return TimecardShiftManger.getInstance().isAllow(next_status, timeDialog.getTime());
        }
    }

    public void selectedMemebers() {
        Vector<Long> ids = listView.getSelectIds();
        if (ids.size() > 0) {
            if (checkMySelf(ids)) {
                TxNode changeFormNode = TimecardFormManager.getInstance().getSelectedMemeberFormNode(ids, next_status);
                // A form node with no children means no form is needed, so the change is submitted
                // with the chosen time and set-time flag. Otherwise the form is shown, and the
                // change is saved later in formResultCallback.
                if (changeFormNode.childrenSize() == 0) {
                    TeamcardManager.getInstance().submit(ids, next_status, timeDialog.getTime(), timeDialog.isSetTime());
                    setResult(RESULT_OK, null);
                    finish();
                } else {
                    dismissDialog();
                    FormManager.getInstance().setDisplayForm(changeFormNode);
                    Util.startFormActivity(this);
                }
            } else {
                dismissDialog();
                // The shift manager supplies the reason the change was refused.
                Util.showAlert(TimecardShiftManger.getInstance().getError());
            }
        } else {
            dismissDialog();
            Util.showAlert(R.string.ALERT_NOMEMEBER_SELECTED);
        }
    }

    public void formResultCallback(TxNode formNode) {
        // Uses the list's selection as it stands when the form result arrives.
        Vector<Long> ids = listView.getSelectIds();
        TxNode changeFormContentNode = TimecardFormManager.getInstance().getFormContentNode(ids, next_status);
        Event changeEvent = TeamcardManager.getInstance().getEvent(next_status, timeDialog.getTime(), changeFormContentNode);
        // The event id is set to next_status, and that id is what saveStatus later receives as the
        // status.
        changeEvent.setEventId(next_status);
        // The form's answers are added to the content node after the event was created with it,
        // and the node is attached to the event before it is queued.
        TimecardFormManager.getInstance().addFormContentToNode(changeFormContentNode, formNode);
        changeEvent.setEventForm(changeFormContentNode);
        EventHandler.getInstance().addEvent(changeEvent);
        TeamcardManager.getInstance().saveStatus(ids, (int) changeEvent.getEventId(), changeEvent.getEventTime(), isSetTime());
        setResult(RESULT_OK, null);
        finish();
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Stores the picked time in the dialog, which is what submit and saveStatus read, and then
        // shows a toast and the time in parentheses.
        timeDialog.setTime(hourOfDay, minute);
        Toast t = Toast.makeText(this, TeamcardManager.getInstance().getSetTimeAlet(next_status, hourOfDay, minute), Toast.LENGTH_SHORT);
        t.show();
        StringBuffer buff = new StringBuffer();
        buff.append("(");
        buff.append(TimeUtil.getTimeWithAMPMFormat(hourOfDay, minute));
        buff.append(")");
        timeView.setText(buff.toString());
    }

    public int getHelpId() {
        return HelpManager.INDEX_TIMECARD;
    }
    public boolean isSetTime(){
        return timeDialog.isSetTime();
    }

}
