// Stand-in for ZXing's legacy CaptureActivity (the "Barcode Scanner" app's scan screen, which no registry serves),
// with the members that sybevel.posteapp.appposteid.scan.PosteIDCaptureAct uses (hasSurface, surfaceHolder,
// initCamera). The camera is android.hardware.Camera on the SurfaceView of the subclass's layout; each preview frame
// is handed to the served scanner com.journeyapps:zxing-android-embedded (SourceData + DefaultDecoderFactory, with
// the formats and hints its DecodeFormatManager/DecodeHintManager read from the intent). On a hit the screen returns
// RESULT_OK with the Intents.Scan result extras, as the legacy activity does for an external caller. Under Robolectric
// the camera frames come from the image file a run supplies (app.device.FileCameraShadow in the test stubs).
package com.google.zxing.client.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.SourceData;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Scans without the legacy screen's viewfinder, beep, history or result display: onPreviewFrame
 * decodes each preview frame whole, and the first hit is returned to the caller at once through
 * the main looper.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public boolean hasSurface;
    public SurfaceHolder surfaceHolder;
    public Camera camera;
    public Decoder decoder;
    public volatile boolean resultSent;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hasSurface = false;
        Intent intent = getIntent();
        Set<BarcodeFormat> formats = DecodeFormatManager.parseDecodeFormats(intent);
        Map<DecodeHintType, Object> hints = DecodeHintManager.parseDecodeHints(intent);
        if (hints == null) {
            hints = new EnumMap<>(DecodeHintType.class);
        }
        String characterSet = intent.getStringExtra(Intents.Scan.CHARACTER_SET);
        int scanType = intent.getIntExtra(Intents.Scan.SCAN_TYPE, Intents.Scan.NORMAL_SCAN);
        decoder = new DefaultDecoderFactory(formats, hints, characterSet, scanType).createDecoder(hints);
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView preview = findSurfaceView(getWindow().getDecorView());
        if (preview == null) {
            return;
        }
        surfaceHolder = preview.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        if (!hasSurface && surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Opens the back camera on the given surface and starts the preview; each frame goes to the decoder. */
    public void initCamera(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (camera != null) {
            return;
        }
        // Without camera permission, or when opening the camera fails, the screen just stays
        // without a preview, whereas the legacy activity shows an error dialog and finishes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            closeCamera();
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (resultSent || data == null || decoder == null) {
            return;
        }
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        SourceData sourceData = new SourceData(data, size.width, size.height, ImageFormat.NV21, 0);
        // The crop is the whole frame, not the viewfinder rectangle that the legacy activity
        // decodes.
        sourceData.setCropRect(new Rect(0, 0, size.width, size.height));
        final Result result;
        synchronized (this) {
            result = decoder.decode(sourceData.createSource());
        }
        if (result != null && !resultSent) {
            resultSent = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDecode(result);
                }
            });
        }
    }

    /** Hands the scan back to the caller, as the legacy activity does for an intent started for result. */
    public void handleDecode(Result rawResult) {
        closeCamera();
        Intent intent = new Intent(getIntent().getAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Only the text, format and raw bytes go back, whereas the legacy activity also adds
        // orientation, error-correction and byte-segment extras from the result metadata.
        intent.putExtra(Intents.Scan.RESULT, rawResult.getText());
        intent.putExtra(Intents.Scan.RESULT_FORMAT, rawResult.getBarcodeFormat().toString());
        byte[] rawBytes = rawResult.getRawBytes();
        if (rawBytes != null && rawBytes.length > 0) {
            intent.putExtra(Intents.Scan.RESULT_BYTES, rawBytes);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurfaceView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
