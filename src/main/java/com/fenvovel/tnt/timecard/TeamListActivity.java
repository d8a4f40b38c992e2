/*
 * Screen where the user picks who a timecard status change applies to: themselves or one of the
 * teams. The target status arrives as an intent extra. Each onResume asks the managers whether the
 * self row applies and which teams are eligible, closes the screen if neither, and otherwise
 * rebuilds the whole view. Picking the self row runs the change on a worker thread. Picking a team
 * opens TeamSettingActivity for a result, and this screen closes when that returns RESULT_OK.
 */
package com.fenvovel.tnt.timecard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.ui.SmartListView;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.util.Element;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class TeamListActivity extends TntActivity implements AdapterView.OnItemClickListener, TimecardManager.SelfChangeListener {
    /**
     * Root layout, created once in onCreate and emptied and refilled on every onResume.
     */
    LinearLayout allView;
    /**
     * Read as a byte extra in onCreate and passed back as a byte to selfStatusChange.
     */
    int nextStatus;
    /**
     * Both this and teamNames are refreshed in onResume before update() reads them.
     */
    boolean isShowSelf;
    Vector<Element> teamNames;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nextStatus = this.getIntent().getExtras().getByte(TimecardManager.SELECT_NEXT_STATUS);
        setTitle(R.string.TITLE_TIMECARD);
        this.getTitleBar().getImageView().setVisibility(View.INVISIBLE);
        allView = new LinearLayout(this);

        setContentView(allView);
    }

    /**
     * Builds the screen from isShowSelf and teamNames, so it must run after onResume has set them
     * and cleared allView. Calling it again without clearing would add a second copy of every
     * child.
     */
    void update() {
        allView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        allView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout promotingLayout = new LinearLayout(this);
        promotingLayout.setOrientation(LinearLayout.HORIZONTAL);
        promotingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textparams.gravity = Gravity.CENTER_VERTICAL;

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(TimecardManager.getStatusIcon(nextStatus));
        TextView promotingView = new TextView(this);
        promotingView.setText(TeamcardManager.getInstance().getStatusString(nextStatus));
        promotingView.setTextSize(20);
        promotingView.setPadding(8, 0, 0, 0);
        promotingLayout.addView(imageView, textparams);
        promotingLayout.addView(promotingView, textparams);

        allView.addView(promotingLayout);
        SmartListView listView = new SmartListView(this);
        listView.setOnItemClickListener(this);

        // One row height from the device layer is applied to the self row and to every team row.
        int height = Device_Android.getInstance().getListItemHeight();
        if (isShowSelf) {
            TextView myselfView = new TextView(this);
            myselfView.setText(R.string.LBL_MYSELF);
            // Id -1 marks the self row. Team rows take their index in teamNames, so the third team
            // gets id 2.
            myselfView.setId(-1);
            myselfView.setTextSize(18);
            myselfView.setHeight(height);
            myselfView.setGravity(Gravity.CENTER_VERTICAL);
            listView.addView(myselfView, false);
        }
        for (int i = 0; i < teamNames.size(); i++) {
            TextView textView = new TextViewEx(this);
            textView.setText(teamNames.elementAt(i).getName());
            textView.setId(i);
            textView.setTextSize(18);
            textView.setHeight(height);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            listView.addView(textView, false);
        }
        // Weight 1 lets the list take the height left after the header and the Cancel button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        LinearLayout listviewLayout = new LinearLayout(this);
        listviewLayout.addView(listView);
        allView.addView(listviewLayout, params);

        Button button = new Button(this);
        button.setText(R.string.BTN_CANCEL);
        // The button is a third of getWidth(); a width of 480 gives a 160-wide button.
        button.setWidth(getWidth() / 3);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        allView.addView(button, buttonParams);
        allView.setPadding(10, 0, 10, 0);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }

        });
    }

    public int getHelpId() {
        return HelpManager.INDEX_TIMECARD;
    }

    public void onResume() {
        super.onResume();
        isShowSelf = TimecardManager.getInstance().isNextStatusVaild(nextStatus);
        teamNames = TeamcardManager.getInstance().getVaildTeamNames(nextStatus);
        // With no eligible team and no self row there is nothing to pick, so the screen closes at
        // once.
        if (teamNames.size() <= 0 && !isShowSelf) {
            finish();
        } else {
            // Any progress dialog still showing from an earlier action is dismissed before the
            // rebuild.
            dismissDialog();
            allView.removeAllViews();
            update();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        // The click's id is compared against the ids set in update(): -1 is the self row, and any
        // other id is used as an index into teamNames.
        if (id == -1) {
            showProgress(null, TimecardManager.getInstance().getIndicateMessage(nextStatus), null);
            // The status change runs off the UI thread behind the progress dialog, and the screen
            // closes only when selfStatusChange returns true.
            new Thread(new Runnable() {

                public void run() {

                    if (TimecardManager.getInstance().selfStatusChange(TeamListActivity.this, (byte) nextStatus)) {
                        finish();
                    }
                }

            }).start();
        } else {
            Intent intent = new Intent(this, TeamSettingActivity.class);
            // Extras passed on: "0" status, "1" team index, "2" team name.
            intent.putExtra(TimecardManager.SELECT_NEXT_STATUS, nextStatus);
            // The team's own id, not its list position, goes out as the team index.
            intent.putExtra(TeamcardManager.SELECT_TEAM_INDEX, (int) teamNames.get((int) id).getId());
            intent.putExtra(TeamcardManager.SELECT_TEAM_NAME, teamNames.get((int) id).getName());
            // Request code 0; onActivityResult closes this screen too when the settings screen
            // reports RESULT_OK.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Closes the progress dialog before showing the alert.
     */
    public void showMsg(String msg) {
        dismissDialog();
        Util.showAlert(msg);
    }

    public void doSelfForm(TxNode selfFormNode, Event changeEvent) {
        // Sets the given node as the form to display and logs a Timecard form invocation before
        // opening the form screen.
        FormManager.getInstance().setDisplayForm(selfFormNode);
        Util.addInvokeFormLog("Timecard");
        Util.startFormActivity(this);
    }

    public void formResultCallback(TxNode formNode) {
        // Applies the status change with the filled-in form values, then closes this screen.
        TimecardManager.getInstance().changeStatusWithFormVaule(nextStatus, formNode);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
