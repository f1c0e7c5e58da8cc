/*
 * Inflates the drawer screen and sets up the host activity's toolbar. The toolbar is made visible
 * and given the white colour resource as background, a back-arrow icon that toggles the navigation
 * drawer, and a fixed title. The host must be a BaseAct, since every toolbar call casts
 * getActivity() to it. With no activity attached, the view is returned without any toolbar
 * changes.
 */
package app.underage.ui2;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;

public class NavigationDrawerFragment extends Fragment {

    public static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        if(getActivity() != null) {
            ((BaseAct)getActivity()).getToolbar().setToolbarVisible(true);
            ((BaseAct)getActivity()).getToolbar().setBackgroundColor(android.R.color.white);

            ((BaseAct) getActivity()).getToolbar().setLeftIconWithDescription(R.drawable.ic_arrow_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The drawer is looked up in the activity on each tap, so the activity layout
                    // must contain drawerLayout. The icon opens the drawer when it is closed and
                    // closes it when it is open.
                    final DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
                    if (drawer.isDrawerOpen(Gravity.START)) {
                        drawer.closeDrawer(Gravity.START);
                    } else {
                        drawer.openDrawer(Gravity.START);
                    }
                }
            }, R.string.label_navigation_drawer_open);

            ((BaseAct) getActivity()).getToolbar().setToolbarVisible(true);
            ((BaseAct) getActivity()).getToolbar().setTitleText(R.string.underage_navigation_drawer_title);
        }

        return v;
    }
}
