/*
 * Shows a live camera view through a CameraController and turns one press of the capture button
 * into a bitmap for the host activity. The press converts the controller's cached OpenCV frame to
 * an ARGB_8888 bitmap, releases that frame, beeps, disables the camera view and passes the bitmap
 * to the CaptureListener. The button listener exists only between onResume and onPause, and the
 * camera is stopped on pause.
 */
package app.ui.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.camera.CameraController;
import app.storage.richtext.RichText;

import app.util.AppUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;

import java.lang.ref.WeakReference;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class OneShotCaptureFragment extends Fragment implements CameraController.CameraHost {

    public static final String TAG = OneShotCaptureFragment.class.getSimpleName();

    public CaptureListener listener;

    public TextView labelText;
    public FloatingActionButton captureButton;
    public RichText label;

    public CameraController frameCapture;

    //presenting/updating objects
    public CameraCustomView cameraView = null;
    /**
     * The last captured image, set on the fragment reached through the controller's host
     * reference.
     */
    public Bitmap capturedBitmap;

    public OneShotCaptureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OneShotCaptureFragment.CaptureListener) {
            listener = (OneShotCaptureFragment.CaptureListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The label arrives as a serialized RichText under ARG_LABEL.
            label = (RichText) getArguments().getSerializable(ARG_LABEL);
            String dct = getArguments().getString(ARG_DOC_TYPE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_shot_capture, container, false);

        cameraView = view.findViewById(R.id.mrzFrameShotCameraCV);
        captureButton = view.findViewById(R.id.fabCapture);
        labelText = (TextView) view.findViewById(R.id.labelTV);

        if (label != null) {
            labelText.setText(label.toSpannableString(getContext()));
        }

        // A failing constructor only prints its trace; frameCapture then stays null and every
        // capture click returns at once.
        try {
            frameCapture = new CameraController(getActivity(), cameraView, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (frameCapture != null) {
            frameCapture.cameraView.stopCamera();
        }
        // Removing the listener stops capture clicks while paused; onResume attaches a fresh one.
        captureButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap tempBitmap;
                if (frameCapture == null) {
                    return;
                }
                Mat mat = frameCapture.cachedFrame;
                // An empty frame is skipped, but a null one is not: the beep and callback still
                // run, with a null bitmap.
                if (mat != null && mat.empty()) {
                    return;
                }
                Bitmap bitmap = null;
                if (mat != null) {
                    // The bitmap takes the Mat's width and height so matToBitmap can fill it
                    // directly.
                    bitmap = Bitmap.createBitmap(frameCapture.cachedFrame.width(), frameCapture.cachedFrame.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(frameCapture.cachedFrame, bitmap);
                    // Releasing frees the Mat's native memory and empties it, so a second click on
                    // the same cached frame returns at the empty check.
                    frameCapture.cachedFrame.release();
                }
                tempBitmap = bitmap;
                AppUtils.playBeep();
                WeakReference<CameraController.CameraHost> weakReference = frameCapture.hostRef;
                if (weakReference != null) {
                    // The host is read back through the controller's weak reference and cast to
                    // this fragment type; the view is disabled before the listener is told.
                    OneShotCaptureFragment mCaller = (OneShotCaptureFragment) weakReference.get();
                    mCaller.capturedBitmap = null;
                    mCaller.capturedBitmap = tempBitmap;
                    mCaller.frameCapture.disableView();
                    CaptureListener listener = mCaller.listener;
                    if (listener != null) {
                        listener.onCaptured(mCaller.capturedBitmap);
                    }
                }
            }
        });
        // Orientation errors are only printed, and the click listener is already attached by then.
        try {
            frameCapture.adjustOrientation();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Argument keys for the label and the document type read in onCreate.
     */
    public static final String ARG_LABEL = "ARG_LABEL";
    public static final String ARG_DOC_TYPE = "DOC_TYPE";

    public interface CaptureListener {
        void onCaptured(Bitmap bitmap);
    }

}
