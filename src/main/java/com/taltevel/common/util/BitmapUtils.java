/*
 * Bitmap helpers for circular cropping, Matrix-based scaling and rotation, and encoding to Base64
 * JPEG or PNG bytes. compressToBitmap and compressToStream both go through compressToJpegBytes.
 * transformBitmap writes the static scale field, which every caller and thread shares, so read it
 * straight after the call.
 */
package com.taltevel.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.taltevel.common.net.http.codec.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	// 最近一次等比缩放所用的比例
	public static float scale;

	public static Bitmap toCircle(Bitmap source) {
		if (source == null)
			return null;
		Bitmap target = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.ARGB_8888);
		Rect dst = new Rect(0, 0, source.getWidth(), source.getHeight());
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The radius is half the smaller side; for 200x100 it is 50, so the whole circle fits.
		canvas.drawCircle(source.getWidth() / 2, source.getHeight()
				/ 2, Math.min(source.getWidth() / 2, source.getHeight() / 2),
				paint);
		// SRC_IN keeps source pixels only where the circle was painted, so everything outside the
		// circle stays transparent in the ARGB_8888 target.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, dst, dst, paint);
		return target;
	}

	/**
	 * 按目标宽度等比缩放
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		// With ratio 0 both axes use width / bitmap width, so height only has to be positive.
		return transformBitmap(bitmap, width, height, 0, 0);
	}

	/**
	 * @param ratio  0：按宽度等比缩放 1：按高度等比缩放 其他：宽高分别缩放
	 * @param rotate 旋转角度
	 */
	public static Bitmap transformBitmap(Bitmap bitmap, int width, int height,
			int ratio, int rotate) {
		// scale is reset to 1 first, so a null or invalid input, or the per-axis mode, leaves 1
		// instead of an earlier call's value.
		scale = 1f;
		if (bitmap == null || width <= 0 || height <= 0) {
			return null;
		}

		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		Matrix matrix = new Matrix();
		float scaleWidth = ((float) width / bmpWidth);
		float scaleHeight = ((float) height / bmpHeight);
		// Example: a 400x200 bitmap with width 100 and height 100 gives 0.25 and 0.5; ratio 0
		// applies 0.25 to both axes, producing 100x50.
		if (ratio == 0) {
			scale = scaleWidth;
			scaleHeight = scaleWidth;
		} else if (ratio == 1) {
			scale = scaleHeight;
			scaleWidth = scaleHeight;
		}
		matrix.postScale(scaleWidth, scaleHeight);

		// Rotation follows scaling, and createBitmap sizes the output to the transformed bounds;
		// true turns on filtering.
		matrix.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth,
				bmpHeight, matrix, true);
	}

	public static String bitmapToBase64(Bitmap bitmap) {

		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64Encoder.encode(bitmapBytes, 0);

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		if (recycle) {
			// Recycling comes after compress has written the bytes; with recycle true the caller
			// must not touch the bitmap again.
			bitmap.recycle();
		}
		byte[] bytes = os.toByteArray();
		try {
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * 将图片压缩至指定大小（KB）
	 * 
	 * @param bitmap
	 * @param kb
	 * @return
	 */
	public static Bitmap compressToBitmap(Bitmap bitmap, int kb) {
		InputStream is = compressToStream(bitmap, kb);
		return BitmapFactory.decodeStream(is);
	}

	public static InputStream compressToStream(Bitmap bitmap, int kb) {
		byte[] bytes = compressToJpegBytes(bitmap, kb);
		return new ByteArrayInputStream(bytes);
	}

	public static byte[] compressToJpegBytes(Bitmap bitmap, int kb) {
		int compressPercent = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		while (true) {
			byte[] bytes = baos.toByteArray();
			// Integer division means 51.9 KB counts as 51. Quality drops 100, 90 … 10, and at 10
			// the bytes are returned even if still over kb.
			if (bytes.length / 1024 > kb && compressPercent > 10) {
				baos.reset();
				compressPercent -= 10;
				bitmap.compress(Bitmap.CompressFormat.JPEG, compressPercent,
						baos);
			} else {
				return bytes;
			}
		}
	}

}
