/*
 * Builds the base settings screen. onCreateView inflates fragment_settings_sh3, binds its views
 * through ButterKnife, shows the app version and sends taps on the deactivate row to the
 * activity's FingerprintListener.showProgress(). onResume styles the activity toolbar and replaces
 * the "..." device placeholder with the device model, also used in the accessibility description.
 * Pending calls are cancelled on pause, and the binding is released in onDestroyView. The class is
 * used directly below API 23 and extended by the fingerprint variant from API 23 on.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import app.ui.settings.FingerprintListener;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;

import retrofit2.Call;

public class SettingsSH3Fragment extends Fragment {

    public String logTag = SettingsSH3Fragment.class.getName();


    public TextView textViewDisattivaPID;

    public CustomTextView textViewDeviceName;

    public LinearLayout linearLayoutSbloccaPID;

    public LinearLayout linearLayoutDisattivaPID;

    public LinearLayout linearLayoutAreaPhone;

    public CustomTextView setTitlePushTV;

    public CustomTextView appVersionTV;

    public View unlockDisableSeparatorV;

    public View unlockDisableBlankSeparatorV;

    /**
     * Inform text view for the associated device
     */

    public CustomTextView dispoAssociatoTV;

    /**
     * The check Image view
     */
    public ImageView imageCheckDispoAssociato;

    /**
     * Cancelled in onPause when set and not already cancelled; null means there is nothing to
     * cancel.
     */
    public Call requestCall;
    public Call unlockCall;
    /**
     * Starts as "..." in onCreateView; onResume shows it first, then overwrites the row with the
     * model.
     */
    public String deviceName;

    /**
     * Set in onCreateView and unbound in onDestroyView, so onCreateView must have run before the
     * view is destroyed.
     */
    public Unbinder unbinder;
    public View rootView;


    /**
     * Concatenates with no separator: for a name "X", the result is the associated_to text
     * directly followed by "X", so any spacing must come from the resource.
     */
    public final String appendDeviceTitle(String name) {

        return getActivity().getResources().getString(R.string.associated_to) + name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings_sh3, container,
                false);

        // ButterKnife fills the view fields through the matching ViewBinder; this must run before
        // they are used below.
        unbinder = ButterKnife.bind(this, rootView);

        final PackageManager pm = getContext().getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVersionTV.setText("v " + packageInfo.versionName);

        deviceName = "...";

        // The unlock row and its separator are hidden and a blank separator is shown, leaving the
        // deactivate row as the action here.
        unlockDisableSeparatorV.setVisibility(View.GONE);
        unlockDisableBlankSeparatorV.setVisibility(View.VISIBLE);
        linearLayoutSbloccaPID.setVisibility(View.GONE);
        textViewDisattivaPID.setText(R.string.deactivate_label);


        linearLayoutDisattivaPID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FingerprintListener) getActivity()).showProgress();
            }
        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (unlockCall != null) {
            if (!unlockCall.isCanceled()) {
                unlockCall.cancel();
            }
        }

        if (requestCall != null) {
            if (!requestCall.isCanceled()) {
                requestCall.cancel();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        ((BaseAct) getActivity()).getToolbar().setToolbarVisible(true);
        ((BaseAct) getActivity()).getToolbar().setBackgroundColor(android.R.color.white);
        ((BaseAct) getActivity()).getToolbar().setTitleText(getString(R.string.section_settings));
        ((BaseAct) getActivity()).getToolbar().setLeftIconWithDescription(R.drawable.ic_hamburger, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout dl = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
                if (dl.isDrawerOpen(GravityCompat.START)) {
                    dl.closeDrawer(GravityCompat.START);
                } else {
                    dl.openDrawer(GravityCompat.START);
                }
            }
        }, R.string.open_menu_cont_desc);

        ((BaseAct) getActivity()).getToolbar().invalidate();
        ((BaseAct) getActivity()).getToolbar().setTitleText(R.string.section_settings);


        // When the block below runs without error, it overwrites this text and the description
        // with the device model.
        textViewDeviceName.setText(deviceName);
        setTitlePushTV.setContentDescription(appendDeviceTitle(deviceName));


        String android_id = "";

        try {
            android_id = Build.MODEL;
        } catch (Exception err) {
            // the model name stays empty
        }

        try {
            // Turns off the activity's progress indicator, but only while the fragment is
            // attached.
            if (getActivity() != null) {
                ((BaseAct) getActivity()).showProgress(false);

            }

            textViewDeviceName.setText(android_id);
            dispoAssociatoTV.setText(R.string.dispo_associato);
            setTitlePushTV.setContentDescription(appendDeviceTitle(android_id));
            imageCheckDispoAssociato.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // the device info is left as it is
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppUtils.sendAnalyticsEvent(getString(R.string.address_settings), getString(R.string.user_settings_c), getString(R.string.popup_name_noaction));
    }
}
