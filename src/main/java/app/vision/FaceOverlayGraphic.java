/*
 * Draws a target oval over the camera preview and tells a listener when the center of the latest
 * detected face falls inside a small target rectangle. The overlay is split into a 7 by 7 grid,
 * and both the oval and the rectangle are placed in grid cells. The face center is scaled from
 * frame coordinates to overlay coordinates and mirrored when the overlay's facing is 1. The
 * outline is white and faint normally and green and stronger while the face is on target.
 */
package app.vision;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.vision.face.Face;

import it.sybevel.mobile.mrtd.videogifcreator.camera.GraphicOverlay;

/**
 * Overlay graphic that draws the target oval and notifies the listener when the face is centered.
 *
 */
public class FaceOverlayGraphic extends GraphicOverlay.OverlayGraphic {
    public Paint paint;

    public GraphicOverlay overlay3;

    /**
     * Volatile because it is written from another thread than the one drawing; draw copies it once
     * into a local so the null check and later reads see the same face.
     */
    public volatile Face face;
    public TargetListener listener;

    /**
     * Constructor.
     * @param overlay Graphic Overlay
     * @param listener Target Listener
     */
    public FaceOverlayGraphic(GraphicOverlay overlay, TargetListener listener) {
        super(overlay);
        this.overlay3 = overlay;
        paint = new Paint();
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(scaleX(2));
        this.listener = listener;
    }

    /**
     * Draw method.
     * @param canvas Canvas
     */
    @Override
    public void draw(Canvas canvas) {
        Face face = this.face;
        if (face == null) {
            return;
        }
        
        int LINE_COLOR = Color.WHITE;
        int LINE_ALPHA = 60;
        
        PointF detectedFacePosition = face.getPosition();
        float detectedFaceX = detectedFacePosition.x + face.getWidth() / 2.0f;
        // Example: center x 100, widthScale 2, overlay width 700 gives 200, or 700 - 200 = 500
        // when mirrored.
        detectedFaceX = this.overlay.facing == 1 ? this.overlay.getWidth() - (detectedFaceX * this.overlay.widthScale) :
                (detectedFaceX * this.overlay.widthScale);
        float detectedFaceY = detectedFacePosition.y + face.getHeight() / 2.0f;
        detectedFaceY = detectedFaceY * this.overlay.heightScale;

        
        int width = overlay3.getWidth();
        int height = overlay3.getHeight();
        
        // Cell sizes are rounded, e.g. a 700 by 1400 overlay gives 100 by 200 cells.
        float cellWidth = Math.round((float)width / 7.0f);
        float cellHeight = Math.round((float)height / 7.0f);
        
        // With those cells the target rectangle spans x 300 to 400 and y 350 to 450, one cell wide
        // and half a cell tall.
        float left1 = cellWidth * 3;
        float top1 = cellHeight * 1.75f;
        float right1 = cellWidth * 4;
        float bottom1 = cellHeight * 2.25f;
        
        RectF rectCurrent = new RectF(left1, top1, right1, bottom1);
        
        // check if the center of the detected face is inside the target rectangle
        boolean detectedFaceInRect = rectCurrent.contains(detectedFaceX, detectedFaceY);
        
        // The listener is called on every draw while the face stays inside, so it can fire many
        // times; it must not be null.
        if (detectedFaceInRect) {
            LINE_COLOR = Color.GREEN;
            LINE_ALPHA = 100;
            
            // the face is on target: notify the listener
            this.listener.onTargetDetected();
        }
        
        this.paint.setColor(LINE_COLOR);
        // Alpha is set after the color because setColor also replaces the alpha, so the reverse
        // order would lose the 60 or 100.
        this.paint.setAlpha(LINE_ALPHA);       
        
        float l = cellWidth * 2;
        float t = cellHeight;
        float r = left1 + l;
        // With the example cells the oval is 200, 200, 500, 800: three cells wide and three tall,
        // around the target rectangle.
        float btm = 3 * cellHeight + cellHeight;
        
        canvas.drawOval(new RectF(l, t, r, btm), this.paint);
        
        String message = "Detected Face RECT: LEFT["+l+"] TOP["+t+"] RIGHT["+r+"] BOTTOM["+btm+"]";
    }

   
    /**
     * The TargetListener interface definition.
     */
    public interface TargetListener {
        void onTargetDetected();
    }
}
