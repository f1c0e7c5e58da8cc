/*
 * Fragment that hosts the camera preview, builds the CodeScanner in onCreateView, and delivers its
 * outcome to the host, which must implement ScanListener. Each onResume enables the camera, clears
 * timeExpired, marks portrait mode if the activity asks for it, and starts a 30-second countdown.
 * The remaining seconds appear in an overlay during the last 6 seconds, and when the countdown
 * finishes the next decode result is reported as a failure. onPause stops the camera and the
 * countdown.
 */
package app.allavo.scan;

import android.content.Context;
import android.content.pm.ActivityInfo;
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

import java.lang.ref.WeakReference;

import common.util.text.log.AppLog;

public class ScanFragment extends Fragment implements CodeScanner.ScanCallback {

    public static final String TAG = ScanFragment.class.getSimpleName();
    /**
     * SURFACE CAMERA
     */
    public CameraCustomView cameraView = null;

    public CodeScanner scanner;

    /**
     * Set in onAttach and cleared in onDetach; CodeScanner also sets it to null after the first
     * result, so each attachment gets at most one callback.
     */
    public WeakReference<ScanListener> listener;

    public RichText textToShow = null;

    public FrameLayout overlayFrame;
    public TextView countdownText;
    public TextView messageText;

    /**
     * A new timer is created on every resume and cancelled on every pause.
     */
    public CountDownTimer countDownTimer = null;

    public ScanFragment() { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ( context instanceof ScanListener ) {
            this.listener = new WeakReference<>( ( ScanListener ) context);
        } else {
            // Attaching to a context that does not implement ScanListener fails immediately.
            throw new RuntimeException( context.toString() + " must implement OnFragmentInteractionListener" );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // The optional TEXT_TO_SHOW argument is a serialized RichText shown as the instruction
        // text.
        if ( getArguments() != null ) {
            Bundle args = getArguments();
            if ( args.containsKey( "TEXT_TO_SHOW" ) ) {
                this.textToShow = ( RichText ) args.getSerializable( "TEXT_TO_SHOW" );
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_barcode_scanner, container, false );

        this.cameraView = ( CameraCustomView ) view.findViewById( R.id.frm_scanner_surface );
        overlayFrame = (FrameLayout) view.findViewById( R.id.overlay_frame );
        countdownText = (TextView) view.findViewById( R.id.countdown_text );
        messageText = (TextView) view.findViewById( R.id.tv_instructions );

        if ( null != this.textToShow ) {
            messageText.setText( this.textToShow.toSpannableString( getActivity() ) );
        }

        // If construction fails, scanner stays null and onResume's null access lands in its catch
        // block, so no countdown starts.
        try {
            this.scanner = new CodeScanner( getActivity(), this, this.cameraView );
        } catch (Exception e) {
            AppLog.appendError( e, AppLog.startMessage( "" ) );
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null)
            scanner.cameraView.disableView();

        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Hides the overlay and clears the countdown text, so a new session starts clean.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (overlayFrame != null)
            overlayFrame.setVisibility( View.INVISIBLE );

        if (countdownText != null)
            countdownText.setText( "" );

        try {
            this.scanner.cameraView.enableView();
            // Clearing the flag on every resume means an earlier expiry does not fail the new
            // session.
            this.scanner.timeExpired = false;
            // frames of a portrait activity are rotated before the scan
            if ( this.scanner.activityRef.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
                this.scanner.isPortrait = true;
            }

            // Runs for 30 seconds and ticks about once per second.
            countDownTimer = new CountDownTimer(30000, 1000 ) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String tag = TAG;
                    String message = "onCountdownUpdated: [[[[[[[[[[[[[[" + millisUntilFinished + "]]]]]]]]]]]]]]]]";

                    // Below 6 seconds the overlay shows the whole seconds left; for example, 5400
                    // ms displays "5".
                    if (millisUntilFinished < 6000) {
                        if (overlayFrame != null)
                            overlayFrame.setVisibility( View.VISIBLE );

                        if (countdownText != null) {
                            int millis = (int) millisUntilFinished / 1000;
                            if (millis >= 0) {
                                countdownText.setText("" + millis);
                            } else {
                                countdownText.setText( "0" );
                            }
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (countdownText != null)
                        countdownText.setText( "" );

                    // The timer does not stop the camera; it only makes the next decode result
                    // report a failure.
                    scanner.timeExpired = true;
                    cancel();
                }
            }.start();

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Both methods receive the bitmap of the clean preview frame; only a success also receives the
     * decoded text.
     */
    public interface ScanListener {
        void onScanSucceeded( String cf, Bitmap imageRegua );
        void onScanFailed( Bitmap imageRegua );
    }
}
