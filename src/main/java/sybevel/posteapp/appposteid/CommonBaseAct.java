/*
 * Base activity for the app's screens: it installs a shared layout with a drawer and a toolbar,
 * keeps the window out of screenshots, and reports pauses and resumes to the MobileCore analytics
 * lifecycle. It also owns a single progress spinner and builds the standard error, info,
 * session-expired and welcome dialogs. The session-expired dialog sends the user to the login
 * screen and the welcome dialog to the welcome screen, and each closes the current screen.
 * Subclasses must call super.onCreate before using the toolbar or drawer, because those fields are
 * filled there.
 */
package sybevel.posteapp.appposteid;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.adobe.marketing.mobile.MobileCore;

import common.util.text.log.AppLog;

import app.auth.AuthCallback;
import app.auth.FinishOnDismissListener;
import app.support.AppState;

import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import java.util.HashMap;

import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;

public class CommonBaseAct extends AppCompatActivity implements AuthCallback {
	/**
	 * Non-null only while a spinner is showing; showProgress uses it so that a second dialog is
	 * never stacked on the first.
	 */
	public ProgressDialog progressDialog;

	public DrawerLayout drawerLayout;

	/**
	 * Set once the session-expired dialog has been shown, so further expiry callbacks on this
	 * activity open no more dialogs.
	 */
	public boolean sessionExpired = false;
	public boolean welcomeDismissed;
	public PosteToolbar toolbar;


	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		// FLAG_SECURE keeps this window out of screenshots and screen recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_base);

		// Runs before the views are looked up; if the user presses OK on its dialog, this activity
		// finishes and WelcomeAct takes over.
		showWelcomeIfNeeded();

		drawerLayout = findViewById(R.id.drawerLayout);
		toolbar = findViewById(R.id.poste_toolbar);
		// Subclasses such as MenuAct read this toolbar through getToolbar as soon as
		// super.onCreate returns.
		setSupportActionBar(toolbar);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			MobileCore.lifecyclePause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removes any spinner left from before the pause; because hiding always announces
		// completion, that announcement is also spoken on every resume.
		showProgress(false);
		try {
			// The analytics core is bound to the Application again and its lifecycle restarted,
			// with the app name as context data; failures are only printed, so analytics errors
			// cannot stop the resume.
			MobileCore.setApplication(this.getApplication());
			HashMap<String, String> contextData = new HashMap<>();
			contextData.put("poste_app.nome_app", "App PosteID");
			MobileCore.lifecycleStart(contextData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showProgress(boolean show) {
		try {
			if(show) {
				// Repeated show(true) calls reuse the open dialog instead of creating another one.
				if(progressDialog == null)
				{
					progressDialog = new ProgressDialog(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					// The spinner can't be cancelled by the user, so only a later
					// showProgress(false) removes it.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			}
			else {
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Throwable e) {
		}

		// The completion announcement runs on every hide request, even when no spinner was open.
		if(!show){
			try {

				((CommonBaseAct) this).getWindow().getDecorView().announceForAccessibility("elaborazione completata");

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void showErrorDialog(String message) {
		try {
			// new String(message) throws on a null message; the catch then only prints the trace,
			// and no dialog appears.
			String messageString = new String(message);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(messageString);
			builder.setTitle(R.string.cancel);
			AlertDialog alertDialog = builder.create();
			// What happens on dismissal is left to FinishOnDismissListener with this activity,
			// whereas showInfoDialog calls onMessageDismissed instead.
			alertDialog.setOnDismissListener(new FinishOnDismissListener(this));
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showInfoDialog(String message) {
		try {
			String messageString = new String(message);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(messageString);
			// The OK button does nothing itself; pressing it dismisses the dialog, and that runs
			// the dismiss listener below.
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setTitle(R.string.cancel);
			AlertDialog alertDialog = builder.create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onMessageDismissed();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty hook for subclasses, called whenever an info dialog closes, whether by OK or by Back.
	 */
	public void onMessageDismissed() {

	}

	@Override
	public void onSessionExpired() {

		try {
			if (!sessionExpired) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog can't be cancelled, so the only way out is OK, which opens LoginAct
				// and finishes this screen.
				builder.setCancelable(false);
				builder.setMessage(R.string.sessionexpired).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent();
						intent.setClass(CommonBaseAct.this, LoginAct.class);
						startActivity(intent);
						finish();
					}
				});
				builder.setTitle(R.string.cancel);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// The flag is set only after show() succeeds; if anything before it throws, the
				// flag stays false and the catch finishes the activity.
				sessionExpired = true;
			}
		} catch (Exception e) {
			// Passes the exception's localized message to an AppLog builder, then closes the
			// activity.
			AppLog.newBuilder("").append(e.getLocalizedMessage()).toString();
			finish();
		}
	}

	public void showWelcomeIfNeeded() {
		// The dialog appears only when both the per-activity flag and the app-wide
		// AppState.dialogShown are false.
		if (!welcomeDismissed && !AppState.getInstance().dialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.welcomemessage).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(CommonBaseAct.this, WelcomeAct.class);
					startActivity(intent);
					finish();
				}
			});
			builder.setTitle(R.string.cancel);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	public PosteToolbar getToolbar() {
		return toolbar;
	}
}
