/*
 * Gives out one SharedPreferences object per name, backed by an XML file in the app's files
 * directory. Each object is built by calling the platform's own preferences implementation by
 * reflection, then cached for the life of the process. On the first use of a name whose file is
 * missing, a file left under StorageDirs' root directory is moved into place.
 */
package com.evdavan.pay.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

/**
 * Hands out SharedPreferences whose XML files live under the app's private files directory rather
 * than the app's usual preferences folder.
 */
public class PreferencesCache {
	/**
	 * Created lazily under the class lock. The first object built for a name is returned for every
	 * later call, whatever Context is passed.
	 */
	private static ArrayMap<String, SharedPreferences> cache;

	public static final PreferencesCache INSTANCE = new PreferencesCache();

	private PreferencesCache() {
	}

	public static PreferencesCache getInstance() {
		return INSTANCE;
	}

	public SharedPreferences getSharedPreferences(Context context, String name) {
		SharedPreferences pref = null;
		try {
			synchronized (PreferencesCache.class) {
				if (cache == null) {
					cache = new ArrayMap<String, SharedPreferences>();
				}
				pref = cache.get(name);
				if (pref == null) {
					// Any failure is printed and null is returned, and nothing is cached, so the
					// next call tries again. That includes reflection errors and the
					// IllegalArgumentException that getPrefsFile throws for a name containing a
					// path separator.
					Class clazz = Class.forName("android.app.SharedPreferencesImpl");
					Class[] parameterTypes = new Class[]{File.class, int.class};
					Constructor mConstructor = clazz.getDeclaredConstructor(parameterTypes);
					mConstructor.setAccessible(true);
					Object[] parameter = new Object[]{getPrefsFile(context, name), Context.MODE_PRIVATE};
					pref = (SharedPreferences) mConstructor.newInstance(parameter);
					cache.put(name, pref);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return pref;
	}

	private File getPrefsFile(Context context, String name) {
		if (name.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException(
					"File " + name + " contains a path separator");
		}
		// Example: the name "settings" maps to settings.xml directly inside getFilesDir().
		File file = new File(context.getFilesDir(), name + ".xml");
		if (!file.exists()) {
			// Settings that earlier versions wrote under StorageDirs.getRootDir move here once.
			moveOldFile(new File(StorageDirs.getRootDir(context), name + ".xml"), file);
		}
		return file;
	}

	private static void moveOldFile(File old, File file) {
		if (!old.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(old); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at end of file, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// On a failed copy the partial new file is deleted and the old file kept, so the next
			// lookup tries the move again.
			file.delete();
			return;
		}
		// The old file is removed only after a complete copy.
		old.delete();
	}
}
