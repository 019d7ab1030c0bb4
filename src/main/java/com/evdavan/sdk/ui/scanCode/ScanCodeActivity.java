/*
 * Hosts a fragment chosen by the launching intent: start puts ScanCodeFragment's class into the
 * extras, onInitData reads it back into mFragmentClazz, and onInitViews switches to it.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseActivity;

public class ScanCodeActivity extends BaseActivity {
	private static final String TAG = ScanCodeActivity.class.getSimpleName();
	
	@Override
	protected void onInitData(Intent intent) {
		super.onInitData(intent);
		mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
	}
	
	@Override
	protected void onInitViews() {
		switchFragment(mFragmentClazz, null);
	}
	
	public static void start(Context context){
		Intent intent=createIntent(context, ScanCodeFragment.class);
		// Needed because the context passed in may not be an Activity, and Android requires this
		// flag to start an activity from such a context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	private static Intent createIntent(Context context, Class<? extends Fragment> clazz) {
		Intent intent = new Intent(context, ScanCodeActivity.class);
		intent.putExtra("fragmentClazz", clazz);
		return intent;
	}
}
