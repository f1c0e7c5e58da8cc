/*
 * Shows a single screen and, on clickButtonProsegui, returns RESULT_OK to the caller with a fixed
 * string under the "TOKEN" extra, then closes.
 */
package org.syroto.mobile.android.secureholder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.syroto.mobile.android.secureholder.R;

public class SecurizationTokenActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState )	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_securization_token );
	}// onCreate


	public void clickButtonProsegui( View view ) {
		Intent result = new Intent();
		result.putExtra( "TOKEN", "SECURIZATION_TOKEN_PLACEHOLDER" );
		// setResult must come before finish so that the result reaches the caller.
		setResult(RESULT_OK, result);
		finish();
	}

}
