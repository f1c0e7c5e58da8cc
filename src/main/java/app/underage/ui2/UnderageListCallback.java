/*
 * Receives the result of the underage list request and pushes it into the fragment's adapter. Both
 * paths first hide the activity's progress indicator. A 200 response with a body counts as
 * success. A non-empty list is then shown, while an empty one clears the adapter and calls the
 * fragment's onEmptyList listener. Any other response clears the list and reports a final UA00
 * error.
 */
package app.underage.ui2;

import java.util.ArrayList;
import java.util.List;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.models.underage.Underage;

import retrofit2.Call;
import retrofit2.Response;

import app.network.AuthCallback;

public class UnderageListCallback extends AuthCallback<List<Underage>> {

    public final UnderageListFragment fragment;

    /**
     * The listener goes to the base AuthCallback; the fragment is kept to reach its adapter, its
     * listener and its error reporting.
     */
    public UnderageListCallback(UnderageListFragment fragment, app.auth.AuthCallback listener) {
        super(listener);
        this.fragment = fragment;
    }

    @Override
    public void handleResponse(Call<List<Underage>> call, Response<List<Underage>> response) {

        if(fragment.getActivity() != null) {
            ((BaseAct)fragment.getActivity()).showProgress(false);
        }


        boolean success = false;

        if(response != null) {
            // log text is built but not written anywhere
            new StringBuilder().append("response code ").append(response.code()).toString();
            if(response.code() == 200 && response.body() != null && !"".equals(response.body()) ) {
                success = true;
                List<Underage> underageList = response.body();

                if (underageList != null && underageList.size() > 0) {

                    new StringBuilder().append("Underage list size ").append(underageList.size()).toString();
                    fragment.adapter.setUnderages(underageList);
                } else {

                    fragment.adapter.setUnderages(new ArrayList<Underage>());

                    if (fragment.listener != null) {
                        fragment.listener.onEmptyList();
                    }
                }
            }
        }

        if(!success) {
            fragment.adapter.setUnderages(new ArrayList<Underage>());
            fragment.showError("UA00", "NO DATA RETRIEVED", true);
        }
    }

    @Override
    public void handleFailure(Call<List<Underage>> call, Throwable t) {

        if(fragment.getActivity() != null) {
            ((BaseAct)fragment.getActivity()).showProgress(false);
        }

        // log text is built but not written anywhere
        new StringBuilder().append(t.getLocalizedMessage()).toString();
        // Network failures report the throwable's message as a final error without clearing the
        // list, so rows from an earlier load stay on screen.
        fragment.showError("UA00", t.getLocalizedMessage(), true);
    }
}
