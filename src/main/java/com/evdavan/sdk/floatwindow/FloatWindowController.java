package com.evdavan.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdavan.sdk.FloatWindowHelper;

import java.lang.ref.WeakReference;

/**
 * Puts the float view into the content of the game activity and takes it out again. It is shown
 * only while it is visible (after login, not while paying) and the game has not hidden it.
 */
public class FloatWindowController {

	private static final FloatWindowController INSTANCE = new FloatWindowController();

	private boolean visible;
	private WeakReference<Activity> host = new WeakReference<Activity>(null);
	private FloatView floatView;

	public static FloatWindowController getInstance() {
		return INSTANCE;
	}

	/**
	 * Makes the view visible, in the given activity or else in the last game activity.
	 */
	public void show(Context context) {
		visible = true;
		Activity activity = context instanceof Activity ? (Activity) context : host.get();
		if (activity != null) {
			attach(activity);
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		Activity activity = host.get();
		if (visible && activity != null) {
			attach(activity);
		} else if (!visible) {
			detach();
		}
	}

	public FloatView getFloatView() {
		return floatView != null && floatView.getParent() != null ? floatView : null;
	}

	public void setHost(Activity activity) {
		host = new WeakReference<Activity>(activity);
	}

	/**
	 * Makes the activity the host and shows the view in it when it may be shown.
	 */
	public void attach(Activity activity) {
		setHost(activity);
		FloatWindowHelper helper = FloatWindowHelper.getInstance();
		if (!visible || helper.isHidden() || activity.isFinishing()) {
			detach();
			return;
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null || (floatView != null && floatView.getParent() == content)) {
			return;
		}
		detach();
		floatView = new FloatView(activity, helper.isUseSmallFloatView(), helper.isFloatViewMenuHorizontal());
		floatView.setCanAdsorbMove(helper.getCanAdsorbMove());
		floatView.setDirection(helper.getDirection());
		floatView.setDirectionY(helper.getDirectionY());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (helper.isSupportCutout()) {
			int inset = helper.getCutoutInset(activity);
			params.leftMargin = inset;
			params.rightMargin = inset;
		}
		content.addView(floatView, params);
		helper.requestFloatConfig(activity);
	}

	public void detach() {
		if (floatView != null && floatView.getParent() != null) {
			((ViewGroup) floatView.getParent()).removeView(floatView);
		}
		floatView = null;
	}
}
