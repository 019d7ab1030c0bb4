/*
 * Looks up resources by name and type in the context's own package through getIdentifier,
 * returning either the id or the resolved value.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 取值辅助类 这里假定所有资源都是在同一包中的 这样使用他人的resources 肯定要抛异常的
 * 
 */
public class ResourceUtils {

	private static int getResourceId(Context context, String name, String type) {
		// getIdentifier returns 0 for an unknown name, so the id getters return 0 rather than
		// failing.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getStyleId(Context context, String name) {
		return getResourceId(context, name, "style");
	}
	
	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return getResourceId(context, name, "drawable");
	}

	public static Drawable getDrawable(Context context, String name) {
		// The value getters pass that 0 on, and Resources then throws NotFoundException for a
		// missing name; this is the getDrawable overload without a theme.
		return context.getResources().getDrawable(ResourceUtils.getDrawableId(context, name));
	}

	public static int getViewId(Context context, String name) {
		return getResourceId(context, name, "id");
	}

	public static int getColorValue(Context context, String name) {
		return context.getResources().getColor(getResourceId(context, name, "color"));
	}
	
	public static int getColorId(Context context, String name) {
		return getResourceId(context, name, "color");
	}

	public static int getAnimId(Context context, String name) {
		return getResourceId(context, name, "anim");
	}

	public static String getString(Context context, String name) {
		// A missing string name throws NotFoundException, and the permission requests that build
		// their messages from here do not catch it.
		return context.getResources().getString(getResourceId(context, name, "string"));
	}
}
