package it.sybevel.mobile.mrtd.frag;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.p;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.scanner.MrzCallbacks;
import it.sybevel.mobile.mrtd.scanner.MrzScanner;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ScannerMRZFragment.OnScannerMRZFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ScannerMRZFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScannerMRZFragment extends Fragment implements MrzCallbacks.MrzResultListener {

    /*****************************************
     * STATIC ELEMENTS
     *****************************************/
    /**
     * Tag dell'oggetto per la notifica
     */
    public static final String TAG = ScannerMRZFragment.class.getSimpleName();

    /**
     * Chiavi
     */
    private static final String ARG_DOCTYPE = "docType";
    private static final String ARG_TEXTTOSHOW = "TEXT_TO_SHOW";

    /*****************************************
     * DATA ELEMENTS
     *****************************************/
    /**
     * Interfaccia di iterazione
     */
    private OnScannerMRZFragmentInteractionListener mListener;
    /**
     * Tipo di documento
     */
    private String docType;
    /**
     * Helper per l'operazione di scansione
     */
    private MrzScanner scannerHelper;
    /**
     * Stringa da mostrare
     */
    private String textToShow;


    /*****************************************
     * GRAPHIC RESOURCES
     ******************************************/
    /**
     * Camera view
     */
    CameraCustomView mrzCameraCV = null;
    /**
     * Stringa valida letta
     */
    private String validMrz = null;
    /**
     * Stringa da mostrare
     */
    TextView textViewLabel;

    /*****************************************
     * COUNTDOWN ELEMENTS
     ******************************************/
    private FrameLayout fabCountdownFL;
    TextView fabCountdownTv;
    /**
     * Created in onResume and cancelled in onPause. It stays null if onResume fails before
     * reaching it.
     */
    private CountDownTimer timer = null;

    /*****************************************
     * CTOR
     ******************************************/
    public ScannerMRZFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param docType  tipo di documento
     * @param textToShow testo da mostrare
     * @return A new instance of fragment ScannerMRZFragment.
     */
    public static ScannerMRZFragment newInstance(String docType, String textToShow) {
        // docType and text go into the arguments bundle, so onCreate can read them back when the
        // fragment is recreated.
        ScannerMRZFragment fragment = new ScannerMRZFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCTYPE, docType);
        args.putString(ARG_TEXTTOSHOW, textToShow);
        fragment.setArguments(args);
        return fragment;
    }

    /*****************************************
     * LIFECYCLE
     *****************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            docType = getArguments().getString(ARG_DOCTYPE);
            textToShow = getArguments().getString(ARG_TEXTTOSHOW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_scanner_mrz, container, false);

        // Camera view
        mrzCameraCV = v.findViewById(R.id.mrzCameraCV);
        // Stringa da mostrare
        textViewLabel = v.findViewById(R.id.textViewLabel);

        fabCountdownFL = v.findViewById(R.id.countdownFabFL);
        fabCountdownFL.setVisibility(View.INVISIBLE);
        fabCountdownTv = v.findViewById(R.id.countdownFabTxt);
        // A null text keeps the label set in the layout.
        if (textToShow != null) {
            textViewLabel.setText(textToShow);
        }

        // Controllo se il documento è di tipo PE (o non specificato)
        boolean docTypePE = docType == null || MRTDConsts.TypeOfDocs.PE.name().equals(docType);
        // If construction throws, the error is logged and scannerHelper stays null.
        try {
            scannerHelper = new MrzScanner(getActivity(), mrzCameraCV, this, docTypePE);
        } catch (Exception e) {
            Log.e(TAG, "MrzScanner creation failed", e);
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnScannerMRZFragmentInteractionListener) {
            mListener = (OnScannerMRZFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Controllo la visibilità
        fabCountdownFL.setVisibility(View.INVISIBLE);

        // Any failure in camera setup or timer creation is logged, and the countdown does
        // not start.
        try {
            // Riattivo la visualizzazione
            final MrzScanner helper = this.scannerHelper;
            helper.cameraView.enableView();
            // The activity can be gone by now. Without it, neither the display rotation nor the
            // requested orientation can be handled.
            if (helper.activityRef.get() == null) {
                throw new Exception("activity reference lost");
            }
            // Adatto l'orientamento della camera alla rotazione del display
            int rotation = ((WindowManager) helper.activityRef.get().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            int degrees;
            // Rotation constants 0 to 3 map to 0, 90, 180 and 270 degrees. Other multiples of 90
            // are normalised: -90 gives 270.
            switch (rotation) {
                case 0:
                    degrees = 0;
                    break;
                case 1:
                    degrees = 90;
                    break;
                case 2:
                    degrees = 180;
                    break;
                case 3:
                    degrees = 270;
                    break;
                default:
                    if (rotation % 90 != 0) {
                        throw new IllegalArgumentException("Bad rotation: " + rotation);
                    }
                    degrees = (rotation + 360) % 360;
                    break;
            }
            // Example: orientation 90 with rotation 90 gives (90 + 360 - 90) % 360 = 0.
            // Orientation 270 with rotation 90 gives 180, which also switches to reverse
            // landscape.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int cameraOrientation = (info.orientation + 360 - degrees) % 360;
            if (cameraOrientation != 0) {
                if (cameraOrientation == 180) {
                    p.g(helper.cameraView);
                    helper.activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else {
                p.g(helper.cameraView);
            }
            // Riattivo anche i timer
            timer = new CountDownTimer(30000L, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    final String tag = "onCountdownUpdated: [[[[[[[[[[[[[[" + millisUntilFinished + "]]]]]]]]]]]]]]]]";
                    // The badge appears only in the last 6 seconds. For example, 5400 ms left
                    // shows "5".
                    if (millisUntilFinished < 6000L) {
                        if (fabCountdownFL != null) {
                            fabCountdownFL.setVisibility(View.VISIBLE);
                        }
                        if (fabCountdownTv != null) {
                            int seconds = (int) millisUntilFinished / 1000;
                            if (seconds >= 0) {
                                fabCountdownTv.setText(String.valueOf(seconds));
                            } else {
                                fabCountdownTv.setText("0");
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (fabCountdownTv != null) {
                        fabCountdownTv.setText("");
                    }
                    // The capture uses scannerHelper as its callback.
                    scannerHelper.cameraView.takePicture(scannerHelper);
                    cancel();
                }
            };
            timer.start();

        } catch (Exception e) {
            Log.e(TAG, "Scanner resume failed", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // timer is null if onResume never created one.
        if (timer != null) {
            timer.cancel();
        }
        if (scannerHelper != null) {
            scannerHelper.cameraView.disableView();
        }
    }

    /*****************************************
     * CALLBACK
     ******************************************/
    @Override
    public void onValidMRZFromTextRecognitionAT(String MRZscanned, Bitmap bmp) {
        // The camera view is disabled before the host is told, for both valid and invalid results.
        // onResume enables it again.
        scannerHelper.cameraView.disableView();
        this.validMrz = MRZscanned;
        // mListener is null after onDetach, and then the result is dropped.
        if (mListener != null) {
            mListener.onValidMRZDetected(MRZscanned, bmp);
        }
    }

    @Override
    public void onNotValidMRZFromTextRecognitionAT(Bitmap bmp) {
        scannerHelper.cameraView.disableView();
        if (mListener != null) {
            mListener.onNotValidMRZDetected(bmp);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnScannerMRZFragmentInteractionListener {

        void onValidMRZDetected(String MRZscanned, Bitmap bmp);

        void onNotValidMRZDetected(Bitmap bmp);
    }
}
