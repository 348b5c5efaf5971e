/*
 * Stand-in for the phone's renderer. Robolectric's legacy canvas, the one it runs on every machine
 * here, records what is drawn but paints no colour, and copies a bitmap over its target without
 * blending. This one also puts the pixels into the target bitmap the way the phone's renderer
 * does: drawColor paints it, and drawBitmap at a position draws source over, keeping the pixels
 * under transparent ones. Registered for every run in robolectric.properties.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Swaps the legacy shadow's drawColor and drawBitmap for ones that blend straight into the target
 * bitmap, which is read by reflection.
 */
@Implements(Canvas.class)
public class RenderingCanvas extends ShadowLegacyCanvas {

    @Override
    @Implementation
    protected void drawColor(int color) {
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        int[] pixels = new int[target.getWidth() * target.getHeight()];
        Arrays.fill(pixels, color);
        drawOver(target, pixels, target.getWidth(), target.getHeight(), 0, 0);
    }

    @Override
    @Implementation
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawOver(ReflectionHelpers.getField(this, "targetBitmap"), pixels, bitmap.getWidth(),
                bitmap.getHeight(), (int) left, (int) top);
    }

    /** Draws width x height pixels into target with their top left at left, top, source over. */
    private static void drawOver(Bitmap target, int[] pixels, int width, int height, int left,
            int top) {
        for (int y = Math.max(0, -top); y < height && y + top < target.getHeight(); y++) {
            for (int x = Math.max(0, -left); x < width && x + left < target.getWidth(); x++) {
                int src = pixels[y * width + x];
                int dst = target.getPixel(x + left, y + top);
                int srcAlpha = src >>> 24;
                int dstAlpha = (dst >>> 24) * (255 - srcAlpha) / 255;
                int alpha = srcAlpha + dstAlpha;
                int out = alpha << 24;
                for (int shift = 0; shift < 24 && alpha > 0; shift += 8) {
                    out |= (((src >> shift) & 0xFF) * srcAlpha
                            + ((dst >> shift) & 0xFF) * dstAlpha) / alpha << shift;
                }
                target.setPixel(x + left, y + top, out);
            }
        }
    }
}
