/*
 * Shows a one-button dialog. The factory methods store the title, content, button text and
 * optional title flag in the arguments bundle, and onCreateView inflates the layout, injects the
 * views and binds those values. A button press dismisses the dialog and then forwards the click to
 * the listener set by the caller.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ViewInjector;

public class TipsDialogFragment extends DialogFragment {
	@ViewMapping(str_ID ="lib_common_title", type="id")
	private TextView titleView;
	@ViewMapping(str_ID ="lib_common_content", type="id")
	private TextView contentView;
	@ViewMapping(str_ID ="lib_common_btn", type="id")
	private Button confirmButton;
	private static final String KEY_TITLE = "KEY_TITLE";
	private static final String KEY_CONTENT = "KEY_CONTENT";
	private static final String KEY_BUTTON = "KEY_BUTTON";
	private static final String KEY_HAS_TITLE = "KEY_HAS_TITLE";

	/**
	 * Stores no title flag, so bindArguments falls back to true and the title stays visible.
	 */
	public static TipsDialogFragment newInstance(Context context, String title, String content, String button){
		TipsDialogFragment dialogFragment = new TipsDialogFragment();
		dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, CommonHelper.getStyleId(context, "LibCommonDialog"));
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE,  title);
		bundle.putString(KEY_CONTENT, content);
		bundle.putString(KEY_BUTTON,button);

		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	/**
	 * Stores no title text; when hasTitle is false the empty title view is hidden with GONE, so it
	 * takes no space.
	 */
	public static TipsDialogFragment newInstanceWithTitleFlag(Context context,
																   String content, String button, boolean hasTitle) {
		TipsDialogFragment dialogFragment = new TipsDialogFragment();
		dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME,
				CommonHelper.getStyleId(context, "LibCommonDialog"));
		Bundle bundle = new Bundle();
		bundle.putString(KEY_CONTENT, content);
		bundle.putString(KEY_BUTTON, button);
		bundle.putBoolean(KEY_HAS_TITLE, hasTitle);

		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view=inflater.inflate(CommonHelper.getLayoutId(getContext(), "lib_common_dialog_one_btn"),null);
		ViewInjector.inject(this, view);
		bindArguments(getArguments(), view);
		return view;
	}
	/**
	 * Any key that is missing from the bundle is shown as an empty string.
	 */
	private void bindArguments(Bundle args, View view) {
		titleView.setText(args.getString(KEY_TITLE, ""));
		contentView.setText(args.getString(KEY_CONTENT, ""));
		confirmButton.setText(args.getString(KEY_BUTTON, ""));

		if (args.getBoolean(KEY_HAS_TITLE, true)) {
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so the listener acts after the
				// dialog has been closed.
				dismiss();
				if(clickListener!=null){
					clickListener.onClick(v);
				}
			}
		});
	}
	/**
	 * Kept only in this field and not in the arguments, so it has to be set on each instance
	 * before the button is pressed.
	 */
	private View.OnClickListener clickListener;
	public void setClickListener(View.OnClickListener listener){
		clickListener=listener;
	}
}
