/*
 * Decodes images scaled down at load time and draws new bitmaps from existing ones: a circle cut
 * from the centre for head images, and a chat image laid over a bubble drawable with rounded
 * corners inset by 4 dp. Both decode paths read the bounds first, pick a power-of-two sample size
 * from them, then decode again with that size. Bitmaps are saved as full-quality JPEG.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * Decodes the stream at a power-of-two sample size that keeps both sides at least the requested
	 * size.
	 */
	public static Bitmap decodeSampled(InputStream in, int reqWidth, int reqHeight) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(in, 64 * 1024);
		// The mark lets the stream be rewound after the bounds-only pass; reset throws if that
		// pass reads more than 64 MB.
		bis.mark(64 * 1024 * 1024);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bis, null, options);
		bis.reset();
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(bis, null, options);
	}

	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		// Keeps doubling while a further halving leaves both sides at or above the request:
		// 4000x3000 for 1000x1000 gives 2 (2000x1500), since 4 would make the height 750.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * A round copy of the bitmap, for head images.
	 */
	public static Bitmap createHeadBitmap(Context context, Bitmap source) {
		if (source == null) {
			return null;
		}
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Shifts the source so its centred square lands on the square result, e.g. a 300x200
		// source moves 50 px left.
		canvas.translate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		paint.setShader(shader);
		canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, size / 2f, paint);
		return result;
	}

	/**
	 * The image of a chat message inside its bubble: the bubble of the other side for an incoming
	 * message, our own otherwise.
	 */
	public static Bitmap createMessageBitmap(Context context, Bitmap source, boolean incoming) {
		if (source == null) {
			return null;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		int bubbleId = ResourceUtils.getDrawableId(context, incoming
				? "lib_image_message_other_to_me_background" : "lib_image_message_me_to_other_background");
		// With id 0 no bubble is drawn and only the rounded image remains.
		if (bubbleId != 0) {
			Drawable bubble = context.getResources().getDrawable(bubbleId);
			bubble.setBounds(0, 0, width, height);
			bubble.draw(canvas);
		}
		int inset = ActivityThemeUtils.dpToPx(context, 4);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The image is inset by 4 dp on every side, leaving a rim of the bubble around it, and the
		// same 4 dp is used as the corner radius.
		canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset), inset, inset, paint);
		return result;
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Quality 100 gives the least JPEG loss; the stream is closed in finally whether or
			// not compress succeeds.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			Logger.logError("BitmapUtils", "saveBitmap " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
