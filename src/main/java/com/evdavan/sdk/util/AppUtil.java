/*
 * Reads facts about the installed app from the package manager, its assets and its own APK file.
 * Each method catches its checked lookup or IO failure and returns 0, an empty string, false or
 * null instead of throwing. readApkSignInfo walks the APK from its end, using findCentralDirOffset
 * and read for little-endian slices.
 */
package com.evdavan.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AppUtil {

	private static final byte[] SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The channel id of this build: the integer meta-data "carrier" of the application, 0 when it
	 * has none.
	 */
	public static int getCarrier(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? 0 : metaData.getInt("carrier", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppName(Activity activity) {
		return String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
	}

	/**
	 * True when the assets hold dir/name.
	 */
	public static boolean fileExists(Context context, String dir, String name) {
		try {
			String[] files = context.getAssets().list(dir);
			// Lists only the direct entries of dir, so name must be a plain file name, matched
			// exactly.
			return files != null && Arrays.asList(files).contains(name);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The UTF-8 text of an asset, or null when it can't be read.
	 */
	public static String readAsset(Context context, String name) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.logWarn("AppUtil", "readAsset " + name, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The JSON object that the build put into the APK signing block (the id-value pairs before the
	 * zip central directory), or null when the APK has none.
	 */
	public static JSONObject readApkSignInfo(Context context) {
		RandomAccessFile apk = null;
		try {
			apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
			long centralDirOffset = findCentralDirOffset(apk);
			// At least 32 bytes must come before the central directory: the 24-byte block footer
			// and the 8-byte leading size.
			if (centralDirOffset < 32) {
				return null;
			}
			// The footer is the 8-byte block size followed by the 16-byte magic, and it ends right
			// where the central directory starts.
			ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
			byte[] magic = new byte[16];
			footer.position(8);
			footer.get(magic);
			if (!Arrays.equals(magic, SIG_BLOCK_MAGIC)) {
				return null;
			}
			long blockSize = footer.getLong(0);
			// The stored size counts everything after the leading 8-byte size field, so the block
			// starts that size plus 8 bytes before the central directory.
			long blockStart = centralDirOffset - blockSize - 8;
			if (blockStart < 0) {
				return null;
			}
			// The pairs lie between the leading size and the footer: blockSize minus the footer's
			// 24 bytes.
			ByteBuffer pairs = read(apk, blockStart + 8, (int) (blockSize - 24));
			while (pairs.remaining() >= 12) {
				long length = pairs.getLong();
				int valueStart = pairs.position() + 4;
				// Each pair is an 8-byte length, then a 4-byte id and length − 4 value bytes; a
				// length of 20 gives a 16-byte value and a step of 28 bytes. A length out of range
				// ends the scan.
				if (length < 4 || length > pairs.remaining()) {
					return null;
				}
				byte[] value = new byte[(int) length - 4];
				pairs.position(valueStart);
				pairs.get(value);
				// Only values starting with '{' are tried as JSON, and the first that parses is
				// returned.
				if (value.length > 0 && value[0] == '{') {
					try {
						return new JSONObject(new String(value, StandardCharsets.UTF_8));
					} catch (JSONException e) {
						// not a JSON value; the next pair may be
					}
				}
			}
		} catch (IOException e) {
			Logger.logWarn("AppUtil", "readApkSignInfo", e);
		} finally {
			if (apk != null) {
				try {
					apk.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static long findCentralDirOffset(RandomAccessFile apk) throws IOException {
		long length = apk.length();
		// The end record is 22 bytes plus a comment of at most 0xFFFF bytes, so it lies within
		// this tail; the scan runs backwards from its latest possible start.
		int tail = (int) Math.min(length, 0xFFFF + 22);
		ByteBuffer buffer = read(apk, length - tail, tail);
		for (int i = tail - 22; i >= 0; i--) {
			if (buffer.getInt(i) == 0x06054b50) {
				// Offset 16 of the end record holds the central directory offset as an unsigned
				// 32-bit value, hence the mask.
				return buffer.getInt(i + 16) & 0xFFFFFFFFL;
			}
		}
		return -1;
	}

	private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
		byte[] data = new byte[size];
		file.seek(offset);
		file.readFully(data);
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
