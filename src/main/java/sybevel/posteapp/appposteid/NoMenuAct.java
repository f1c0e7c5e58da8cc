package sybevel.posteapp.appposteid;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Base for screens without the navigation drawer. Subclasses set the flags before calling
 * super.onCreate: noActionBar hides the toolbar, fullScreen hides the status bar. Fragments are
 * shown in R.id.container of the base layout.
 */
public abstract class NoMenuAct extends BaseAct {
    /** Hide the toolbar. */
    public boolean noActionBar = false;
    /** Full-screen window (no status bar). */
    public boolean fullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        // No menu: the drawer stays closed.
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (noActionBar && getToolbar() != null) {
            getToolbar().setVisibility(View.GONE);
        }
    }
}
