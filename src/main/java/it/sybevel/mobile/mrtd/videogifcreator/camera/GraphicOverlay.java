package it.sybevel.mobile.mrtd.videogifcreator.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a series of graphics as overlays on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects and remove them,
 * triggering the appropriate drawing and invalidation within the view. While no graphics
 * are present, an oval guide is drawn.<p>
 * <p>
 * Graphics are expressed in terms of the preview size and scaled to the canvas size.
 */
public class GraphicOverlay extends View {
    /**
     * Guards the graphics set and the image size and facing, which other threads may change while
     * onDraw reads them.
     */
    public final Object lock = new Object();
    public Set<OverlayGraphic> graphics = new HashSet<>();

    public Paint paint;
    public float widthScale = 1.0f;
    public float heightScale = 1.0f;
    public float strokeWidth = 4.0f;
    public int imageWidth;
    public int imageHeight;
    public int facing = CameraSource.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    /**
     * A base class for a graphic object to be associated with the graphic overlay view.
     */
    public static abstract class OverlayGraphic {
        public GraphicOverlay overlay;

        public OverlayGraphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic object to the given canvas.
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScale;
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate is called outside the lock and may run off the UI thread, so add, remove
        // and clear can be called from any thread.
        postInvalidate();
    }

    public void add(OverlayGraphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(OverlayGraphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sizes are in preview pixels. CameraSourceManager passes the shorter side as previewWidth.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.imageWidth = previewWidth;
            this.imageHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    public float scaleX(float horizontal) {
        return horizontal * widthScale;
    }

    public float scaleY(float vertical) {
        return vertical * heightScale;
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Until both sizes are non-zero the previous scales are kept (initially 1.0), which
            // avoids dividing by zero.
            if ((imageWidth != 0) && (imageHeight != 0)) {
                widthScale = canvas.getWidth() / (float) imageWidth;
                heightScale = canvas.getHeight() / (float) imageHeight;
            }

            // The oval sits in a 7x7 grid, in columns 2 to 5 and rows 1 to 4. Example: a 480x640
            // image on a 1080x1440 canvas gives scale 2.25, cellWidth 154 and top 206, so the oval
            // is left 308, right 770, bottom 824.
            float cellWidth = Math.round(scaleX(imageWidth / 7f));
            float top = Math.round(scaleY(imageHeight / 7f));
            float left = 2f * cellWidth;
            float right = left + cellWidth * 3f;
            float bottom = top + top * 3f;

            // with no graphics, draw an oval guide for the face
            if (graphics.isEmpty()) {
                paint.setColor(Color.WHITE);
                paint.setAlpha(90);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scaleX(strokeWidth));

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

            // Graphics are drawn over the guide while the lock is held, so add, remove and clear
            // from other threads wait until drawing ends.
            for (OverlayGraphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
