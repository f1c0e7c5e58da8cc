/*
 * Shows one Underage's requests and drives the confirm step for changing a request's status.
 * RequestClickListener stores the tapped request's id in requestId and opens a StatusDialog with
 * this fragment as its callback. Each confirm callback maps the action to a RequestStatusCode and
 * calls showConfirmDialog. Confirming that dialog passes requestId and the code to actionHandler.
 * The caller must set underage before the view is created, and actionHandler before a
 * confirmation, for anything to happen.
 */
package app.underage.ui2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.underage.Underage;

import app.dialog.StatusDialog;
import app.text.spans.BoldFormatter;
import app.text.spans.FormattedText;
import app.text.spans.TextSizeFormatter;
import app.text.spans.TypeFaceFormatter;

public class RequestsListFragment extends Fragment implements RequestsAdapter.RequestActionListener, StatusDialog.DialogCallback {

    public static final String TAG = RequestsListFragment.class.getSimpleName();
    public RecyclerView recyclerView;
    public RequestsAdapter adapter;

    /**
     * Must be non-null before onCreateView and onResume run, since the adapter and the toolbar
     * title both dereference it.
     */
    public Underage underage;
    /**
     * Set by RequestClickListener when a row is tapped; it holds the id of the last tapped request
     * until the next tap.
     */
    public String requestId;

    public interface ActionConfirmListener {
        public void onConfirm(String requestId, int statusCode);
    }
    /**
     * When null, confirming the dialog does nothing beyond closing it.
     */
    public ActionConfirmListener actionHandler ;


    @Override
    public void confirmRevocation(String action) {
        // log text is built but not written anywhere
        new StringBuilder().append("Showing confirm alert to request the following action on underage auth --> ").append(action).append(" \nstatusCode --> ").append(RequestStatusCode.REVOKED.code).toString();
        // The confirm callbacks differ only in the code they pass: revocation sends 99, activation
        // sends 101 and suspension sends 102.
        showConfirmDialog(action, RequestStatusCode.REVOKED.code);
    }

    @Override
    public void confirmActivation(String action) {
        // log text is built but not written anywhere
        new StringBuilder().append("Showing confirm alert to request the following action on underage auth --> ").append(action).append(" \nstatusCode --> ").append(RequestStatusCode.APPROVED_OR_REACTIVATED.code).toString();
        showConfirmDialog(action, RequestStatusCode.APPROVED_OR_REACTIVATED.code);
    }

    @Override
    public void confirmSuspension(String action) {
        // log text is built but not written anywhere
        new StringBuilder().append("Showing confirm alert to request the following action on underage auth --> ").append(action).append(" \nstatusCode --> ").append(RequestStatusCode.SUSPENDED.code).toString();
        showConfirmDialog(action, RequestStatusCode.SUSPENDED.code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.requests_recycler_view);

        // The adapter keeps the underage reference given here, so reassigning the fragment's field
        // later does not change what the list shows.
        adapter = new RequestsAdapter(getContext(), underage, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is reset on every resume to show the minor's first name on the accent
        // background, with no left items.
        if(getActivity() != null) {

            ((BaseAct)getActivity()).getToolbar().setTitleText(underage.getName());
            ((BaseAct) getActivity()).getToolbar().setBackgroundColor(R.color.Accent);
            ((BaseAct) getActivity()).getToolbar().hideLeftItems();
        }

    }

    /**
     * Builds and shows an AlertDialog. Its title is the minor's name and surname in bold, and its
     * message inserts the action into the status-update text. The positive button captures
     * statusCode for use when it is pressed.
     */
    public final void showConfirmDialog(String action, final int statusCode) {


        String title = getString(R.string.underage_label_to);
        // MessageFormat places the name and the surname into the resource's numbered placeholders,
        // in that order.
        String titleValue = MessageFormat.format(title, underage.getName(), underage.getSurname());

        // change text style
        FormattedText titleText = new FormattedText(titleValue);
        titleText.addFormatter(new BoldFormatter(0, titleText.text.length()));
        titleText.addFormatter(new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, titleText.text.length()));


        String message = getString(R.string.underage_label_status_update);
        String messageValue = MessageFormat.format(message, action);

        FormattedText messageText = new FormattedText(messageValue);
        messageText.addFormatter(new TextSizeFormatter(18, 0, messageText.text.length()));
        messageText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, messageText.text.length()));




        String positiveBtnLbl = "";
        // Only the three action strings below get a confirm label; any other action leaves the
        // positive button with empty text. A null action throws here, because a switch on a String
        // dereferences it.
        switch (action) {
            case "revocare" :
                positiveBtnLbl = getString(R.string.underage_confirm_revoke);
                break;

            case "sospendere" :
                positiveBtnLbl = getString(R.string.underage_confirm_suspend);
                break;

            case "riattivare" :
                positiveBtnLbl = getString(R.string.underage_confirm_reactivate);
                break;
        }


        FormattedText positiveBtnText = new FormattedText(positiveBtnLbl);
        positiveBtnText.addFormatter(new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, positiveBtnText.text.length()));
        positiveBtnText.addFormatter(new TextSizeFormatter(20, 0, positiveBtnText.text.length()));


        String negativeBtnLbl = getString(R.string.Cancel);
        FormattedText negativeBtnText = new FormattedText(negativeBtnLbl);
        negativeBtnText.addFormatter(new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, negativeBtnText.text.length()));
        negativeBtnText.addFormatter(new TextSizeFormatter(20, 0, negativeBtnText.text.length()));


        // open dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);


        alertBuilder.setTitle(titleText.buildSpannableString(getContext()))
                .setMessage(messageText.buildSpannableString(getContext()))

                .setPositiveButton(positiveBtnText.buildSpannableString(getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (actionHandler != null) {
                            // requestId is read when the button is pressed, not when the dialog is
                            // built, so it is the id stored by the most recent row tap.
                            actionHandler.onConfirm(requestId, statusCode);
                        }
                    }
                })
                .setNegativeButton(negativeBtnText.buildSpannableString(getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

    }


}
