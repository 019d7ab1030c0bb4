package com.evdavan.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evdavan.sdk.EvdavanConfig;

/**
 * Window settings of the SDK screens and dialogs: full screen, immersive bars and sizes.
 */
public class ActivityThemeUtils {

	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void applyFullScreen(Activity activity, boolean fullScreen) {
		if (fullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * The SDK screens float over the game: the window has no background of its own and resizes
	 * for the keyboard.
	 */
	public static void applyTheme(Activity activity) {
		applyTheme(activity.getWindow());
	}

	public static void applyTheme(Dialog dialog) {
		applyTheme(dialog.getWindow());
	}

	private static void applyTheme(Window window) {
		if (window == null) {
			return;
		}
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Hides the status and navigation bars until the user swipes them in.
	 */
	public static void applyImmersive(Window window) {
		if (window == null) {
			return;
		}
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * A dialog window keeps the game's full screen setting.
	 */
	public static void applyWindowStyle(Window window) {
		if (window == null) {
			return;
		}
		if (EvdavanConfig.getInstance().isFullScreenPref(window.getContext())) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void applyDialogImmersive(Dialog dialog) {
		if (dialog != null) {
			applyWindowStyle(dialog.getWindow());
		}
	}

	/**
	 * True when the real screen is larger than the area given to apps, that is when a navigation bar
	 * takes part of it.
	 */
	public static boolean hasNavigationBar(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Point realSize = new Point();
		display.getSize(size);
		display.getRealSize(realSize);
		return realSize.x != size.x || realSize.y != size.y;
	}

	public static int getNavigationBarHeight(Context context) {
		int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
