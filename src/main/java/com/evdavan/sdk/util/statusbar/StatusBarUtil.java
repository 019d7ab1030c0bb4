package com.evdavan.sdk.util.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar of the SDK screens: drawn over by the content, transparent, and light or dark icons.
 */
public class StatusBarUtil {

	/**
	 * Full screen: the status bar is translucent over the content.
	 */
	public static void setTranslucent(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	/**
	 * Not full screen: the content is laid out under a transparent status bar.
	 */
	public static void setStatusBar(Activity activity) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	/**
	 * Dark icons on a light status bar, or light icons when dark is false.
	 */
	public static void setStatusBarDarkMode(Activity activity, boolean dark) {
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		if (dark) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decor.setSystemUiVisibility(flags);
	}

	/**
	 * Moves the title below the status bar drawn over it.
	 */
	public static void adjustStatusBar(View titleLayout) {
		if (titleLayout == null) {
			return;
		}
		int id = titleLayout.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int height = id > 0 ? titleLayout.getResources().getDimensionPixelSize(id) : 0;
		titleLayout.setPadding(titleLayout.getPaddingLeft(), height, titleLayout.getPaddingRight(),
				titleLayout.getPaddingBottom());
	}
}
