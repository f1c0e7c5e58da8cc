/*
 * Runs a single document photo capture. It reads its settings from the launching intent, asks for
 * camera permission, and then shows a capture fragment. A captured bitmap is kept in a field and
 * shown in a preview, which compares it against a template image and checks its quality when a
 * template is set. Accepting the preview saves the bitmap to a file, returns that path as the
 * result and closes the activity. Retrying shows the capture fragment again, so onCaptured must
 * run before onAccept2 has a bitmap to save.
 */
package it.sybevel.mobile.mrtd;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import app.util.AppUtils;

import app.allavo.util.DisplayUtils;
import app.allavo.util.FileUtils;
import app.allavo.util.ImageException;
import app.allavo.util.ImageUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.RichText;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.TypeFaceFormatter;
import app.ui.capture.OneShotCaptureFragment;
import app.ui.capture.PreviewFragment;
import app.ui.capture.TemplatePreviewFragment;

import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;

import java.io.File;
import java.io.IOException;

public class FrameShotActivity extends AppCompatActivity implements OneShotCaptureFragment.CaptureListener, 
																			PreviewFragment.PreviewActionListener, 
																			TemplatePreviewFragment.TemplatePreviewListener {
	
	/**
	 * These fields are filled from the intent extras in onCreate and keep their defaults when the
	 * intent has no extras.
	 */
	public String docType;
	public RichText textToShow;
	public RichText previewText;
	public int templateImage;
	
	/**
	 * Set in onCaptured and saved by onAccept2, so an accept needs a capture first.
	 */
	public Bitmap capturedBitmap = null;

	public String capturedBitmapFilePath;
	public String capturedBitmapFileName;

	/**
	 * True sends the quality feedback as a separate RichText to the template preview; false
	 * appends it to the preview label.
	 */
	public boolean showQualityInfoInDialog = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frameshot);
		
		if(getIntent() != null &&
			getIntent().getExtras() != null) {
			docType = getIntent().getExtras().getString("DOC_TYPE_PARAM_NAME");
			textToShow = (RichText) getIntent().getExtras().getSerializable("TEXT_TO_SHOW_PARAM_NAME");
			previewText = (RichText) getIntent().getExtras().getSerializable("TEXT_TO_SHOW_ON_PREVIEW_PARAM_NAME");
			
			// Builds a default label when none is given or its text is empty; every formatter
			// spans the whole text, from 0 to its length.
			if(previewText == null || "".equals(previewText.text)) {
				previewText = new RichText(getString(R.string.mrtd_label_preview));
				
				if(textToShow != null && textToShow.typefacePath != null)
					previewText.addFormatter(new TypeFaceFormatter(textToShow.typefacePath, 0, previewText.text.length()));
				// 170/2 is integer division giving alpha 85 out of 255, a black background about
				// one third opaque.
				previewText.addFormatter(new BackgroundColorFormatter(Color.argb(170/2, 0, 0, 0), 0, previewText.text.length()));
				previewText.addFormatter(new TextColorSpan(Color.WHITE, 0, previewText.text.length()));
			}
			
			capturedBitmapFileName = getIntent().getExtras().getString("IMG_CAPTURED_BITMAP_FILE_NAME");
			capturedBitmapFilePath = getIntent().getExtras().getString("IMG_CAPTURED_BITMAP_FILE_PATH");
			
			// A value of 0 means no template; onCaptured checks for a value above 0.
			if(getIntent().hasExtra("TEMPLATE_IMAGE_PARAM_NAME")){
				templateImage = getIntent().getExtras().getInt("TEMPLATE_IMAGE_PARAM_NAME");
			}
			else{
				templateImage = 0;
			}
			
			if(getIntent().hasExtra("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG")){
				showQualityInfoInDialog = getIntent().getExtras().getBoolean("WANT_TO_SHOW_QUALITY_INFO_TEXT_IN_DIALOG");
			}
			else{
				showQualityInfoInDialog = false;
			}
		}

		// camera permission check and request
		if(ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") 
				!= PackageManager.PERMISSION_GRANTED) {
			// The request code 12345 is matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.CAMERA" }, 12345);
			
		} else {
			showDocFragment();
		}
		
		DisplayUtils.hideSystemUi(this);
		
		// The system UI is hidden again on every touch of the container and whenever the window
		// regains focus.
		findViewById(R.id.container)
		.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DisplayUtils.hideSystemUi(FrameShotActivity.this);
				// Returning false leaves the touch unconsumed, so child views still receive it.
				return false;
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										    String[] permissions,
										    int[] grantResults) {
		
		// Matches the request code used in onCreate, then opens the capture fragment.
		if(requestCode == 12345) {
			showDocFragment();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			DisplayUtils.hideSystemUi(FrameShotActivity.this);
		}
	}
	
	@Override
	public void onCaptured(Bitmap bitmap) {
		
		capturedBitmap = bitmap;
		
		RichText labelToUse = previewText;
		RichText qcFeedback = null;
		
		// The quality check runs only when a template is set. If it throws, the label falls back
		// to the plain previewText.
		if(templateImage > 0){
			try{
				ImageQualityChecker imageQualityChecker = new ImageQualityChecker(getApplicationContext());
				ImageQualityChecker.QualityFlags flags = imageQualityChecker.checkImageQuality(bitmap);

				String msgResult =
						"Immagine sfocata --> " + flags.isBlurred + "\n"
								+ " presenti riflessi ---> " + flags.hasGlare + "\n"
								+ " luminosit\u00e0 fuori dal range ---> " + flags.hasBadBrightness;


				// For example, with the dialog flag true, qcFeedback holds the feedback and the
				// label stays previewText. With it false, the feedback is appended to the label
				// and qcFeedback stays null.
				if (showQualityInfoInDialog) {
					qcFeedback = AppUtils.buildQualityFeedback(this, flags);

				} else {
					labelToUse = AppUtils.appendQualityFeedback(this, previewText, flags);

				}
			}
			catch (Exception ex){
				ex.printStackTrace();
				labelToUse = previewText;
			}
		}
		
		
		Fragment f;
		
		// If decoding the template resource or building the template fragment throws, the plain
		// preview is shown instead.
		if(templateImage > 0){
			 try{
				 Bitmap templateBitmap = BitmapFactory.decodeResource(getResources(), templateImage);
				 f = TemplatePreviewFragment.newInstance(capturedBitmap, templateBitmap, labelToUse, qcFeedback);
			 }
			 catch (Exception ex){
				 ex.printStackTrace();
				 f = PreviewFragment.newInstance(capturedBitmap, labelToUse);
			 }
	     }
		 else{
			 f = PreviewFragment.newInstance(capturedBitmap, labelToUse);
		 }
			
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// Both kinds of preview fragment are added under PreviewFragment.TAG.
		ft.replace(R.id.container, f, PreviewFragment.TAG);
		// fragment open transition
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		
	}

	/**
	 * Both listener interfaces lead to the same handling through onAccept2 and onRetry2.
	 */
	@Override
	public void onAccept() {
		onAccept2();
	}
	@Override
	public void onRetry() {
		onRetry2();
	}
	
	@Override
	public void onAccept2() {
		{
			Intent data = new Intent();
			
			try {
				
				final File capturedBitmapFile;
				String filePath;
				String fileName;
				
				// If either the name or the path is null or empty, a new cache file supplies both.
				// For example, a name of "a.jpg" with an empty path still goes to the cache file.
				if((capturedBitmapFileName == null ||
					"".equals(capturedBitmapFileName)) ||
					(capturedBitmapFilePath == null ||
					 "".equals(capturedBitmapFilePath))) {
					
					capturedBitmapFile = FileUtils.createCacheFile(this, 
																   getResources().getString(R.string.frameshot_tmp_filename), 
																   getResources().getString(R.string.mrtd_jpg_extension), 
																   getResources().getString(R.string.frameshot_cache_dir));
					filePath = capturedBitmapFile.getParent();
					fileName = capturedBitmapFile.getName();
				} else {
					filePath = capturedBitmapFilePath;
					fileName = capturedBitmapFileName;
				}
				
				ImageUtils.saveBitmap(capturedBitmap,
									  filePath,
									  fileName);
				
				// The result extra carries the full path, made of the directory, the separator and
				// the file name.
				data.putExtra("IMG_CAPTURED_BITMAP", filePath + File.separator + fileName);
				setResult(RESULT_OK, data);
			}
			catch(IOException | ImageException e) {
			}
			
			// finish runs after both success and failure. After a save error, setResult is never
			// reached and the caller gets no image path.
			finish();
		}
	}

	@Override
	public void onRetry2() {
		showDocFragment();
	}
	
	/**
	 * Builds a new capture fragment each time from the docType and textToShow fields and replaces
	 * whatever is in the container. It runs at start, after the permission result and on retry.
	 */
	public void showDocFragment() {
		String docType = this.docType;
		RichText text = this.textToShow;
		
		Fragment f = new OneShotCaptureFragment();
		Bundle args = new Bundle();
		args.putSerializable("ARG_LABEL", text);
		args.putString("DOC_TYPE", docType);
		f.setArguments(args);
			
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, f, OneShotCaptureFragment.TAG);
		// fragment open transition
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commitAllowingStateLoss lets the transaction go through even after the activity state
		// has been saved, where a plain commit would throw.
		ft.commitAllowingStateLoss();
	}
}
