/*
 * Draws a translucent white oval guide when there are no face graphics, and otherwise draws each
 * FaceGraphic. setImageSize stores the image size under the lock and requests a redraw. onDraw
 * turns that size into scale factors against the canvas. It places the oval on a 7-column, 9-row
 * grid laid over the image scaled to the canvas height, shifted left by half the horizontal
 * overflow.
 */
package it.sybevel.mobile.mrtd.videorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class FaceOverlayView extends View {

    /**
     * Guards the image size, scale fields and graphics set shared between setImageSize and onDraw.
     */
    public final Object lock = new Object();
    public float strokeWidth = 6.0f;
    public Set<FaceGraphic> graphics = new HashSet<>();
    public float widthScale = 1.0f;
    public Paint paint;
    public float heightScale = 1.0f;
    public int imageWidth;
    public int imageHeight;

    public FaceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public void setImageSize(int width, int height, int facing) {
        synchronized (lock) {
            imageWidth = width;
            imageHeight = height;
        }
        // postInvalidate is called outside the lock and works from threads other than the UI
        // thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // With a zero dimension the scales keep their previous values, initially 1.0.
            if ((imageWidth != 0) && (imageHeight != 0)) {
                widthScale = canvas.getWidth() / (float) imageWidth;
                heightScale = canvas.getHeight() / (float) imageHeight;
            }

            // Image width fitted to the canvas height: with a 480x640 image on a 1080x1920 canvas,
            // heightScale is 3.0 and this is 1440.
            int newWidthScale = (int) (imageWidth * heightScale);

            int newHeightScale = canvas.getHeight();
            // Integer division, so an odd overflow loses half a pixel; in the example
            // (1440-1080)/2 = 180.
            float offsetX = (newWidthScale - canvas.getWidth()) / 2;

            // In the example cellWidth is round(205.7) = 206 and cellHeight is round(213.3) = 213.
            float cellWidth = Math.round(newWidthScale / 7f);
            float cellHeight = Math.round(newHeightScale / 9f);

            // with no graphics, draw an oval guide for the face
            if (graphics.isEmpty()) {
                paint.setColor(Color.WHITE);
                paint.setAlpha(90);
                paint.setStyle(Paint.Style.STROKE);
                // Stroke scales with widthScale: 6 * (1080/480) = 13.5 in the example.
                paint.setStrokeWidth(scaleX(strokeWidth));

                float left = cellWidth * 2f;
                float top = 2f * cellHeight;
                float bottom = cellHeight * 4f + top;
                // Right is computed from the unshifted left before left itself is shifted, so both
                // edges move by offsetX: left 232, right 850, centred near 540.
                float right = cellWidth * 3f + left - offsetX;
                left = left - offsetX;

                canvas.drawOval(
                        new RectF(
                                left,
                                top,
                                right,
                                bottom),
                        paint);

                String graphicsLabel = "Face RECT: " +
                        "LEFT[" + left + "] " +
                        "TOP[" + top + "] " +
                        "RIGHT[" + right + "] " +
                        "BOTTOM[" + bottom + "]";
            }

            // Graphics are drawn while holding the lock, so the set cannot change mid-draw.
            for (FaceGraphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * Uses the widthScale computed by the latest onDraw.
     */
    public float scaleX(float horizontal) {
        return horizontal * widthScale;
    }

    /**
     * A base class for a graphic object to be associated with the face overlay view.
     */
    public static abstract class FaceGraphic {
        /**
         * Draws the graphic object to the given canvas.
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);
    }

}
