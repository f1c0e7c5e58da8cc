/*
 * Adds a toolbar, an analytics state event and camera permission handling to the ZXing
 * CaptureActivity scanner. On creation it checks the CAMERA permission. If the permission is
 * missing, requestCameraPermission either asks the system directly with request code 2 or opens
 * RationaleScanPermissionAct for a result with code 900. When either path returns, the scanner
 * closes unless the permission has now been granted. A grant through the system dialog sets
 * hasSurface and opens the camera on the inherited surfaceHolder.
 */
package sybevel.posteapp.appposteid.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.support.AnalyticsHelper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;

import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

public class PosteIDCaptureAct extends CaptureActivity {

    public static final String TAG = PosteIDCaptureAct.class.getSimpleName();

    public void requestCameraPermission() {
        String[] permissions = {Manifest.permission.CAMERA};

        // shouldShowRequestPermissionRationale is false on a first request and also after the user
        // chose not to be asked again, so both cases go straight to the system dialog. The
        // rationale screen is shown only after an earlier plain denial.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            ActivityCompat.requestPermissions(this, permissions, 2);

        } else {
            Intent intent = new Intent(this, RationaleScanPermissionAct.class);
            startActivityForResult(intent, 900);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This runs for every returned result, whatever its requestCode or resultCode. The live
        // permission state decides, so coming back from the rationale or settings screen without a
        // grant closes the scanner.
        if (ContextCompat.checkSelfPermission(PosteIDCaptureAct.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            finish();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492914);
        PosteToolbar toolbar = findViewById(2131296956);
        if (toolbar != null) {
            toolbar.setToolbarVisible(true);
            toolbar.setTitleText(2131756086);
        }
        AnalyticsHelper.getInstance().trackStateUpdate(getString(2131755013), getString(2131755014), null);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestCameraPermission();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // Sets the inherited hasSurface flag before opening the camera on the
                        // inherited surfaceHolder. This is reached only when the grant comes from
                        // the system dialog.
                        hasSurface = true;
                        initCamera(surfaceHolder);
                    } catch (Exception e) {
                        String message = "ERROR INIT : " + e.getMessage();
                    }
                } else {

                    // A denial or a cancelled request closes the scanner.
                    finish();
                }
                return;
            }

        }
    }
}
