/*
 * Static bitmap tools for decoding, reshaping and compositing pictures. The decoders pick the
 * pixel format from highQuality, and the round-corner and overlay methods do the same for their
 * output. blurBitmap with reuse and overlayAt with recycle are the ones that change or free their
 * inputs. All the scale variants end in scaleBitmap(Bitmap, int, int).
 */
package com.quarovan.makeimageqin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// 图片处理工具
public class BitmapHelper {

	// 解码文件，文件不存在时返回null；高质量ARGB_8888，否则RGB_565
	public static Bitmap decodeFile(String path, boolean highQuality) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		try (InputStream in = new FileInputStream(path)) {
			// decodeStream returns null for data it cannot decode, so null covers both missing and
			// unreadable files.
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	// 通过ContentResolver解码Uri
	public static Bitmap decodeUri(Context context, Uri uri, boolean highQuality) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			// Unlike decodeFile, a failure to open the Uri is thrown to the caller instead of
			// becoming null.
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	// 圆角处理，四角透明
	public static Bitmap roundCorners(Bitmap bitmap, float radius, boolean highQuality) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The rounded rect drawn first is the mask; SRC_IN keeps the picture only where the mask
		// has alpha, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	// 毛玻璃模糊：两轮方框模糊（近似三角核），radius为模糊所及的像素数；reuse为true时直接在原图上处理
	public static Bitmap blurBitmap(Bitmap bitmap, int radius, boolean reuse) {
		Bitmap output = reuse ? bitmap : bitmap.copy(bitmap.getConfig(), true);
		// r is half of radius rounded up: radius 10 gives r 5, a window of 11 pixels per pass.
		int w = output.getWidth(), h = output.getHeight(), r = (radius + 1) / 2;
		int[] pixels = new int[w * h], temp = new int[w * h];
		output.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each boxBlur writes its result transposed, so the second call, with w and h swapped,
		// walks the former columns as rows, and each pair ends in the original layout.
		for (int i = 0; i < 2; i++) {
			boxBlur(pixels, temp, w, h, r);//横向，结果转置
			boxBlur(temp, pixels, h, w, r);//纵向，转置回来
		}
		output.setPixels(pixels, 0, w, 0, 0, w, h);
		return output;
	}

	// 按行滑动窗口求平均，边缘取边界像素，结果转置写入out
	private static void boxBlur(int[] in, int[] out, int w, int h, int r) {
		int div = r * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w, a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				// Primes the window for x = 0; indices below 0 read the first pixel, so the edge
				// repeats its border colour.
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Each channel is truncated by integer division; the window then slides one pixel,
				// adding the entering pixel and removing the leaving one, both clamped to the row.
				out[x * h + y] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
				int p1 = in[row + Math.min(x + r + 1, w - 1)], p0 = in[row + Math.max(x - r, 0)];
				a += (p1 >>> 24) - (p0 >>> 24);
				red += ((p1 >> 16) & 0xff) - ((p0 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p0 >> 8) & 0xff);
				b += (p1 & 0xff) - (p0 & 0xff);
			}
		}
	}

	// 马赛克：每块取中心像素的颜色
	public static Bitmap pixelate(Bitmap bitmap, int block, Bitmap.Config config) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y += block) {
			for (int x = 0; x < w; x += block) {
				// Samples the block's centre, clamped for partial blocks at the right and bottom:
				// block 8 at x = 16 reads column 20.
				int color = pixels[Math.min(y + block / 2, h - 1) * w + Math.min(x + block / 2, w - 1)];
				// Blocks don't overlap and each samples only its own area, so filling in place
				// never changes a pixel a later block reads.
				for (int yy = y; yy < Math.min(y + block, h); yy++)
					Arrays.fill(pixels, yy * w + x, yy * w + Math.min(x + block, w), color);
			}
		}
		Bitmap output = Bitmap.createBitmap(w, h, config);
		output.setPixels(pixels, 0, w, 0, 0, w, h);
		return output;
	}

	// 缩放到w x h，总是返回新图（调用者会回收结果而保留原图）
	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		Bitmap output = Bitmap.createBitmap(w, h,
				bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
		// A null source rect stretches the whole picture into w x h with filtering.
		new Canvas(output).drawBitmap(bitmap, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return output;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, double w, double h) {
		// Rounds to the nearest pixel, so 99.5 becomes 100.
		return scaleBitmap(bitmap, (int) Math.round(w), (int) Math.round(h));
	}

	public static Bitmap scaleBitmapPrecise(Bitmap bitmap, int w, double h) {
		return scaleBitmap(bitmap, w, h);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
		return scaleBitmap(bitmap, w, h);
	}

	public static Bitmap fitBitmap(Bitmap bitmap, int w, int h) {
		return scaleBitmap(bitmap, w, h);
	}

	// 旋转
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// 翻转：0左右镜像，1上下翻转
	public static Bitmap flipBitmap(Bitmap bitmap, int mode) {
		Matrix matrix = new Matrix();
		// Mode 0 mirrors x; any other value mirrors y.
		matrix.setScale(mode == 0 ? -1 : 1, mode == 0 ? 1 : -1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	// 色块用的实心圆，背景透明
	public static Bitmap createCircleBitmap(int color) {
		Bitmap output = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		new Canvas(output).drawCircle(50, 50, 50, paint);
		return output;
	}

	// 在base上x,y处叠加over，返回base大小的新图，保留透明度；recycle为true时回收两张输入图
	public static Bitmap overlayAt(Context context, Bitmap base, Bitmap over, int x, int y, boolean recycle, boolean highQuality) {
		Bitmap output = Bitmap.createBitmap(base.getWidth(), base.getHeight(),
				highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(base, 0, 0, null);
		// A null over gives a plain copy of base; an over that reaches outside base is clipped.
		if (over != null) canvas.drawBitmap(over, x, y, null);
		if (recycle) {
			base.recycle();
			if (over != null) over.recycle();
		}
		return output;
	}

	// over贴着base底边，y为离底边的距离
	public static Bitmap overlayBottom(Context context, Bitmap base, Bitmap over, int x, int y, boolean recycle, boolean highQuality) {
		// Base 600 high, over 100 high and y 20 put over's top at 480.
		return overlayAt(context, base, over, x, base.getHeight() - over.getHeight() - y, recycle, highQuality);
	}

	// over贴着base右边，x为离右边的距离
	public static Bitmap overlayRight(Context context, Bitmap base, Bitmap over, int x, int y, boolean recycle, boolean highQuality) {
		return overlayAt(context, base, over, base.getWidth() - over.getWidth() - x, y, recycle, highQuality);
	}

	// over居中
	public static Bitmap overlayCenter(Bitmap base, Bitmap over, boolean recycle, boolean highQuality) {
		return overlayAt(null, base, over, (base.getWidth() - over.getWidth()) / 2,
				(base.getHeight() - over.getHeight()) / 2, recycle, highQuality);
	}
}
