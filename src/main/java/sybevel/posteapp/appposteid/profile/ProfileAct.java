/*
 * Hosts the profile screen inside the app's menu shell. It sets up the toolbar and places a
 * ProfileFragmentV4 in the container on first creation only. The left toolbar icon opens and
 * closes the start-side navigation drawer. The right toolbar text opens a fixed web address in an
 * external browser and sends a tracking event. On each resume it stores a navigation-menu index in
 * the shared AppState.
 */
package sybevel.posteapp.appposteid.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import app.network.ServerConfig;
import app.support.AppState;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.MenuAct;

public class ProfileAct extends MenuAct {

    public final String className = ProfileAct.class.getName();

    /**
     * Uses add, not replace, and no tag, so every call stacks one more fragment in the container;
     * onCreate calls it only when there is no saved state.
     */
    public void showProfileFragment() {
        FragmentTransaction fragmentTransaction;
        ProfileFragmentV4 profileFragmentV4;
        profileFragmentV4 = new ProfileFragmentV4();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, profileFragmentV4, null);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbar().setToolbarVisible(true);
        getToolbar().setTitleText(getString(2131756085));
        getToolbar().setBackgroundColor(android.R.color.white);

        // Opens or closes the navigation drawer.
        getToolbar().setLeftIconWithDescription(2131230916, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout mDrawerLayout;
                // The drawer is looked up by id on every click rather than cached, so the activity
                // layout must contain it.
                mDrawerLayout = (DrawerLayout) findViewById(2131296457);
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        }, 2131755426);

        getToolbar().setRightTextWithColor(2131755282, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On API levels below 19, only the unsupported-version notice is shown and the
                // browser is never launched.
                if (Build.VERSION.SDK_INT < 19) {
                    AppUtils.showUnsupportedVersion(ProfileAct.this);
                }
                else {
                    try {

                        ServerConfig.getServerUrls();
                        Uri uri = Uri.parse("https://login.portal.example/jod-portal/accedi/splogin/ssorequest?_referer=/private/cruscotto.shtml&sp=sp2");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(browserIntent);
                    }
                    catch (Exception e) {
                        String tag = className;
                        AppUtils.showOpenError(ProfileAct.this);
                    }

                }

                // Sits outside both branches, so the event is sent on every tap, even when the
                // page was not opened.
                AppUtils.sendTrackingEvent(getString(2131755160), getString(2131755161), getString(2131755289));
            }
        }, ContextCompat.getColor(this, 2131099739));

        getToolbar().setTitleText(2131756085);
        // After recreation the fragment manager restores the fragment added earlier, so adding it
        // again would put a second copy over it.
        if (savedInstanceState == null) {
            showProfileFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, because AppState is shared and other screens may have
        // changed sessionCount in the meantime.
        AppState.getInstance().sessionCount = getNavMenuBuilder().indexOfTitle(getString(2131755662));
    }

}
