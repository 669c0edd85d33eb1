/*
 * Shows the share screen, where tapping the SMS icon starts SendSmsActivity. Pressing Back sets
 * MainActivity.passwordDialog to true before the default back handling runs.
 */
package com.dralator.fikrfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ShareActivity extends Activity {
	
	ImageView sendSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		
		sendSms = (ImageView) findViewById(R.id.share_sms);
		sendSms.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(ShareActivity.this, SendSmsActivity.class));
			}
		});
	}

	@Override
	public void onBackPressed() {
		MainActivity.passwordDialog = true;
		super.onBackPressed();
		
	}
}
