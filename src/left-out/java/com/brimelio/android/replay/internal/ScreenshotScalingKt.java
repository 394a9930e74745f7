/*
 * Works out screenshot output sizes and makes scaled copies. resolveScreenshotScale picks a
 * factor, scaledScreenshotDimension turns a pixel size and that factor into an integer side, and
 * twoStageCopySize says whether a source is too large for one copy step. downscaleFiltered draws
 * the source into a new bitmap, and downscaledWebpBase64 encodes that copy and then releases it.
 */
package com.brimelio.android.replay.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brimelio.android.internal.BrimeLioAndroidUtilsKt;

import java.io.IOException;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

public final class ScreenshotScalingKt {
    public static final float MAX_SCREENSHOT_SCALE = 1.0f;
    public static final float MIN_SCREENSHOT_SCALE = 0.1f;

    public static final Bitmap downscaleFiltered(Bitmap bitmap, int targetWidth, int targetHeight) {
        Bitmap.Config config = bitmap.getConfig();
        // When the source reports no config, the copy falls back to ARGB_8888.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, config);
        try {
            // Paint flag 2 is FILTER_BITMAP_FLAG, which smooths the pixels as the source rectangle
            // is stretched into the target rectangle.
            new Canvas(target).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), new Paint(2));
            return target;
        } catch (Throwable th) {
            // The new bitmap is recycled before rethrowing, so a failed draw does not hold onto
            // its memory.
            target.recycle();
            throw th;
        }
    }

    public static final String downscaledWebpBase64(Bitmap bitmap, int targetWidth, int targetHeight, int quality) throws IOException {
        Bitmap scaled = downscaleFiltered(bitmap, targetWidth, targetHeight);
        try {
            String webpBase64 = BrimeLioAndroidUtilsKt.webpBase64(scaled, quality);
            // Only the scaled copy made here is recycled, on success and on failure; the caller's
            // bitmap is left alone.
            scaled.recycle();
            return webpBase64;
        } catch (Throwable th) {
            scaled.recycle();
            throw th;
        }
    }

    public static final float resolveScreenshotScale(Float requestedScale, float pixelDensity) {
        float raw;
        if (requestedScale != null) {
            raw = requestedScale;
        } else {
            // Only a finite, positive density yields a scale; otherwise keep full size
            raw = (Math.abs(pixelDensity) <= Float.MAX_VALUE && pixelDensity > 0.0f) ? 1.0f / pixelDensity : 1.0f;
        }
        // Example: with no requested scale and density 2.75, raw is about 0.364. Density 0 or NaN
        // gives 1.0. The raw value is then clamped to the 0.1 to 1.0 bounds.
        return RangesKt.coerceIn(raw, MIN_SCREENSHOT_SCALE, MAX_SCREENSHOT_SCALE);
    }

    public static final int scaledScreenshotDimension(int pixelSize, float scale) {
        // Subtracting 0.001 keeps a product such as 360.00002 at 360 instead of rounding up to
        // 361. The max keeps tiny results at 1: for example 3 × 0.1 gives ceil(0.299) = 1, and
        // size 0 gives ceil(-0.001) = 0, which becomes 1.
        return Math.max(1, (int) (float) Math.ceil(pixelSize * scale - 0.001f));
    }

    /**
     * Returns null when the source is no more than twice the target on both sides. For example,
     * source 500×1000 with target 270×600 returns null. Source 1080×2400 with the same target
     * yields a Pair of 540×1200, each side capped at double the target.
     */
    public static final Pair<Integer, Integer> twoStageCopySize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        int maxStageWidth = targetWidth * 2;
        if (sourceWidth <= maxStageWidth) {
            int maxStageHeight = targetHeight * 2;
            if (sourceHeight <= maxStageHeight) {
                return null;
            }
        }
        return new Pair<>(Math.min(sourceWidth, maxStageWidth), Math.min(sourceHeight, targetHeight * 2));
    }
}
