/*
 * Builds a loading dialog in code, with no layout resource: a horizontal row of spinner, message
 * and cancel button on a white background, using the LibDialog style when it exists and the shared
 * window style.
 */
package com.evdavan.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtil {

	/**
	 * A loading dialog with a spinner, the message and a cancel button that calls the listener.
	 * It is not cancelable by back or outside taps.
	 */
	public static Dialog createLoadingDialog(Context context, String message, View.OnClickListener cancelListener) {
		int style = ResourceUtils.getStyleId(context, "LibDialog");
		// With a style id of 0 the default dialog theme is used.
		Dialog dialog = style != 0 ? new Dialog(context, style) : new Dialog(context);
		// The title feature must be requested before setContentView, or the call throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = ActivityThemeUtils.dpToPx(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(0xFFFFFFFF);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(0xFF333333);
		text.setPadding(padding, 0, padding, 0);
		layout.addView(text);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(cancelListener);
		layout.addView(cancel);
		dialog.setContentView(layout);
		// With back and outside taps both off, the dialog stays until the caller dismisses it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		ActivityThemeUtils.applyWindowStyle(dialog.getWindow());
		return dialog;
	}
}
