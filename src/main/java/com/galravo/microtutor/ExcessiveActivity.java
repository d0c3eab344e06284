/*
 * Decides the first screen at launch: any stored guridflag leads to LogoActivity, and none leads
 * to GuridActivity. It finishes itself so it does not stay on the back stack.
 */
package com.galravo.microtutor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 *	过渡界面 
 */
public class ExcessiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only presence matters, so any stored value counts, not just "true".
		String guridflag = MyApplication.mSharedPreferences.getString("guridflag",null);
		
		if (guridflag != null) {
			Intent intent = new Intent();
			intent.setClass(ExcessiveActivity.this, LogoActivity.class);
			startActivity(intent);
			finish();
		} else if (guridflag == null) {
			Intent intent = new Intent();
			intent.setClass(ExcessiveActivity.this, GuridActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
