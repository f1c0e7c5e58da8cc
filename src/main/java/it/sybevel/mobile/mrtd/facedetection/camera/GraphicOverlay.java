package it.sybevel.mobile.mrtd.facedetection.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws over the preview: an oval face guide, plus optional document corner marks, while no
 * graphics are present, then every added graphic. All state read by onDraw is guarded by lock.
 */
public class GraphicOverlay extends View {
	public final Object lock = new Object();

	public int previewWidth;

	public float widthScaleFactor = 1.0f;

	public int previewHeight;

	public float heightScaleFactor = 1.0f;

	public float strokeWidth = 5.0f;

	public int cameraFacing = 0;

	public Set<Graphic> graphics = new HashSet<>();

	public boolean drawDocTemplate = true;

	public Paint paint = new Paint();

	/**
	 * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass it and override the
	 * {@link Graphic#draw(Canvas)} method to define the graphics element. Add instances to the overlay using
	 * {@link GraphicOverlay#add(Graphic)}.
	 */
	public static abstract class Graphic {
		public GraphicOverlay overlay;
		
		public Graphic(GraphicOverlay overlay) {
			this.overlay = overlay;
		}

		/**
		 * Draw the graphic on the supplied canvas. Assumes canvas is in view coordinates. Drawing representing live
		 * images should use the {@link GraphicOverlay#toViewX(float)} and {@link GraphicOverlay#toViewY(float)} methods
		 * to adjust for the canvas translation, scaling, and mirroring of the actual video image.
		 */
		public abstract void draw(Canvas canvas);

		/**
		 * Adjusts a horizontal value of the supplied value from the video pReview scale to the view scale.
		 */
		public float toViewX(float horizontal) {
			return horizontal * overlay.widthScaleFactor;
		}

		/**
		 * Adjusts a vertical value of the supplied value from the video pReview scale to the view scale.
		 */
		public float toViewY(float vertical) {
			return vertical * overlay.heightScaleFactor;
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Removes all graphics from the overlay.
	 */
	public void clear() {
		// Changed under lock so onDraw never iterates a set being modified. postInvalidate lets
		// this be called off the UI thread.
		synchronized (lock) {
			graphics.clear();
		}
		postInvalidate();
	}

	/**
	 * Adds a graphic to the overlay.
	 */
	public void add(Graphic graphic) {
		synchronized (lock) {
			graphics.add(graphic);
		}
		postInvalidate();
	}

	/**
	 * Removes a graphic from the overlay.
	 */
	public void remove(Graphic graphic) {
		synchronized (lock) {
			graphics.remove(graphic);
		}
		postInvalidate();
	}

	public void setDocTemplateNeeded(boolean templateNeeded) {
		synchronized (lock) {
			drawDocTemplate = templateNeeded;
		}
		postInvalidate();
	}

	/**
	 * Adjusts a vertical value of the supplied value from the video pReview scale to the view scale.
	 */
	public float toViewY(float vertical) {
		return vertical * heightScaleFactor;
	}

	/**
	 * Adjusts a horizontal value of the supplied value from the video pReview scale to the view scale.
	 */
	public float toViewX(float horizontal) {
		return horizontal * widthScaleFactor;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (lock) {
			// A zero preview size, as before setCameraInfo, keeps the previous scale factors,
			// which start at 1.
			if ((previewWidth != 0) && (previewHeight != 0)) {
				widthScaleFactor = canvas.getWidth() / (float) previewWidth;
				heightScaleFactor = canvas.getHeight() / (float) previewHeight;
			}

			/* Setting l (left), t (top), r (right) and b (bottom) in sevenths of the preview size */
			float unitX = Math.round(toViewX(previewWidth / 7f));
			float t = Math.round(toViewY(previewHeight / 7f));
			float l = 2 * unitX;
			float r = (3 * unitX) + l;
			// The oval spans sevenths 2 to 5 horizontally and 1 to 4 vertically. In the example
			// that gives l=308, r=770, b=824.
			float b = t + (3 * t);

			// The guide is shown only while no graphics have been added.
			if (graphics.isEmpty()) {
				/* Here you can draw the oval (white, semi-transparent) */
				paint.setColor(Color.WHITE);
				paint.setAlpha(60);
				paint.setStyle(Paint.Style.STROKE);
				// The stroke scales with the view: for example, 5 * 2.25 = 11.25 px.
				paint.setStrokeWidth(toViewX(strokeWidth));

				RectF rect = new RectF(l, t, r, b);
				canvas.drawOval(rect, paint);

				final String debug = "Face RECT: LEFT[" + l + "] TOP[" + t + "] RIGHT[" + r + "] BOTTOM[" + b + "]";

				if (drawDocTemplate) {
					/* Drawing white angles */
					float vOffset = 4 * t;
					float hOffset = 40;

					/* TOP LEFT Angle */
					float startVe = vOffset + toViewY(hOffset);
					float startOr = l;
					float endOr = l + toViewX(hOffset);

					Path rL = new Path();
					rL.moveTo(startOr, startVe);
					rL.lineTo(startOr, vOffset);
					rL.lineTo(endOr, vOffset);
					canvas.drawPath(rL, paint); // Draw!

					/* TOP RIGHT Angle */
					startVe = vOffset + toViewY(hOffset);
					startOr = r;
					endOr = r - toViewX(hOffset);

					Path rR = new Path();
					rR.moveTo(startOr, startVe);
					rR.lineTo(startOr, vOffset);
					rR.lineTo(endOr, vOffset);
					canvas.drawPath(rR, paint); // Draw!
				}
			}

			for (Graphic graphic : graphics) {
				graphic.draw(canvas);
			}
		}
	}

	/**
	 * CameraSourceManager passes the shorter preview side as the width.
	 */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
		synchronized (lock) {
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
			this.cameraFacing = facing;
		}
		postInvalidate();
	}
}
