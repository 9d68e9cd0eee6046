/*
 * Draws the close button into a new bitmap on every call: a filled circle, gray or black, with a
 * white X across it, sized from dips to the device's pixels.
 */
package com.meldelix.sdk.mobileads.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

/** Images drawn in code: the close button of the ads, released (off) and pressed (on). */
public class ZAPImage {
    private static final int CLOSE_BUTTON_DIPS = 30;

    public static BitmapDrawable getCloseButtonOnDrawable(Context context) {
        return createCloseButton(context, Color.GRAY);
    }

    public static BitmapDrawable getCloseButtonOffDrawable(Context context) {
        return createCloseButton(context, Color.BLACK);
    }

    private static BitmapDrawable createCloseButton(Context context, int backgroundColor) {
        // 30 dips times density, so 90 pixels at density 3.0, the size used in the numbers below.
        int size = Math.round(CLOSE_BUTTON_DIPS * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        // The radius is half the side, so the circle meets all four edges; the new ARGB_8888
        // bitmap starts transparent, leaving the corners clear.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(size / 10f);
        // At 90 pixels the stroke is 9 wide and both diagonals run from 27 to 63 on each axis.
        float inset = size * 0.3f;
        canvas.drawLine(inset, inset, size - inset, size - inset, paint);
        canvas.drawLine(size - inset, inset, inset, size - inset, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
