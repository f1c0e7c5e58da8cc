/*
 * Runs an MRZ camera scan: onCreateView builds a CameraOcrPresenter over the camera view, and each
 * onResume starts a 30 second countdown whose end takes a picture through that presenter. The
 * presenter reports back through onBitmapReady and onTextRecognized, which stop the camera and
 * pass results to the host activity. onPause cancels the countdown and stops the camera, so the
 * timed capture doesn't fire while paused.
 */
package app.ui.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.camera.CameraOcrPresenter;
import app.camera.OcrTask;
import app.storage.richtext.RichText;

import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;

/**
 * Fragment that shows the MRZ camera scanner with a 30 second countdown.
 */
public class MrzScanFragment extends Fragment implements OcrTask.OcrResultListener {

    public static final String TAG = MrzScanFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; the callbacks copy it to a local before the null
     * check.
     */
    public MrzScanFragmentListener listener;

    public TextView instructionText;
    public FrameLayout countdownLayout;
    public TextView countdownText;
    public RichText textToShow;

    public CountDownTimer countdownTimer = null;
    public String docType;

    //receiving objects
    public CameraOcrPresenter scanner;

    //presenting/updating objects
    public CameraCustomView cameraView = null;

    public MrzScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails at attach time.
        if (context instanceof MrzScanFragment.MrzScanFragmentListener) {
            listener = (MrzScanFragment.MrzScanFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both docType and the instruction text stay null, which later selects
        // the PE mode and leaves the label unset.
        if (getArguments() != null) {
            docType = getArguments().getString("docType");
            textToShow = (RichText) getArguments().getSerializable("TEXT_TO_SHOW");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanner_mrz, container, false);

        cameraView = view.findViewById(R.id.mrzCameraCV);
        instructionText = (TextView) view.findViewById(R.id.textViewLabel);
        countdownLayout = (FrameLayout) view.findViewById(R.id.countdownFabFL);
        countdownLayout.setVisibility(View.INVISIBLE);
        countdownText = (TextView) view.findViewById(R.id.countdownFabTxt);

        if(textToShow != null) {
            instructionText.setText(textToShow.toSpannableString(getActivity()));
        }

        boolean peDoc = false;
        // A missing docType counts as PE; any other value turns the PE flag off for the presenter.
        if (docType == null || MRTDConsts.TypeOfDocs.PE.name().equals(docType)) {
            peDoc = true;
        }

        // A failing constructor is logged, and scanner stays null.
        try {
            scanner = new CameraOcrPresenter(getActivity(), cameraView, this, peDoc);
        } catch (Exception e) {
            String message = "" + e.getMessage();
            Log.e(TAG, message, e);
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
        // Cancelling stops onFinish from taking a picture after the fragment leaves the
        // foreground.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (scanner != null) {
            scanner.cameraView.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The badge stays hidden until the last seconds, and a new timer is created on every
        // resume, so each return restarts the full 30 seconds.
        countdownLayout.setVisibility(View.INVISIBLE);        
        try {
            // If the presenter failed to build, this call throws and the catch skips the countdown
            // entirely.
            scanner.adjustDisplayOrientation();
            countdownTimer = new CountDownTimer(30000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String message = "onCountdownUpdated: [[[[[[[[[[[[[[" + millisUntilFinished + "]]]]]]]]]]]]]]]]";
                    // Ticks arrive about once a second. Only under 6000 ms is the badge shown, and
                    // integer division shows 5999 as 5 and 999 as 0.
                    if (millisUntilFinished < 6000) {
                        if (countdownLayout != null) {
                            countdownLayout.setVisibility(View.VISIBLE);
                        }
                        if (countdownText != null) {
                            int disp = (int) millisUntilFinished / 1000;
                            if (disp >= 0) {
                                countdownText.setText(disp + "");
                            } else {
                                countdownText.setText("0");
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (countdownText != null) {
                        countdownText.setText("");
                    }
                    // The presenter is also the picture callback; results come back through
                    // onBitmapReady or onTextRecognized.
                    scanner.cameraView.takePicture(scanner);
                    cancel();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface MrzScanFragmentListener {
        void onTextCaptured(String text, Bitmap croppedBitmap);
        void onImageCaptured(Bitmap bitmap);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Stops the camera first, then forwards the image only if a host is still attached.
        scanner.cameraView.stopCamera();
        MrzScanFragmentListener listener = this.listener;
        if (listener != null) {
            listener.onImageCaptured(bitmap);
        }
    }

    @Override
    public void onTextRecognized(String text, Bitmap croppedBitmap) {
        scanner.cameraView.stopCamera();
        MrzScanFragmentListener listener = this.listener;
        if (listener != null) {
            listener.onTextCaptured(text,croppedBitmap);
        }
    }
}
