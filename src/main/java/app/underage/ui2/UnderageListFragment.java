/*
 * Shows the list of minors and reloads it from the server each time the screen resumes.
 * onCreateView sets up the host toolbar with a drawer toggle and attaches an UnderageListAdapter
 * that reports errors back through this fragment. onResume shows progress, builds an authenticated
 * call and enqueues it with UnderageListCallback, which fills the adapter and hides the progress.
 * Errors reach the host activity through UnderageListener.
 */
package app.underage.ui2;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.underage.Underage;
import sybevel.posteapp.appposteid.restclient.IActionsUnderage;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;

import app.auth.AuthCallback;
import app.network.NetworkSession;
import app.network.RetrofitFactory;
import app.sdk.core.SdkFacade;
import app.support.AppState;

public class UnderageListFragment extends Fragment implements ErrorListener{

    public static final String TAG = UnderageListFragment.class.getSimpleName();
    public RecyclerView recyclerView;
    public UnderageListAdapter adapter;


    /**
     * UnderageListCallback calls onEmptyList on this field when the server returns no minors; it
     * is only used when non-null.
     */
    public UnderageListener listener;

    /**
     * Errors are dropped unless the host activity implements UnderageListener; isFinal is passed
     * through unchanged.
     */
    public void showError(String errorCode, String errorMessage, boolean isFinal) {
        if(getActivity() != null && getActivity() instanceof UnderageListener) {
            ((UnderageListener)getActivity()).onError(errorCode, errorMessage, isFinal);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_underage_list, container, false);


        if(getActivity() != null) {
            ((BaseAct)getActivity()).getToolbar().setToolbarVisible(true);
            ((BaseAct)getActivity()).getToolbar().setBackgroundColor(android.R.color.white);

            ((BaseAct) getActivity()).getToolbar().setLeftIconWithDescription(R.drawable.ic_arrow_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The drawer is looked up in the activity on each tap, so the host layout must
                    // contain drawerLayout.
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


        recyclerView = (RecyclerView) view.findViewById(R.id.underage_list_recycler_view);

        // show underage
        adapter = new UnderageListAdapter(getContext(), this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Progress is shown before the call and hidden either by the callback or by the catch
        // block, so every path that starts a load also ends the indicator.
        if(getActivity() != null) {
            ((BaseAct)getActivity()).showProgress(true);
        }

        try {


            SdkFacade attestationManager = SdkFacade.getInstance(getContext());

            AppState appState = AppState.getInstance();

            // The access token from AppState is sent as a Bearer authorization value.
            String bearer = "Bearer " + appState.trackingData.accessToken;

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(getContext());

            NetworkSession.getInstance().setListener(null);
            IActionsUnderage actionsUnderage = retrofitFactory.createService("https://identity.example", IActionsUnderage.class, GsonConverterFactory.create(), true);

            // A new OTP is generated for every load, since onResume runs this each time the screen
            // returns.
            Call<List<Underage>> underages = actionsUnderage.getUnderageList(true, attestationManager.generateOtp(), bearer);

            // The activity must implement AuthCallback; otherwise the cast throws and the catch
            // below clears the loading indicator and reports the error.
            underages.enqueue(new UnderageListCallback(this, (AuthCallback) getActivity()));


        }catch (Exception e) {
            // log text is built but not written anywhere
            new StringBuilder().append(e.getLocalizedMessage()).toString();
            e.printStackTrace();
            if(getActivity() != null) {
                ((BaseAct)getActivity()).showProgress(false);
            }
            // Setup failures are reported as final UA00 errors after the progress indicator is
            // hidden.
            showError("UA00", e.getLocalizedMessage(), true);
        }
    }

}
