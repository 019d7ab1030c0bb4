package com.evdavan.sdk.util;

import android.content.Context;
import android.view.View;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;

import java.lang.reflect.Field;

/**
 * Binds the @ViewMapping fields of a target to the views of an inflated layout, looking each id up
 * by its name.
 */
public class ViewInjector {

	/**
	 * Binds the fields of the target's class and its superclasses, up to and including the one
	 * that carries @ViewMappingLimit, or, without one, up to the framework's classes.
	 */
	public static void inject(Object target, View root) {
		int layers = Integer.MAX_VALUE;
		int depth = 1;
		for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass(), depth++) {
			if (c.isAnnotationPresent(ViewMappingLimit.class)) {
				layers = depth;
				break;
			}
		}
		inject(target, root, layers);
	}

	/**
	 * Binds the fields of at most layers classes, starting with the target's own class.
	 */
	public static void inject(Object target, View root, int layers) {
		Context context = root.getContext();
		Class<?> c = target.getClass();
		for (int i = 0; i < layers && c != null && !isFrameworkClass(c); i++, c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewMapping mapping = field.getAnnotation(ViewMapping.class);
				if (mapping == null) {
					continue;
				}
				int id = context.getResources().getIdentifier(mapping.str_ID(), mapping.type(), context.getPackageName());
				try {
					field.setAccessible(true);
					field.set(target, root.findViewById(id));
				} catch (IllegalAccessException e) {
					Logger.logError("ViewInjector", "inject " + field.getName(), e);
				}
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.");
	}
}
