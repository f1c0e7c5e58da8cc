/*
 * Runs one IBAN scan screen. onCreateView builds the layout and an IbanDetector bound to its
 * camera view, onResume re-arms the detector and starts a 30-second countdown, and onPause cancels
 * the timer and releases the detector. Outcomes reach the host activity through FragmentListener,
 * which onAttach requires the context to implement. Success is reported by the detector directly,
 * while CIN errors and the timeout go through reportError, which releases the detector first.
 */
package app.iban.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.storage.richtext.RichText;

import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;

/**
 * Implements DetectorListener so that the detector can cast its listener back to this class and
 * reach detector, listener and reportError.
 */
public class IbanScanFragment extends Fragment implements IbanDetector.DetectorListener {

    public static final String TAG = IbanScanFragment.class.getSimpleName();

    /**
     * Null before onAttach and after onDetach. Every call made through it checks for null first.
     */
    public FragmentListener listener;
    public RichText text;
    public TextView label;
    /**
     * Stays null if construction fails in onCreateView. onResume then hits an exception, which it
     * catches.
     */
    public IbanDetector detector;
    public CameraCustomView cameraView = null;
    public FrameLayout countdownLayout;
    public TextView countdownText;

    public CountDownTimer countDownTimer = null;

    public IbanScanFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment IbanScanFragment.
     */
    public static IbanScanFragment newInstance(RichText text) {
        Bundle args = new Bundle();
        IbanScanFragment fragment = new IbanScanFragment();
        // RichText must be Serializable to be stored this way. onCreate reads it back under the
        // same key.
        args.putSerializable("TEXT_TO_SHOW", text);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentListener fails at attach time with a
        // RuntimeException.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnScannerMLKitIBANFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            text = (RichText) getArguments().getSerializable("TEXT_TO_SHOW");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            final View view = inflater.inflate(R.layout.fragment_mlkit_detection, container, false);
            cameraView = (CameraCustomView) view.findViewById(R.id.ibanMLKITCameraCV);
            label = (TextView) view.findViewById(R.id.textViewLabel);
            countdownText = (TextView) view.findViewById(R.id.countdownFabTxt);
            countdownLayout = (FrameLayout) view.findViewById(R.id.countdownFabFL);

            countdownLayout.setVisibility(View.INVISIBLE);
            if (this.text != null) label.setText(this.text.toSpannableString(getActivity()));
            try {
                // On failure the host is told at once, detector stays null, and onResume still
                // starts the countdown.
                detector = new IbanDetector(getActivity(), cameraView, this);
            } catch (Exception ex) {
                String errore = "" + ex.getMessage();
                if (listener != null) listener.onScanFailed(errore, "IBAN_SCAN_RESULT_VALUE_NOT_VALID");
            }
            return view;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(countDownTimer != null)countDownTimer.cancel();
        // release closes the recognizer and disables the view. onResume turns them back on through
        // adjustOrientation.
        if(detector != null)detector.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides and clears any countdown left from an earlier run before a new timer starts.
        if(countdownLayout!=null)countdownLayout.setVisibility(View.INVISIBLE);
        if(countdownText!=null)countdownText.setText("");
        try{
            // If this throws, for example because the activity is gone, the timer below is still
            // started.
            detector.adjustOrientation();
        } catch (Exception e){
            e.getLocalizedMessage();
        }
            countDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long l) {
                    String stampa = "onCountdownUpdated: [[[[[[[[[[[[[[" + l + "]]]]]]]]]]]]]]]]";
                    // The countdown shows only in the last 6 seconds. A tick with 5400 ms left
                    // shows 5.
                    if (l < 6000) {
                        if(countdownLayout!=null)countdownLayout.setVisibility(View.VISIBLE);
                        // (int) l is divided by 1000 as an int, so whole seconds are shown,
                        // rounded down.
                        if(countdownText!=null)countdownText.setText((int) l / 1000 >= 0 ? String.valueOf((int) l / 1000) : "0");
                    }
                }
                @Override
                public void onFinish() {
                    if(countdownText!=null)countdownText.setText("");
                    String errorMessage = "Nessun IBAN trovato";
                    String codice = "IBAN_SCAN_RESULT_VALUE_NOT_VALID";
                    // The listener reference is this fragment, so the timeout goes through
                    // reportError, which releases the detector and tells the host.
                    if(detector!=null && detector.listenerRef.get()!=null)((IbanScanFragment) detector.listenerRef.get()).reportError(errorMessage, codice);
                    cancel();
                }
            }.start();
    }

    /**
     * detector must not be null here. It is released before the host is notified.
     */
    public void reportError(String error, String codice){
        this.detector.release();
        if(listener != null){
            listener.onScanFailed(error, codice);
        }
    }

    public interface FragmentListener {
        void onScanFailed(String s, String codice);
        void onScanSucceeded(String text, Bitmap image);
    }
}
