/*
 * Shows stored transaction items as rows in a RecyclerView. setItems copies a new list into the
 * adapter's own list and asks for a full rebind. onBindViewHolder parses each item's stored JSON
 * with Gson to fill the date, time and title, then labels and colours the status. It also records
 * the unconstrained height of row 0 in cachedItemHeight and gives each row an accessibility
 * delegate that holds both the adapter and the holder. ViewHolder fields are filled by ButterKnife
 * through the generated ViewBinder.
 */
package sybevel.posteapp.appposteid.home;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.gson.Gson;

import common.util.text.log.AppLog;

import app.home.support.HistoryItemAccessibility;
import app.support.AppUtils;
import app.support.DateUtils;

import java.util.ArrayList;
import java.util.List;

import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionDescription;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionItem;

public class AuthorizationHistoryV4Adapter extends RecyclerView.Adapter<AuthorizationHistoryV4Adapter.ViewHolder> {

    /**
     * Owned by the adapter and never reassigned; setItems copies elements into it, so later
     * changes to the caller's list are not shown.
     */
    public final List<TransactionItem> items = new ArrayList<>();
    public boolean isLoading = false;
    /**
     * Stays 0 until row 0 has been bound and then holds that row's measured height.
     */
    public int cachedItemHeight = 0;

    /**
     * A null list is ignored: the current rows stay and no change is notified. An empty list
     * clears every row.
     */
    public void setItems(List<TransactionItem> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Set before parsing so the holder always points at its current item, even when the JSON
        // below fails.
        holder.item = items.get(position);
        // Parse and format errors are only logged. The date, time and title views are then
        // cleared, and the status below is still bound.
        try {
            String jsonTransaction = items.get(position).getTransaction();
            Gson gson = new Gson();
            // The parsed Transaction is used only for display here. A missing description or a bad
            // payload throws and falls into the catch.
            Transaction transactionFromStorage = gson.fromJson(jsonTransaction, Transaction.class);
            TransactionDescription desc = transactionFromStorage.getTransactionDescription();
            long timestamp = desc.getTime();
            // The same epoch millis are formatted twice, once with a day-month-year pattern and
            // once as 24-hour hours and minutes.
            String forDateLabelText = DateUtils.formatEpochMillis(timestamp, "dd MMM yy");
            String forTimeLabelText = DateUtils.formatEpochMillis(timestamp, "HH:mm");
            holder.homeListItemTimeTV.setText(forTimeLabelText);
            holder.homeListItemDateTV.setText(forDateLabelText);
            String title = desc.getService();
            // A null service clears the title text.
            if (title != null) {
                holder.homeListItemTitleTV.setText(title);
            } else {
                holder.homeListItemTitleTV.setText("");
            }
        } catch (Exception e) {
            String info = "";
            AppLog.logError(e, AppLog.message(info));
            holder.homeListItemTimeTV.setText("");
            holder.homeListItemDateTV.setText("");
            holder.homeListItemTitleTV.setText("");
        }
        // Read from the item, not from the parsed JSON, so the status is bound even when parsing
        // failed. A null status leaves the view's current text and colour untouched.
        String status = items.get(position).getStatus();
        holder.homeListItemResultTV.setAllCaps(true);
        if (status != null) {
            // Only "v4_signed", in any letter case, is drawn in black; every other non-null status
            // is red. The shown text is the label from AppUtils.getV4StatusLabel.
            if (status.equalsIgnoreCase("v4_signed")) {
                holder.homeListItemResultTV.setTextColor(Color.BLACK);
            } else {
                holder.homeListItemResultTV.setTextColor(Color.RED);
            }
            status = AppUtils.getV4StatusLabel(status);
            holder.homeListItemResultTV.setText(status);
        }
        //cache item height
        if (position == 0) {
            // UNSPECIFIED in both directions lets the row take its own preferred size, with no
            // limit from the parent.
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.cachedItemHeight = holder.itemView.getMeasuredHeight();
        }

        try {
            // Any Throwable from building or setting the delegate is swallowed, so binding still
            // finishes.
            holder.rootView.setAccessibilityDelegate(new HistoryItemAccessibility(this, holder));
        } catch (Throwable ignore) {
            ignore.getLocalizedMessage();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131492999, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView homeListItemDateTV;

        public TextView homeListItemTimeTV;

        public TextView homeListItemResultTV;

        public TextView homeListItemTitleTV;

        public final View rootView;

        public TransactionItem item;

        public ViewHolder(View view) {
            super(view);
            // rootView is the same view as itemView; the accessibility delegate is set on it.
            rootView = view;
            ButterKnife.bind(this, view);
        }
    }
}
