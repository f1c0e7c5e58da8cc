/*
 * Backs a RecyclerView of transaction rows. onCreateViewHolder inflates one item_home_list row per
 * holder, and onBindViewHolder fills that holder's time, date, title and status views from the
 * item at the same position. Each item's payload is Base64 text holding JSON, which Gson parses
 * into a Payload that supplies the time and the title text. State shared across binds is the items
 * list, the measured height of row 0, and a flag read by every holder's accessibility delegate.
 * The adapter only reads items and never adds to it.
 */
package sybevel.posteapp.appposteid.home;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.DateFormatter;
import sybevel.posteapp.appposteid.models.transactionhistory.Payload;
import sybevel.posteapp.appposteid.models.transactionhistory.TransactionListItem;

public class AuthorizationHistoryAdapter extends RecyclerView.Adapter {


    private static final String TAG = "AuthorizationHistoryAdapter";
    /**
     * Indexed by binding position, and getItemCount reports its size, so any change to it must be
     * followed by a RecyclerView notify call before the rows update.
     */
    final List<TransactionListItem> items = new ArrayList<>();
    /**
     * Shared by all holders' delegates: it starts false, the first accessibility focus on any row
     * sets it true, and nothing here resets it, so only that first focused row speaks the section
     * prefix.
     */
    boolean sectionAnnounced = false;
    /**
     * Height of the row at position 0, measured with no parent constraints; it stays 0 until that
     * position is bound and is refreshed on each rebind of it.
     */
    int itemHeight = 0;


    /**
     * The payload is Base64 text that holds a JSON Payload. If decoding, parsing or date
     * formatting throws, the time, date and title views of this holder are cleared.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        final ViewHolder holder = (ViewHolder) viewHolder;
        //.. to have the data
        final TransactionListItem transactionListItem = items.get(position);
        // Set before parsing, so the holder carries its item even when the payload cannot be read.
        holder.transaction = transactionListItem;

        byte[] dataDecoded;
        String jsonFromPayload;
        Payload payload;
        String content;
        String date;
        String time;

        try {
            // Malformed Base64, a JSON error or a DateFormatter failure all jump to the catch,
            // which blanks the time, date and title views.
            dataDecoded = Base64.decode(items.get(position).getPayload(), Base64.DEFAULT);
            jsonFromPayload = new String(dataDecoded);
            payload = new Gson().fromJson(jsonFromPayload, Payload.class);

            date = DateFormatter.format(payload.getTime(), "dd MMM yy");
            time = DateFormatter.format(payload.getTime(), "HH:mm");

            holder.homeListItemTimeTV.setText(time);
            holder.homeListItemDateTV.setText(date);

            //..set title
            content = payload.getDescription();
            // An empty or null description falls back to the service name; if both are null the
            // title keeps whatever text the recycled holder showed before.
            if (content == null || "".equals(content)) {
                content = payload.getService();
            }
            if (content != null) {
                holder.homeListItemTitleTV.setText(content);
            }


        } catch (Exception e) {
            new StringBuilder().append(e.getLocalizedMessage());
            holder.homeListItemTimeTV.setText("");
            holder.homeListItemDateTV.setText("");
            holder.homeListItemTitleTV.setText("");
        }

        // The status is handled outside the try, so it still shows when the payload fails; a null
        // status leaves the previous text and colour on a recycled holder.
        String statusString = items.get(position).getStatus();
        holder.homeListItemResultTV.setAllCaps(true);
        if (statusString != null) {

            // Only AUTHORIZED, in any letter case, is drawn black; every other status is red.
            if (statusString.equalsIgnoreCase("AUTHORIZED"))
                holder.homeListItemResultTV.setTextColor(Color.BLACK);
            else
                holder.homeListItemResultTV.setTextColor(Color.RED);

            // The raw status is shown as the label AnalyticsTracker.getStatusLabel returns for it.
            statusString = AnalyticsTracker.getStatusLabel(statusString);
            holder.homeListItemResultTV.setText(statusString);
        }


        if (position == 0) {

            // UNSPECIFIED in both directions gives the row's natural size regardless of the
            // RecyclerView's bounds.
            holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemHeight = holder.itemView.getMeasuredHeight();
        }


        // Each bind installs a fresh delegate, and it reads the holder's text views when the event
        // fires, so it speaks the values of the latest bind.
        try {
            //..set content description
            holder.view.setAccessibilityDelegate(new View.AccessibilityDelegate() {

                public void sendAccessibilityEvent(final View host, int eventType) {
                    // Only accessibility-focus events rewrite the description; other events go
                    // straight to the default handling.
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (!sectionAnnounced) {
                            sectionAnnounced = true;
                            // The first focused row is prefixed with the section name, then title,
                            // "Ore" with the time, date and status.
                            CharSequence cm = "Sezione Storico delle autorizzazioni. " + holder.homeListItemTitleTV.getText();
                            cm = cm + ". Ore " + holder.homeListItemTimeTV.getText();
                            cm = cm + ". " + holder.homeListItemDateTV.getText();
                            cm = cm + ". " + holder.homeListItemResultTV.getText();
                            host.setContentDescription(cm);
                        } else {
                            CharSequence cm = "" + holder.homeListItemTitleTV.getText();
                            cm = cm + ". Ore " + holder.homeListItemTimeTV.getText();
                            cm = cm + ". " + holder.homeListItemDateTV.getText();
                            cm = cm + " ." + holder.homeListItemResultTV.getText();
                            host.setContentDescription(cm);

                        }

                    }
                    super.sendAccessibilityEvent(host, eventType);
                }
            });
        } catch (final Throwable t) {
            t.getLocalizedMessage();
        }


    }


    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_list, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public TransactionListItem transaction;

        @BindView(R.id.homeListItemDateTV)
        TextView homeListItemDateTV;
        @BindView(R.id.homeListItemTimeTV)
        TextView homeListItemTimeTV;
        @BindView(R.id.homeListItemResultTV)
        TextView homeListItemResultTV;
        @BindView(R.id.homeListItemTitleTV)
        TextView homeListItemTitleTV;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            // Must run before onBindViewHolder touches the four annotated views, which are null
            // until bound.
            ButterKnife.bind(this, itemView);
        }
    }
}
