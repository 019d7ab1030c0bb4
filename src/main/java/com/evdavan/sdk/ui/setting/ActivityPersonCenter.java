/*
 * Hosts one fragment per launch: the fragment class and an optional argument bundle arrive as
 * intent extras, onInitData reads them, and onInitViews passes them to switchFragment. The static
 * helpers build these intents with FLAG_ACTIVITY_NEW_TASK, so a context that is not an activity
 * can start them, and the two phone helpers preset BindPhoneFragment arguments. Results for
 * request codes 8 to 11 are forwarded to the current fragment, and check returns the login flag
 * carried by the intent.
 */
package com.evdavan.sdk.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.BaseActivity;

public class ActivityPersonCenter extends BaseActivity implements LoginManager.LoginPrecheck {
	/**
	 * Defaults to true when the intent has no is_normal_login extra; check returns it.
	 */
	private boolean normalLogin = true;

	@Override
	protected void onInitData(Intent intent) {
		mFragmentClazz = (Class) intent
				.getSerializableExtra("fragmentClazz");
		normalLogin = intent.getBooleanExtra("is_normal_login", true);
		Bundle bundle = intent.getBundleExtra("KEY_BUNDLE");
		// With no bundle extra, mFragmentBundle keeps whatever the base class already holds.
		if (null != bundle) {
			mFragmentBundle = bundle;
		}
	}

	@Override
	protected void onInitViews() {
		switchFragment(mFragmentClazz, mFragmentBundle);
	}

	/**
	 * This form adds no bundle extra, so the fragment starts with the base class's default
	 * arguments.
	 */
	public static Intent createIntent(Context context, Class<? extends Fragment> clazz) {
		Intent intent = new Intent(context, ActivityPersonCenter.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fragmentClazz", clazz);
		return intent;
	}

	public static Intent createIntent(Context context, Class<? extends Fragment> clazz,
			Bundle bundle) {
		Intent intent = new Intent(context, ActivityPersonCenter.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fragmentClazz", clazz);
		intent.putExtra("KEY_BUNDLE", bundle);
		return intent;
	}
	
	public static void startPhoneBinding(Context context,boolean isNormalLogin) {
		Intent bindIntent = ActivityPersonCenter.createIntent(context,
				BindPhoneFragment.class);
		// The binding flow during login: type 3, source login, "12-1", and the login flag for
		// check. startPhoneVerify uses type 2, the game-name source and "12-3", and sets no flag,
		// so check returns true.
		bindIntent.putExtra("is_normal_login", isNormalLogin);
		Bundle bundle = new Bundle();
		bundle.putShort("extra_bind_phone_type", (short) 3);
		bundle.putString("source", CommonHelper.login);
		bundle.putString("dfgaAuthCodeType", "12-1");
		bindIntent.putExtra("KEY_BUNDLE", bundle);
		context.startActivity(bindIntent);
	}

	public static void startPhoneVerify(Context context) {
		Intent modifyPhoneIntent = ActivityPersonCenter.createIntent(context,
				BindPhoneFragment.class);
		Bundle bundle = new Bundle();
		bundle.putShort("extra_bind_phone_type", (short) 2);
		bundle.putString("source", CommonHelper.gameName);
		bundle.putString("dfgaAuthCodeType", "12-3");
		modifyPhoneIntent.putExtra("KEY_BUNDLE",bundle);
		context.startActivity(modifyPhoneIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 8:
		case 9:
		case 10:
			// Codes 8 to 10 are forwarded only on RESULT_OK; 11 is forwarded whatever the result;
			// all other codes go to the base class.
			if (resultCode == Activity.RESULT_OK) {
				getCurrentFragment().onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 11:
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public boolean check() {
		return normalLogin;
	}

}
