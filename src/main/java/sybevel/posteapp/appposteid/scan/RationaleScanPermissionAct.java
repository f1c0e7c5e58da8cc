/*
 * Explains the need for the camera and offers one button that opens the system app-details
 * settings page for this package. That page is started with request code 55. When it returns, this
 * activity hands the result code and data back to its own caller and finishes. The capture
 * activity that opens this screen then rechecks the permission itself.
 */
package sybevel.posteapp.appposteid.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import app.support.AppUtils;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;

import sybevel.posteapp.appposteid.NoMenuAct;

public class RationaleScanPermissionAct extends NoMenuAct {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings round trip with code 55 ends this screen; results with other codes are
        // ignored.
        if (requestCode == 55) {
            setResult(resultCode, data);
            finish();
        }
    }

    public CustomButton settingsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(2131492902);

        getToolbar().setVisibility(View.VISIBLE);
        getToolbar().setTitleText(2131756086);

        getToolbar().setBackgroundColor(2131099734);

        AppUtils.sendAnalyticsEvent(getString(2131755015),
                getString(2131755016),
                getString(2131755284));

        settingsButton = findViewById(2131296330);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The package: URI targets this app's own details page, where the camera
                // permission can be granted by hand.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                i.addCategory(Intent.CATEGORY_DEFAULT);
                startActivityForResult(i, 55);
            }
        });
    }
}
