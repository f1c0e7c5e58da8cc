/*
 * Draws a fixed guide oval, optionally with corner marks, and checks on every draw whether the
 * current face's centre lies in a small zone at the oval's middle. The centre is mapped into view
 * coordinates and tested against the zone. The result sets the stroke colour and advances the
 * shared timing counters. Once a face has stayed centered long enough, draw calls the listener and
 * resets the counters, so the callback runs on the drawing thread.
 */
package app.face.detect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Camera;

import com.google.android.gms.vision.face.Face;

import it.sybevel.mobile.mrtd.facedetection.camera.GraphicOverlay;

/**
 * Draws the face guide oval on the overlay, highlights it while the detected face
 * stays centered and reports a steadily centered face to the listener.
 */

public class FaceOverlayGraphic extends GraphicOverlay.Graphic {

    public interface OnFaceCenteredListener {
        void onFaceCentered();
    }

    private static final float BOX_STROKE_MAX_WIDTH = 5.0f;

    public volatile Face face;
    public GraphicOverlay overlay2;

    public long centeredSinceMillis = 0;
    public int centeredCount = 0;

    public int color = Color.GREEN;
    public boolean showCorners = true;

    public Paint paint;
    public OnFaceCenteredListener listener;

    public FaceOverlayGraphic(GraphicOverlay overlay, OnFaceCenteredListener listener, int color, boolean shouldDrawCorners) {
        super(overlay);
        overlay2 = overlay;
        Paint idPaint = new Paint();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toViewX(BOX_STROKE_MAX_WIDTH));

        this.listener = listener;
        this.color = color;
        showCorners = shouldDrawCorners;
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so one pass uses a single face even if the field is replaced
        // meanwhile.
        Face face = this.face;
        if (face == null) {
            return;
        }

        int overlayAlpha = 90;

        // Face center in view coordinates
        float x = ((face.getPosition().x + face.getWidth() / 2));
        // The flip is across the overlay width: with a width of 1080, a scaled x of 300 is tested
        // at 780.
        if (overlay.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            //Front-facing: mirrored horizontally
            x = overlay.getWidth() - (x * overlay.widthScaleFactor);
        }else{
            x *= overlay.widthScaleFactor;
        }

        float y = ((face.getPosition().y + face.getHeight() / 2)) * overlay.heightScaleFactor;

        int EAST = 3;
        int width = overlay2.getWidth();
        int height = overlay2.getHeight();
        // A 7 by 7 grid: the zone is columns 3 to 4 and rows 2.25 to 2.75. On 1080x1920, blocks of
        // 154 and 274 give x from 462 to 616 and y from 616.5 to 753.5.
        int pixelsPerBlock = Math.round(width / 7.0f);
        int pixelsPerBlockY = Math.round(height / 7.0f);
        float left = pixelsPerBlock * EAST;
        float top = pixelsPerBlockY * 2.25f;
        float right = pixelsPerBlock * 4.0f;
        float bottom = pixelsPerBlockY * 2.75f;
        RectF centeredRect = new RectF(left,top,right,bottom);
        int frameColor;
        if (centeredRect.contains(x,y)) {
            frameColor = color;
            // Frames outside the zone leave both counters as they are; the window opens on the
            // first centered frame.
            if (centeredSinceMillis == 0) {
                centeredSinceMillis = System.currentTimeMillis();
            }
            centeredCount++;
            long now = System.currentTimeMillis();
            long centeredElapsed = now - centeredSinceMillis;
            String centeredMsg = "################ CENTERED!!! Elapsed[" + centeredElapsed + "] #####################";
            // Fires between 2 and 3 seconds after the window opened, with at least 11 centered
            // draws; centered frames every 100 ms reach 2100 ms with 22 draws and fire.
            if (centeredElapsed > 2000 && centeredElapsed < 3000 && centeredCount > 10) {
                centeredSinceMillis = 0;
                centeredCount = 0;
                listener.onFaceCentered();
            }
            else if(centeredElapsed > 3000) {
                // A window past 3 seconds restarts at now, so a later pass can still land in
                // range.
                centeredSinceMillis = now;
                centeredCount = 0;
            }
            overlayAlpha = 100;

        }else {
            frameColor = Color.WHITE;
        }

        paint.setColor(frameColor);
        paint.setAlpha(overlayAlpha);

        // The box spans columns 2 to 5 and rows 1 to 4, which centres the oval on the zone; on
        // 1080x1920 it runs from 308,274 to 770,1096.
        float l = pixelsPerBlock * 2.0f;
        float t = pixelsPerBlockY * 1.0f;
        float r = left + l;
        float b = t + (pixelsPerBlockY * 3f);

        RectF faceRect = new RectF(l,t,r,b);
        canvas.drawOval(faceRect,paint);
        String msg = "Detected Face RECT: LEFT[" + l + "] TOP[" + t + "] RIGHT[" + r + "] BOTTOM[" + b + "]";

        if (showCorners) {
            // Corner marks hanging from the bottom edge of the oval's box
            float cornerLength = 40;

            // Left corner
            Path pathTopLeft = new Path();
            pathTopLeft.moveTo(l, b + toViewY(cornerLength));
            pathTopLeft.lineTo(l, b);
            pathTopLeft.lineTo(l + toViewX(cornerLength), b);
            canvas.drawPath(pathTopLeft, paint);
            // Right corner
            Path pathTopRight = new Path();
            pathTopRight.moveTo(r, b + toViewY(cornerLength));
            pathTopRight.lineTo(r, b);
            pathTopRight.lineTo(r - toViewX(cornerLength), b);
            canvas.drawPath(pathTopRight, paint);
        }

    }
}
