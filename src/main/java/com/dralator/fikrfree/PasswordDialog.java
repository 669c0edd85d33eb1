package com.dralator.fikrfree;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

/**
 * Dialog subclass whose only change is ignoring the back key.
 */
public class PasswordDialog extends Dialog{

	public PasswordDialog(Context context) {
		super(context);
	}
	
	// The back key is ignored so the dialog cannot be dismissed with it.
	@Override
	public void onBackPressed() {
		Log.i("Dialog", "Disabled");
	}

}
