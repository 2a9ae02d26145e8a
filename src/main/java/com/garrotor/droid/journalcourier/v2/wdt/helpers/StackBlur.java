package com.garrotor.droid.journalcourier.v2.wdt.helpers;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a stack blur: each pixel becomes the average of its neighbours within the radius, weighted by
 * closeness (a triangle), done as one horizontal and one vertical pass with running sums.
 */
public final class StackBlur {

	private StackBlur() {
	}

	/** A blurred copy of the bitmap; a radius below 1 returns an unblurred copy. */
	public static Bitmap blur(int radius, Bitmap source) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] line = new int[Math.max(w, h)];
		for (int y = 0; y < h; y++) {
			blurLine(pixels, y * w, 1, w, radius, line);
		}
		for (int x = 0; x < w; x++) {
			blurLine(pixels, x, w, h, radius, line);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Blurs one row or column: count pixels from start, step apart; edges repeat the end pixels. */
	private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] out) {
		int divisor = (radius + 1) * (radius + 1);
		int[] sum = new int[4];
		int[] in = new int[4];
		int[] outgoing = new int[4];
		// the stack starts with the first pixel weighted radius+1 .. 1 on the left and the next ones on the right
		for (int i = -radius; i <= radius; i++) {
			int p = pixels[start + clamp(i, count) * step];
			int weight = radius + 1 - Math.abs(i);
			add(sum, p, weight);
			if (i > 0) {
				add(in, p, 1);
			} else {
				add(outgoing, p, 1);
			}
		}
		for (int i = 0; i < count; i++) {
			out[i] = ((sum[0] / divisor) << 24) | ((sum[1] / divisor) << 16) | ((sum[2] / divisor) << 8) | (sum[3] / divisor);
			// slide: the sum loses the left half, gains the next right pixel
			subtract(sum, outgoing);
			add(outgoing, pixels[start + clamp(i - radius, count) * step], -1);
			int next = pixels[start + clamp(i + radius + 1, count) * step];
			add(in, next, 1);
			addAll(sum, in);
			int center = pixels[start + clamp(i + 1, count) * step];
			add(outgoing, center, 1);
			add(in, center, -1);
		}
		for (int i = 0; i < count; i++) {
			pixels[start + i * step] = out[i];
		}
	}

	private static int clamp(int i, int count) {
		return i < 0 ? 0 : i >= count ? count - 1 : i;
	}

	private static void add(int[] sum, int pixel, int weight) {
		sum[0] += ((pixel >>> 24) & 0xff) * weight;
		sum[1] += ((pixel >> 16) & 0xff) * weight;
		sum[2] += ((pixel >> 8) & 0xff) * weight;
		sum[3] += (pixel & 0xff) * weight;
	}

	private static void subtract(int[] sum, int[] part) {
		for (int c = 0; c < 4; c++) {
			sum[c] -= part[c];
		}
	}

	private static void addAll(int[] sum, int[] part) {
		for (int c = 0; c < 4; c++) {
			sum[c] += part[c];
		}
	}
}
