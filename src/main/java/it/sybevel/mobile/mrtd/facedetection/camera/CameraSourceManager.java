package it.sybevel.mobile.mrtd.facedetection.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import app.net.ApiConfig;
import app.net.NetworkController;
import app.allavo.util.FileUtils;
import app.allavo.util.ImageException;
import app.allavo.util.ImageUtils;

import it.sybevel.mobile.mrtd.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A view group which hosts the camera preview surface. The camera source is started once both the
 * source is set and the surface is ready, and pictures can be taken and saved to the face detection
 * cache directory.
 */
public class CameraSourceManager extends ViewGroup {
	public static final String TAG = CameraSourceManager.class.getName();

	/**
	 * The underlying surface view will notify a class implementing this interface whenever the
	 * camera picture is saved (or saved failed) so that it can take further action.
	 */
	public interface PictureResultListener {
		/**
		 * Called by the view when the saving of the picture failed.
		 */
		void onSaveFailed();

		/**
		 * Called by the view after the picture is successfully saved.
		 *
		 * @param fileName The file name of the picture.
		 */
		void onPictureSaved(String fileName);
	}

	public Context context;
	public CameraSource cameraSource;
	public boolean hasSource;

	public SurfaceView surfaceView;
	public boolean surfaceReady;

	public GraphicOverlay graphicOverlay;

	public boolean canTakePicture = true; // Avoids taking more than one picture

	/**
	 * Creates the surface view as the only child. Its callback sets surfaceReady, which together
	 * with hasSource decides when the camera starts.
	 */
	public CameraSourceManager(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		context = mContext;
		hasSource = false;
		surfaceReady = false;
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceStateCallback());
		addView(surfaceView);
	}

	/**
	 * A null source changes nothing and starts nothing. A non-null source starts at once if the
	 * surface exists; otherwise surfaceCreated or the next layout pass starts it.
	 */
	public void setCameraSource(CameraSource newCameraSource) throws IOException {
		cameraSource = newCameraSource;
		if (cameraSource != null) {
			hasSource = true;
			startCameraIfReady();
		}
	}

	/**
	 * Starts only when a source is pending and the surface exists. hasSource is cleared after a
	 * successful start, so later layout passes do not start the camera again. If start throws,
	 * hasSource stays true and the next call retries.
	 */
	public final void startCameraIfReady() throws IOException {
		if (hasSource && surfaceReady) {
			cameraSource.start(surfaceView.getHolder());

			if (graphicOverlay != null) {
				Size size = cameraSource.getPreviewSize();
				// The overlay always gets the shorter side as width and the longer as height. For
				// example, a 640x480 preview is reported as 480x640.
				int min = Math.min(size.getWidth(), size.getHeight());
				int max = Math.max(size.getWidth(), size.getHeight());
				graphicOverlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
				// Drops graphics positioned against the previous preview size.
				graphicOverlay.clear();
			}

			hasSource = false;
		}
	}

	/**
	 * Sizes the child to cover the whole view while keeping the preview aspect ratio, then centers
	 * it and crops the overflow. 320x240 is assumed until a source reports a preview size.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
		int previewWidth = 320;
		int previewHeight = 240;
		if (size != null) {
			previewWidth = size.getWidth();
			previewHeight = size.getHeight();
		}

		int width = right - left;
		int height = bottom - top;

		// Computes height and width for potentially doing fit width..
		float widthF = (float) width;
		float heightF = (float) height;

		// Determines if we should use the the screen width or screen height to scale the image
		float widthRatio = widthF / (float) previewHeight;
		float heightRatio = heightF / (float) previewWidth;

		// To intentionally fill the surface view with video image, the following is expected:
		// Activity layout width = Surface view width = Correct Scaled Video Image width
		// Activity layout height = Surface view height = Surface view height = Correct Scaled Video Image height
		int childWidth;
		int childHeight;
		int childXOffset = 0;
		int childYOffset = 0;
		// The larger ratio wins so both dimensions are covered. In the example above, childWidth =
		// 480 * 3 = 1440 and childXOffset = (1440 - 1080) / 2 = 180.
		if (widthRatio > heightRatio) {
			childWidth = width;
			childHeight = (int) (previewWidth * widthRatio);
			childYOffset = (childHeight - height) / 2;
		} else {
			childWidth = (int) (previewHeight * heightRatio);
			childHeight = height;
			childXOffset = (childWidth - width) / 2;
		}

		for (int i = 0; i < getChildCount(); ++i) {
			// One dimension will be cropped. We shift child over or up by this offset
			// and adjust the size to maintain the proportions.
			getChildAt(i).layout(
					0 - childXOffset, 0 - childYOffset,
					childWidth - childXOffset, childHeight - childYOffset);
		}

		// Layout can run before or after surfaceCreated, so both paths try to start. On failure
		// the dialog's OK finishes the host, so context must be an Activity.
		try {
			startCameraIfReady();
		} catch (IOException e) {
			NetworkController.getInstance().applyConfig(new ApiConfig(1,
					getResources().getString(R.string.error_msg_camera_access), true));

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.error_msg_camera_access).setTitle(R.string.error_title);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((Activity) context).finish();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * The overlay is set before the source so that a start triggered here already passes preview
	 * info to it.
	 */
	public void setCameraSourceAndOverlay(CameraSource newCameraSource, GraphicOverlay newGraphicsOverlay) throws IOException {
		graphicOverlay = newGraphicsOverlay;
		setCameraSource(newCameraSource);
	}

	/**
	 * Closes the camera and stops sending frames to the underlying frame detector.
	 * <p/>
	 * This camera source may be restarted again by calling {@link #setCameraSource(CameraSource)} or
	 * {@link #setCameraSourceAndOverlay(CameraSource, GraphicOverlay)}.
	 */
	public void stopCamera() {
		// hasSource is not reset here. Restarting needs a source to be set again.
		if (cameraSource != null) {
			cameraSource.stop();
		}
	}

	/**
	 * Takes a picture, saves it to a file in the face detection cache directory and passes the
	 * saved file's name to the provided {@link PictureResultListener}.
	 * <p/>
	 * While a previous picture is still being processed, this will do nothing.
	 */
	public void takePicture(final PictureResultListener listener) {
		// Requires a camera source to be set. canTakePicture blocks further captures until the
		// callback has run.
		if (canTakePicture) {
			canTakePicture = false;

			cameraSource.takePicture(null, new CameraSource.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data) {
					try {
						File result = FileUtils.createImageFile(context, getResources().getString(R.string.facedetection_cache_dir));
						// A null file from createImageFile is reported as a no-space failure.
						if (result == null) {
							NetworkController.getInstance().applyConfig(new ApiConfig(1,
									getResources().getString(R.string.error_msg_camera_save_no_space), true));
							listener.onSaveFailed();
						} else {
							FileOutputStream out = new FileOutputStream(result);
							try {
								out.write(data);
							} finally {
								out.close();
							}
							// Capture is re-enabled before the rotate and compress step, so a new
							// picture may be requested while this file is processed.
							canTakePicture = true;
							// The listener gets the name of the rotated, compressed file: the
							// facedetected_file prefix, a date stamp and the jpg extension.
							listener.onPictureSaved(ImageUtils.rotateAndCompress(result,
									context.getResources().getString(R.string.facedetected_file) + FileUtils.getDateStamp()
											+ context.getResources().getString(R.string.mrtd_jpg_extension)).getName());
						}
					} catch (FileNotFoundException e) {
						String logMessage = "File not found: " + e.getMessage();
						NetworkController.getInstance().applyConfig(new ApiConfig(1,
								getResources().getString(R.string.error_msg_camera_save_not_found), true));
						listener.onSaveFailed();
					} catch (IOException e) {
						String logMessage = "Error while working on file: " + e.getMessage();
						NetworkController.getInstance().applyConfig(new ApiConfig(1,
								getResources().getString(R.string.error_msg_camera_save_io_error), true));
						listener.onSaveFailed();
					} catch (ImageException e) {
						String logMessage = "Error while working on image in menory: " + e.getMessage();
						NetworkController.getInstance().applyConfig(new ApiConfig(1,
								getResources().getString(R.string.error_msg_out_of_memory), true));
						listener.onSaveFailed();
					} finally {
						// Runs on every path, so a failed save never leaves capture disabled.
						if (!canTakePicture) {
							canTakePicture = true;
						}
					}
				}
			});
		}
	}

	/**
	 * Tracks surface lifetime. A destroyed surface blocks starts until it is created again. Size
	 * changes are handled in onLayout, not here.
	 */
	public class SurfaceStateCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder surface) {
			// Set before the start attempt because startCameraIfReady checks it.
			surfaceReady = true;
			try {
				startCameraIfReady();
			} catch (IOException e) {
				NetworkController.getInstance().applyConfig(new ApiConfig(1,
						getResources().getString(R.string.error_msg_camera_access), true));

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.error_msg_camera_access).setTitle(R.string.error_title);
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((Activity) context).finish();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surface) {
			surfaceReady = false;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	}
}
