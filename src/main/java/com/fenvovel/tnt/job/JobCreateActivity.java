/*
 * Collects a new job's name and number for the job template passed in the intent, then creates the
 * job. The Next button validates both fields first. When JobUtil.isExistForm finds a form in the
 * template, the form is shown and formResultCallback later hands its filled node to back;
 * otherwise back runs at once with no form values. back asks JobManager to create the job, then
 * returns RESULT_OK and closes.
 */
package com.fenvovel.tnt.job;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.Form;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.ui.OnNoDoubleClickListener;
import com.fenvovel.tnt.util.Util;

public class JobCreateActivity extends TntActivity {
	TxNode selectedTemplate;
	String jobName;
	String jobNumber;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.TITLE_CREATE_JOB);

		setContentView(R.layout.createnewjob);
		selectedTemplate = Util.getTxNode(getIntent(), JobManager.SELECT_JOB_TP);

		Button btn = (Button) findViewById(R.id.createnewjobnext);
		btn.setOnClickListener(new OnNoDoubleClickListener() {
			public void onSingleClick(View v) {
				if (checkJobNameAndNumber() == true) {
					TxNode txNode = JobUtil.isExistForm(selectedTemplate);

					if (txNode != null) {
						FormManager.getInstance().setDisplayForm(
								Form.formFactory(txNode));
						Util.addInvokeFormLog("Job");
						Util.startFormActivity(JobCreateActivity.this);
					} else {
						back(null);
					}
				}
			}
		});
	}

	/**
	 * Checks the trimmed name, then the number, and alerts on the first empty one; the trimmed
	 * values are kept in fields because back uses them after the form returns.
	 */
	private boolean checkJobNameAndNumber() {
		EditText edit = (EditText) findViewById(R.id.newjobname);
		jobName = edit.getEditableText().toString().trim();

		if (jobName.length() == 0) {
			Util.showAlert(R.string.ALERT_JOB_NAME_EMPTY);
			return false;
		}

		edit = (EditText) findViewById(R.id.newjobnumber);
		jobNumber = edit.getEditableText().toString().trim();
		if (jobNumber.length() == 0) {
			Util.showAlert(R.string.ALERT_JOB_NUMBER_EMPTY);
			return false;
		}
		return true;
	}

	public int getHelpId() {
		return HelpManager.INDEX_JOB;
	}
	
    void back(TxNode formValueNode)
    {
    	JobManager.getInstance().createNewJobWithFormNode(selectedTemplate,
    			jobName, jobNumber, formValueNode);
    	setResult(RESULT_OK);
    	finish();
    }
    
    public void formResultCallback(TxNode formNode)
    {
    	back(formNode);
    }
}
