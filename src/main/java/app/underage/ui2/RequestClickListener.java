/*
 * Handles a tap on one request row. It reads the row's request, stores its id on the list fragment
 * and opens a StatusDialog titled with the minor's name. The dialog shows the service provider and
 * offers an action that depends on the request's current status. The fragment is passed to the
 * dialog and implements StatusDialog.DialogCallback, so its confirm methods later use the stored
 * id.
 */
package app.underage.ui2;

import android.view.View;

import java.text.MessageFormat;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.underage.RequestsListItem;
import sybevel.posteapp.appposteid.models.underage.Underage;

import app.dialog.StatusDialog;
import app.text.spans.BoldFormatter;
import app.text.spans.FormattedText;
import app.text.spans.TypeFaceFormatter;

public class RequestClickListener implements View.OnClickListener {

    public final RequestsAdapter adapter;
    public final RequestsAdapter.RequestViewHolder holder;

    public RequestClickListener(RequestsAdapter adapter, RequestsAdapter.RequestViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (adapter.listener != null) {
            Underage underage = adapter.underage;

            // The position is read at tap time, not bind time, so the item matches the row as it
            // is currently shown even after the list shifts.
            RequestsListItem item = (RequestsListItem) underage.getRequestsListItems().get(holder.getAdapterPosition());
            String requestId = ((RequestsListItem) adapter.underage.getRequestsListItems().get(holder.getAdapterPosition())).getRequestId();


            // The adapter's listener must be the RequestsListFragment; any other
            // RequestActionListener would fail this cast.
            RequestsListFragment listFragment = ((RequestsListFragment) adapter.listener);

            // Must be set before the dialog opens, because the fragment's confirm dialog later
            // sends this id with the chosen status code.
            listFragment.requestId = requestId;

            String name = underage.getName();
            String surname = underage.getSurname();
            String odnValue = item.getServiceProvider().getOdn();
            String statusValue = item.getStatus().getDesc();


            if (listFragment.getContext() != null) {
                StatusDialog statusDialog = new StatusDialog(listFragment.getContext(), listFragment);

                String title = listFragment.getContext().getResources().getString(R.string.underage_label_to);
                String titleValue = MessageFormat.format(title, name, surname);
                FormattedText titleText = new FormattedText(titleValue);
                titleText.addFormatter(new BoldFormatter(0, titleText.text.length()));
                titleText.addFormatter(new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, titleText.text.length()));
                statusDialog.titleView.setText(titleText.buildSpannableString(statusDialog.context));


                FormattedText odnText = new FormattedText(odnValue);
                odnText.addFormatter(new TypeFaceFormatter("fonts/Texta-Book.otf", 0, odnText.text.length()));
                statusDialog.messageView.setText(odnText.buildSpannableString(statusDialog.context));


                // Status is matched by its description against the localized status strings,
                // ignoring case. An active request offers suspend and a suspended one offers
                // activate. Any other status leaves the dialog's action unset.
                if (statusValue.equalsIgnoreCase(listFragment.getContext().getString(R.string.underage_request_active_status))) {
                    statusDialog.setAction(listFragment.getContext().getResources().getString(R.string.underage_action_suspend));
                } else if (statusValue.equalsIgnoreCase(listFragment.getContext().getString(R.string.underage_request_suspended_status))){
                    statusDialog.setAction(listFragment.getContext().getResources().getString(R.string.underage_action_activate));
                }

                statusDialog.setCancelable(true);
                statusDialog.show();

            }
        }
    }
}
