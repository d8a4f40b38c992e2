/*
 * Shows the reject-comment screen. Submit reads the comment, trims it, returns it in the result
 * intent under JobManager.REJECT_RESON with RESULT_OK, and closes the screen, so the caller
 * receives the reason in its activity result.
 */
package com.fenvovel.tnt.job;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;

public class JobRejectActivity extends TntActivity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle bundle) {       
       super.onCreate(bundle);

       setTitle(R.string.TITLE_REJECT_COMMENT);
	    setContentView(R.layout.jobrejectcomment);
	   
	    // submit button
		Button submitButton = (Button) findViewById(R.id.rejectsubmitbutton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText rejectText = (EditText) findViewById(R.id.jobrejectcomment);
        String comment = rejectText.getEditableText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra(JobManager.REJECT_RESON, comment);
        setResult(RESULT_OK, intent);
        finish();
      }
	    });
	    
    }

	/**
	 * Selects the job help entry for this screen.
	 */
	public int getHelpId() {
		
		return HelpManager.INDEX_JOB;
	}

}
