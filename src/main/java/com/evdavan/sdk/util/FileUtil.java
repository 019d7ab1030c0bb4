package com.evdavan.sdk.util;

import java.io.File;

public class FileUtil {

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean delete(File file) {
		if (!exists(file)) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
