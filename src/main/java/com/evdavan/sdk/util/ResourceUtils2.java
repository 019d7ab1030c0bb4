package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resource values by name, from the context's own package.
 */
public class ResourceUtils2 {

	public static Drawable getDrawable(Context context, String name) {
		return context.getResources().getDrawable(ResourceUtils.getDrawableId(context, name));
	}

	public static int getColor(Context context, String name) {
		return ResourceUtils.getColorValue(context, name);
	}
}
