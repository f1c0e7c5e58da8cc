/*
 * Menu activity that shows LinksFragment in its container and opens the privacy notice or the
 * privacy policy when the left or right link is clicked. onCreate sets two flags before
 * super.onCreate and sets up the toolbar. Its left icon opens or closes the navigation drawer. The
 * fragment is added on first creation only. onResume stores in AppState.sessionCount the index of
 * one title in the navigation menu.
 */
package sybevel.posteapp.appposteid.privacy;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;

import app.support.AppState;
import app.links.LinkClickListener;
import app.links.LinksFragment;

import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.R;

/**
 * Activity used to show the privacy page
 */
public class PrivacyAct extends MenuAct implements LinkClickListener {

    /**
     * Runs on the first onCreate only; on recreation the fragment manager restores the fragment.
     */
    public void showPrivacyFragment() {
        // The fragment is created with no arguments and added with no tag.
        LinksFragment linksFragment = new LinksFragment();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.add(R.id.container, linksFragment, null);
        transaction.commit();
    }

    @Override
    public void onLeftLinkClick() {
        AppUtils.openPrivacyNotice(this);
    }

    @Override
    public void onRightLinkClick() {
        AppUtils.openPrivacyPolicy(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so they are already in place when the base class's onCreate
        // runs.
        welcomeDismissed = true;
        sessionExpired = true;
        super.onCreate(savedInstanceState);

        getToolbar().setToolbarVisible(true);
        getToolbar().setBackgroundColor(android.R.color.white);
        getToolbar().setLeftIconWithDescription(2131230916, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(2131296457);
                // Toggles the drawer at the start edge: it closes if open and opens otherwise.
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        }, 2131755426);
        getToolbar().setTitleText(2131756084);

        if (savedInstanceState == null) {
            showPrivacyFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is looked up in the navigation menu on every resume, and its index overwrites
        // sessionCount.
        AppState.getInstance().sessionCount = getNavMenuBuilder().indexOfTitle(getString(2131755661));
    }
}
