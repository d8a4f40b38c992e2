/*
 * Lists the saved entries of the selected form, each row showing a name and a save time. The
 * history node is loaded once in onCreate and shared by every action, and selectIndex holds the
 * tapped row for the menu that follows. The menu offers preview, which opens FormPreviewActivity
 * for that row, use, which hands the saved values to FormManager and closes the list, and delete,
 * which removes the entry and rebuilds or closes the list. An OK result from the preview also
 * closes the list.
 */
package com.fenvovel.tnt.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.ui.FixedSizeAlertDialog;
import com.fenvovel.tnt.ui.SmartAdapter;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class FormHistoryListActivity extends TntListActivity implements AdapterView.OnItemClickListener,
    DialogInterface.OnClickListener {

    /**
     * Menu codes equal the positions of the labels in options, which is how onClick maps the
     * tapped item back to an action.
     */
    private static final byte MENU_PREVIEW = 0;

    private static final byte MENU_USEFORM = MENU_PREVIEW + 1;

    private static final byte MENU_DELETE = MENU_USEFORM + 1;

    int selectIndex;

    TxNode formValueNode;

    String[] options;

    /**
     * Intent extra key carrying the selected row index to FormPreviewActivity.
     */
    public static final String SELECT_ITEM = "@1";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        options = new String[] {getString(R.string.MENU_PREVIEW), getString(R.string.MENU_USEFORM),
            getString(R.string.MENU_DELETE)};

        setTitle(R.string.TITLE_FORM_HISTORY);
        super.setContentView(R.layout.formhistorylist);
        // The history record is loaded once here; delete edits this same node, so init can redraw
        // from it without reloading.
        formValueNode = FormHistoryManager.getInstance().load();

        init();

        registerForContextMenu(getListView());

    }

    @Override
    public int getHelpId() {
        return HelpManager.INDEX_FORM;
    }

    public void init() {
        SmartAdapter adapter = new SmartAdapter();

        Vector<String> nameVector = new Vector<String>();
        Vector<String> timeVector = new Vector<String>();

        // Fills two parallel vectors, one name and one formatted time per saved entry, in child
        // order, so row i matches child i.
        FormHistoryManager.getInstance().parse(formValueNode, nameVector, timeVector);

        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                          LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.gravity = Gravity.CENTER_VERTICAL;

        // Each row inflates a two-line item and is added in order, keeping list positions equal to
        // child indexes in formValueNode.
        for (int i = 0; i < nameVector.size(); i++) {
            View item = View.inflate(this, R.layout.twolineitem, null);
            TextView name = (TextView) item.findViewById(R.id.twolinesubject);

            name.setText(nameVector.get(i));
            TextView time = (TextView) item.findViewById(R.id.twolinesubtitle);
            time.setText(timeVector.get(i));

            adapter.addView(item);
        }
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored because the action is chosen later in a separate dialog callback.
        selectIndex = position;

        new AlertDialog.Builder(this).setTitle(R.string.NAVIGATION_MENU_TITLE)
            .setItems(options, this).create().show();

    }

    /**
     * which is the index of the tapped menu item, matching the MENU_ constants.
     */
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case MENU_PREVIEW: {
                Intent intent = new Intent(FormHistoryListActivity.this, FormPreviewActivity.class);
                intent.putExtra(SELECT_ITEM, selectIndex);
                this.startActivityForResult(intent, 0);
                break;
            }
            case MENU_USEFORM: {
                final TxNode savedValueNode =
                    FormHistoryManager.getInstance().getSavedFormNode(formValueNode, selectIndex);

                // Using a saved entry replaces whatever the user has entered in the current form,
                // so a confirmation is shown first when it is filled.
                if (FormManager.getInstance().isCurrentFormFilled()) {
                    FixedSizeAlertDialog.makeBuilder(Util.replaceTag(R.string.ALERT_REPLACE,
                                        FormManager.getInstance().getCurrentForm().getName()),
                                        this).setPositiveButton(R.string.BTN_OK,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                showValueFormActivity(savedValueNode);
                                            }
                                        }).setNegativeButton(R.string.BTN_CANCEL, null).show();
                } else {
                    showValueFormActivity(savedValueNode);
                }
                break;
            }
            case MENU_DELETE: {
                FixedSizeAlertDialog.makeBuilder(R.string.MSG_DELETE_SAVED_FORM_CONFIRMATION,
                                    this).setPositiveButton(R.string.BTN_YES,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // Delete persists the smaller node right away and
                                            // updates the file data reference count for the
                                            // removed entry.
                                            FormHistoryManager.getInstance().delete(formValueNode,
                                                selectIndex);

                                            // An empty history leaves nothing to show, so the
                                            // screen closes; otherwise the rows are rebuilt to
                                            // match the new indexes.
                                            if (formValueNode.childrenSize() == 0) {
                                                finish();
                                            } else {
                                                init();
                                            }
                                        }
                                    }).setNegativeButton(R.string.BTN_NO, null).show();
            }
        }
    }

    /**
     * Sets RESULT_OK and finishes before handing the node to FormManager, so the caller sees this
     * list closed with a positive result.
     */
    void showValueFormActivity(TxNode valueNode) {

        setResult(RESULT_OK, null);
        finish();
        FormManager.getInstance().useSavedValue(valueNode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the preview screen closes this list as well.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Draws its text cut with an ellipsis to twice the view width, which fits about two lines.
     */
    class TwoLineTextView extends TextView {
        String text;

        public TwoLineTextView(Context context) {
            super(context);
        }

        public void setTextString(String text) {
            super.setText(text);
            this.text = text;
        }

        protected void onDraw(Canvas canvas) {
            CharSequence ellipsizedText =
                TextUtils.ellipsize(text, getPaint(), getWidth() << 1, TextUtils.TruncateAt.END,
                                    true, null);
            // setText is skipped when the text is unchanged, since setting it inside every draw
            // would trigger further layout and redraws.
            if (!ellipsizedText.equals(getText())) {
                setText(ellipsizedText);
            }
            super.onDraw(canvas);
        }
    }

}
