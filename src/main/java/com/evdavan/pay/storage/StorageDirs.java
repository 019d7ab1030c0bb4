/*
 * Builds and creates the SDK's storage directories, all kept under a laohulib folder. resolveDir
 * uses shared external storage whenever it is mounted and falls back to a private app directory.
 * externalFilesDirPath and getFilesDirPath use the app-specific external files directory, and only
 * when storage is mounted, that directory exists and enabled is true. checkWritable sets enabled
 * by writing a probe file, so it should run before the enabled checks matter. Each path getter
 * creates the directory before returning its path.
 */
package com.evdavan.pay.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evdavan.sdk.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件目录辅助类。目录规则：
 * <ul>
 * <li>SDK相关的文件统一放在一个根目录下</li>
 * </ul>
 */
public class StorageDirs {
	private static final String TAG = StorageDirs.class.getSimpleName();

	/**
	 * Starts true, so the external paths are used until checkWritable finds storage unwritable;
	 * resolveDir never reads it.
	 */
	private static boolean enabled = true;/* 是否使用外部存储目录，某些机型外部存储目录不可用 */

	/**
	 * Only the mount state is checked here, not enabled.
	 */
	private static String resolveDir(Context ctx, String dirName) {
		String dirPath;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// if there is external storage, then use it
			dirPath = externalDirPath(dirName);
		} else {
			dirPath = internalDirPath(ctx, dirName);
		}

		createNewDir(dirPath);

		return dirPath;
	}

	private static String externalDirPath(String dirName) {
		String rootDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Example: "images/" gives <external root>/laohulib/images/; a null or empty name gives
		// the laohulib folder itself.
		String rootSdkDir = rootDir + "/laohulib/";
		String dir = rootSdkDir + (TextUtils.isEmpty(dirName) ? ""
				: dirName);

		createNewDir(dir);
		return dir;
	}

	private static String internalDirPath(Context ctx, String dirName) {
		// A private directory obtained from Context.getDir under the package name; used when
		// external storage cannot be.
		String rootDir = ctx.getDir(ctx.getPackageName(), Context.MODE_PRIVATE)
				.getAbsolutePath();
		String rootSdkDir = rootDir + "/laohulib/";
		String dir = rootSdkDir + (TextUtils.isEmpty(dirName) ? ""
				: dirName);

		createNewDir(dir);
		return dir;
	}

	private static String externalFilesDirPath(Context ctx, String dirName) {
		String dir;
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				&& ctx.getExternalFilesDir("laohulib") != null
				&& isEnabled()) {
			String rootDir = ctx.getExternalFilesDir("laohulib")
					.getAbsolutePath();
			// The name is joined with "/"; for example "backup/" gives <app external
			// files>/laohulib/backup/.
			dir = rootDir + (TextUtils.isEmpty(dirName) ? "" : "/" + dirName);
		} else {
			dir = internalDirPath(ctx, dirName);
		}

		createNewDir(dir);
		return dir;
	}

	public static String getInternalDir(Context ctx, String dirName) {
		return internalDirPath(ctx, dirName);
	}

	public static String getDir(Context ctx, String dirName) {
		return resolveDir(ctx, dirName);
	}

	public static String getRootDir(Context ctx) {
		// A null name selects the laohulib folder itself. PreferencesCache looks there for old
		// preference files.
		return getDir(ctx, null);
	}

	public static String getImagesDir(Context ctx) {
		return externalFilesDirPath(ctx, "images/");
	}

	/**
	 * 获取domeDir的目录结构，如果不存在则创建
	 */

	public static String getFilesDirPath(Context ctx, String domeDir) {
		String dir;
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				&& ctx.getExternalFilesDir("laohulib") != null
				&& isEnabled()) {
			String rootDir = ctx.getExternalFilesDir("laohulib")
					.getAbsolutePath();
			// Same choice as externalFilesDirPath, but the fallback sits under getFilesDir()
			// instead of the getDir directory.
			dir = rootDir + (TextUtils.isEmpty(domeDir) ? "" : "/" + domeDir);
		} else {
			String rootDir = ctx.getFilesDir().getAbsolutePath();
			dir = rootDir + "/laohulib/"
					+ (TextUtils.isEmpty(domeDir) ? "" : "/" + domeDir);
		}

		createNewDir(dir);
		return dir;
	}

	/**
	 * 获取图片消息缓存的目录结构 如images/tempMessageImage， 假如不存在则会自动创建
	 */
	public static String getTempImageDir(Context ctx) {
		return externalFilesDirPath(ctx, "images/tempMessageImage/");
	}

	/**
	 * 获取备份的目录 如backup， 假如不存在则会自动创建
	 */
	public static String getBackupDir(Context ctx) {
		return externalFilesDirPath(ctx, "backup/");
	}

	/**
	 * A null path throws IllegalArgumentException. mkdirs builds missing ancestors, then mkdir
	 * creates the last level. Their results are ignored, so the path is returned even when
	 * creation fails.
	 */
	public static void createNewDir(String dirPath) {

		if (dirPath == null) {
			throw new IllegalArgumentException("createNewDir dirPath is Null");
		}

		File dir = new File(dirPath);
		if (!dir.exists()) {
			File parentDir = dir.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}

			dir.mkdir();
		}

	}

	/**
	 * 测试外部存储可读写状态
	 */
	public static void checkWritable() {
		// Runs only when storage is mounted; otherwise enabled keeps its previous value.
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			FileOutputStream outputStream = null;
			try {
				String rootDir = externalDirPath(null);
				createNewDir(rootDir);
				File tempFile = new File(rootDir, "laohulib.temp");
				// An existing probe is deleted first, so that this run really creates a new file.
				if (FileUtil.exists(tempFile)) {
					FileUtil.delete(tempFile);
					tempFile = new File(rootDir, "laohulib.temp");
				}
				outputStream = new FileOutputStream(tempFile);
				outputStream.close();
				outputStream = null;
				// Reached only after the probe file was created and closed.
				enabled = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure turns the external files paths off, so they fall back to internal
				// storage.
				enabled = false;
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static boolean isEnabled() {
		return enabled;
	}
}
