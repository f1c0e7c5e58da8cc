/*
 * Shows the authorization card screen. On view creation it retitles the host's toolbar, hides the
 * toolbar's left and right items, inflates the layout and binds it with ButterKnife, then shows
 * the toolbar. The binding is released when the view is destroyed.
 */
package app.auth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import sybevel.posteapp.appposteid.BaseAct;

public class AuthCardFragment extends Fragment {
  public Unbinder unbinder;

  @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseAct) getActivity()).getToolbar().setTitleText(2131756057);
        ((BaseAct) getActivity()).getToolbar().hideLeftItems();
        ((BaseAct) getActivity()).getToolbar().hideRightItems();

        View rootView = inflater.inflate(2131492944, container, false);
    unbinder = ButterKnife.bind(this, rootView);
        ((BaseAct) getActivity()).getToolbar().setVisibility(View.VISIBLE);
        return rootView;
    }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Relies on onCreateView having run; otherwise unbinder is still null.
    unbinder.unbind();
  }
}
