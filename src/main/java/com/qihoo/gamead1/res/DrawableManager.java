/*
 * Loads images stored as classpath resources, decodes them scaled from 240 dpi to the display's
 * density, and wraps them as nine-patch drawables whose padding is read from the bitmap's
 * nine-patch chunk; it also builds rounded, stroked fill shapes. init must run with a Context
 * before decoding for scaling to match the screen.
 */
package com.qihoo.gamead1.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class DrawableManager {
	private static DrawableManager instance;
	/**
	 * Shared by every caller of the singleton; the default equals inDensity below, so images
	 * decode unscaled until init replaces it.
	 */
	private static int targetDensity = 240;

	/**
	 * Color.parseColor throws IllegalArgumentException on a malformed string; the stroke width 5
	 * and the corner radius are raw pixels, not density-scaled.
	 */
	public static GradientDrawable createProgressShape(String strokeColor, String solidColor, int forDialogId) {
		int color = Color.parseColor(strokeColor);
		int fillColor = Color.parseColor(solidColor);

		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fillColor);
		shape.setCornerRadius(UIConstants1.Params.CornerRadius);
		shape.setStroke(5, color);
		return shape;
	}

	public static DrawableManager getInstance() {
		if (instance == null) {
			instance = new DrawableManager();
		}
		return instance;
	}

	// Reads a little-endian int from the chunk at the given offset
	private static int getInt(byte[] chunk, int offset) {
		// The top byte needs no mask because shifting by 24 discards its sign-extended bits; bytes
		// 0x10,0,0,0 give 16.
		return ((chunk[(offset + 0)] & 0xFF) | (chunk[(offset + 1)] & 0xFF) << 8
				| (chunk[(offset + 2)] & 0xFF) << 16 | chunk[(offset + 3)] << 24);
	}

	/**
	 * The chunk must be non-null and at least 28 bytes long, or this throws.
	 */
	public static void readPaddingFromChunk(byte[] chunk, Rect padding) {
		padding.left = getInt(chunk, 12);
		padding.right = getInt(chunk, 16);
		padding.top = getInt(chunk, 20);
		padding.bottom = getInt(chunk, 24);
	}

	/**
	 * A missing resource makes getResourceAsStream return null, the read then fails, and the
	 * caught exception leaves the result null.
	 */
	public Bitmap getImageFromSrcFile(String fileName) {
		Bitmap bitmap = null;

		if (!TextUtils.isEmpty(fileName)) {
			int total = 0;

			DataInputStream is = null;
			ByteArrayOutputStream byteArrayOutputStream = null;

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With densityDpi 480, a 100-pixel-wide image decodes 200 pixels wide.
				options.inTargetDensity = targetDensity;
				options.inDensity = 240;

				is = new DataInputStream(getClass().getResourceAsStream(
						fileName));
				byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];

				while (true) {
					int count = is.read(buffer);
					if (-1 == count)
						break;
					byteArrayOutputStream.write(buffer, 0, count);

					total += count;
				}

				bitmap = BitmapFactory.decodeByteArray(
						byteArrayOutputStream.toByteArray(), 0, total, options);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
					if (byteArrayOutputStream != null)
						byteArrayOutputStream.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return bitmap;
	}

	/**
	 * 得到指定文件的9patch drawable
	 */
	public NinePatchDrawable getNineDrawableFromSrcFile(Context context,
			String fileName) {
		NinePatchDrawable d = null;
		Bitmap bmp = getImageFromSrcFile(fileName);

		if (bmp != null) {
			// Null when the image holds no nine-patch data, which readPaddingFromChunk cannot
			// accept.
			byte[] chunk = bmp.getNinePatchChunk();
			Rect rect = new Rect();
			DrawableManager.readPaddingFromChunk(chunk, rect);
			d = new NinePatchDrawable(context.getResources(), bmp, chunk, rect,
					null);
		}
		return d;
	}

	public void init(Context c) {
		targetDensity = c.getResources().getDisplayMetrics().densityDpi;
	}
}
