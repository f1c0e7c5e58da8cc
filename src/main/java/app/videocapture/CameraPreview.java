/*
 * A ViewGroup that holds one SurfaceView for the camera preview and scales it to cover the whole
 * area while keeping the preview's aspect ratio. The surface callbacks bind the shared Camera to
 * the holder and start, restart or stop the preview. onLayout reads the preview size to place the
 * child, then also calls startPreview. Camera errors during layout are ignored, while those in the
 * callbacks are logged.
 */
package app.videocapture;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The camera preview.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

  public SurfaceView surfaceView;
  public Camera camera;


  public CameraPreview(final Context context,
      final Camera c) {
    super(context);
    camera = c;
    surfaceView = new SurfaceView(context);
    surfaceView.getHolder().addCallback(this);
    addView(surfaceView);
  }


  public Camera.Size getCameraPreviewSize() {
    if (camera != null) {
      return camera.getParameters().getPreviewSize();
    } else {
      return null;
    }
  }


  public SurfaceHolder getHolder() {
    return surfaceView != null ? surfaceView.getHolder() : null;
  }


  @Override
  public void onLayout(final boolean changed,
      final int l,
      final int t,
      final int r,
      final int b) {
    final int width;
    final int height;
    if (camera != null) {
      Camera.Size previewSize = null;
      try {
        previewSize = camera.getParameters().getPreviewSize();
      } catch (RuntimeException e) {
        // Camera not yet ready
      }

      // Falls back to 640x480 when there is no camera or its parameters could not be read.
      if (previewSize != null) {
        width = previewSize.width;
        height = previewSize.height;
      } else {
        width = 640;
        height = 480;
      }
    } else {
      width = 640;
      height = 480;
    }

    final int layoutWidth = r - l;
    final int layoutHeight = b - t;
    // Layout width is divided by preview height and layout height by preview width, so the preview
    // is sized as if turned 90 degrees; the larger ratio wins, so the child covers the area and
    // overflows on one axis.
    final float widthRatio = (float) layoutWidth / (float) height;
    final float heightRatio = (float) layoutHeight / (float) width;

    int childWidth;
    int childHeight = layoutHeight;
    int childLeft;
    int childTop;
    if (widthRatio > heightRatio) {
      // Fill the width and center vertically
      childHeight = (int) ((float) width * widthRatio);
      childTop = (childHeight - layoutHeight) / 2;
      childWidth = layoutWidth;
      childLeft = 0;
    } else {
      // Fill the height and center horizontally
      childWidth = (int) ((float) height * heightRatio);
      childLeft = (childWidth - layoutWidth) / 2;
      childTop = 0;
    }

    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // Negative offsets push the overflow equally past both edges, which centers the child; in
      // the example it spans -180 to 1260.
      child.layout(childLeft * -1, childTop * -1, childWidth - childLeft, childHeight - childTop);
    }

    // Starts the preview on every layout pass; failures from a camera that is not ready are
    // ignored.
    try {
      if (camera != null) {
        camera.startPreview();
      }
    } catch (RuntimeException e) {
      // Camera not yet ready
    }
  }


  public void surfaceChanged(final SurfaceHolder holder,
      final int format,
      final int w,
      final int h) {
    if (holder.getSurface() == null) {
      // preview surface does not exist
      return;
    }

    // stop preview before making changes
    try {
      // Stopping first lets the display be rebound to the changed surface; a failure here only
      // means no preview was running.
      camera.stopPreview();
    } catch (Exception e) {
      // ignore: tried to stop a non-existent preview
    }
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (Exception e) {
      String message = "Error starting camera preview: " + e.getMessage();
      Log.e("CameraPreview", message, e);
    }
  }


  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      // Both IOException from binding the holder and runtime camera failures are only logged,
      // leaving the view without a preview.
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (IOException e) {
      String message = "Error setting camera preview: " + e.getMessage();
      Log.e("CameraPreview", message, e);
    } catch (RuntimeException e) {
      String message = "Error setting camera preview: " + e.getMessage();
      Log.e("CameraPreview", message, e);
    }
  }


  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    try {
      // Only the preview stops; the camera is not released here.
      camera.stopPreview();
    } catch (Exception e) {
      // ignore: tried to stop a non-existent preview
    }
  }
}
