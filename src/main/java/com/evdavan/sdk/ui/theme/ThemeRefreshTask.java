/*
 * A ThemeLoadTask with an empty onLoaded, used for the fragment's first load.
 */
package com.evdavan.sdk.ui.theme;

class ThemeRefreshTask extends ThemeDetailFragment.ThemeLoadTask {
	ThemeRefreshTask(ThemeDetailFragment fragment, boolean refresh) {
		fragment.super(refresh);
	}

	@Override
	void onLoaded() {
	}
}
