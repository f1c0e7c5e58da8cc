/*
 * Lists the requests of one Underage in a RecyclerView, one row per request item. Each row shows
 * the provider name, the last status change date and a status label. Each bind attaches a
 * RequestClickListener to the row's action area, which reads the adapter's underage and listener
 * fields when tapped. The underage must be set and have a non-null request list, because
 * getItemCount reads it directly.
 */
package app.underage.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.text.MessageFormat;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.underage.RequestsListItem;
import sybevel.posteapp.appposteid.models.underage.Underage;

import app.support.DateUtils;

public class RequestsAdapter extends RecyclerView.Adapter {

    public Context context;
    public Underage underage;
    /**
     * Reached through this field by RequestClickListener, which casts it to RequestsListFragment
     * and ignores the tap when it is null.
     */
    public RequestActionListener listener;


    public RequestsAdapter(Context context, Underage underage, RequestActionListener listener) {
        this.context = context;
        this.underage = underage;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return underage.getRequestsListItems().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RequestViewHolder requestViewHolder = (RequestViewHolder) holder;
        // Any failure while binding, such as a missing status or provider, is printed and
        // swallowed. The row keeps whatever text it had when the error happened.
        try {
            requestViewHolder.providerName.setText(((RequestsListItem) underage.getRequestsListItems().get(position)).getServiceProvider().getOdn());

            // The row date comes from the status change time. It is formatted as day, short month
            // and two-digit year, then upper-cased before going into the localized label.
            String createDate = DateUtils.formatEpochMillis(((RequestsListItem) underage.getRequestsListItems().get(position)).getStatus().getChangeTime(), "dd MMM yy");
            String dateLabel = context.getResources().getString(R.string.underage_request_created_date_label);
            String dateLabelValue = MessageFormat.format(dateLabel, createDate.toUpperCase());
            requestViewHolder.dateText.setText(dateLabelValue);

            // The status code is text, so the enum value is turned into a string before comparing.
            // Only the suspended and approved codes set a status label; other codes clear statusText.
            if (((RequestsListItem) underage.getRequestsListItems().get(position)).getStatus().getCode().equals(RequestStatusCode.SUSPENDED.code+"")) {

                requestViewHolder.statusText.setText(context.getResources().getString(R.string.underage_request_suspended_status));

            } else if (((RequestsListItem) underage.getRequestsListItems().get(position)).getStatus().getCode().equals(RequestStatusCode.APPROVED_OR_REACTIVATED.code+"") ) {

                // For approved or reactivated requests the label shows the expiration date,
                // formatted the same way as the row date.
                String expirationDate = DateUtils.formatEpochMillis(((RequestsListItem) underage.getRequestsListItems().get(position)).getExpiration(), "dd MMM yy");

                String statusLabel = context.getResources().getString(R.string.underage_request_active_status_label);
                String statusLabelValue = MessageFormat.format(statusLabel, expirationDate.toUpperCase());

                requestViewHolder.statusText.setText(statusLabelValue);
            } else {
                requestViewHolder.statusText.setText("");
            }


            // A new listener is created on every bind. It keeps the holder rather than a fixed
            // position, so a recycled row does not carry a stale index.
            requestViewHolder.actionArea.setOnClickListener(new RequestClickListener(this, requestViewHolder));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_underage_request, parent, false);

        return new RequestViewHolder(view);
    }


    public class RequestViewHolder extends RecyclerView.ViewHolder {

        public CustomTextView providerName, dateText, statusText;
        public RelativeLayout actionArea;

        public RequestViewHolder(View itemView) {
            super(itemView);

            providerName = (CustomTextView) itemView.findViewById(R.id.row_request_provider_name);
            dateText = (CustomTextView) itemView.findViewById(R.id.row_request_date);
            statusText = (CustomTextView) itemView.findViewById(R.id.row_request_status);

            actionArea = (RelativeLayout) itemView.findViewById(R.id.row_request_action_area);
        }
    }

    /**
     * Marker with no methods; it only carries the list fragment into the adapter.
     */
    public interface RequestActionListener {
    }
}
