/*
 * Shows the minors whose status is active or suspended, sorted by first name, one row each with
 * name, coloured status and icon. setUnderages filters and sorts the incoming list and replaces
 * the adapter's own list. onBindViewHolder fills a row and wires its action area to
 * UnderageItemClickListener, which reports the selection to the host activity. Bind errors go back
 * to the fragment through errorListener as a non-final UA00 error.
 */
package app.underage.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.underage.Underage;

public class UnderageListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so getItemCount works before the first setUnderages call. It holds only active
     * and suspended minors, in name order.
     */
    public List<Underage> underages = new ArrayList<>();
    public Context context;


    /***
     * List click management
     */
    public ErrorListener errorListener;

    public UnderageListAdapter(Context context, ErrorListener listener) {
        this.context = context;
        this.errorListener = listener;
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the incoming list is left
     * unmodified, and a new filtered list takes the place of the old one.
     */
    public void setUnderages (List<Underage> underages) {
        if (underages != null) {
            this.underages.clear();

            List<Underage> activeUnderages = new ArrayList<>();

            for (Underage underage : underages) {
                // Status codes are strings: "2" (ACTIVE) and "10" (SUSPENDED) pass, so CREATE,
                // REVOCATO and any other codes never appear in the list.
                if (underage.getStatus().getCode().equals(UnderageStatus.ACTIVE.code) ||
                        underage.getStatus().getCode().equals(UnderageStatus.SUSPENDED.code)) {
                    activeUnderages.add(underage);
                }
            }

            // Sorting lowercases both names, so "bob" and "Alice" end up ordered Alice, bob. If
            // either name is null, the pair compares equal and keeps its relative order, since
            // Collections.sort is stable.
            Collections.sort(activeUnderages, new NameComparator());

            this.underages = activeUnderages;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Comparator for underage names
     */
    public class NameComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {

            Underage user1 = (Underage)obj1;
            Underage user2 = (Underage)obj2;
            if(user1 != null && user2!= null && user1.getName() != null && user2.getName() != null) {
                return(user1.getName().toLowerCase().compareTo(user2.getName().toLowerCase()));
            }
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return underages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UnderageViewHolder underageViewHolder = (UnderageViewHolder) holder;
        try {

            // Name and surname are joined with one space; a null part shows as the text "null".
            String name = underages.get(position).getName() + " " + underages.get(position).getSurname();
            underageViewHolder.nameText.setText(name);

            // A status other than active or suspended sets nothing here, so a recycled row would
            // keep the previous row's status text, colour and icon. setUnderages keeps such
            // entries out of the list.
            if (underages.get(position).getStatus().getCode().equals(UnderageStatus.ACTIVE.code)) {

                underageViewHolder.statusText.setText(context.getResources().getString(R.string.underage_status_active));
                underageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.Green));
                underageViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_high_privilege_user));

            } else if (underages.get(position).getStatus().getCode().equals(UnderageStatus.SUSPENDED.code) ) {

                underageViewHolder.statusText.setText(context.getResources().getString(R.string.underage_request_suspended_status));
                underageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.ErrorColor));
                underageViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_high_privilege_user_off));
            }


            // Minors with no requests hide both the separator and the clickable action area, so
            // they cannot be selected.
            if (underages.get(position).getRequestsListItems().size() == 0) {
                underageViewHolder.separator.setVisibility(View.GONE);
                underageViewHolder.actionArea.setVisibility((View.GONE));
            } else {
                underageViewHolder.separator.setVisibility(View.VISIBLE);
                underageViewHolder.actionArea.setVisibility(View.VISIBLE);
            }


            // binding callback for click events on underage item
            underageViewHolder.actionArea.setOnClickListener(new UnderageItemClickListener(this, underageViewHolder));
        } catch (Exception e) {

            e.printStackTrace();

            // Errors are reported as non-final, and the cast requires errorListener to be the
            // UnderageListFragment.
            if(errorListener != null) {
                ((UnderageListFragment) errorListener).showError("UA00", e.getLocalizedMessage(), false);
            }
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_underage, parent, false);

        return new UnderageViewHolder(view);
    }

    public class UnderageViewHolder extends RecyclerView.ViewHolder {

        public CustomTextView nameText, statusText;
        public ImageView icon;
        public View separator;
        public RelativeLayout actionArea;

        public UnderageViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.underage_list_item_icon);
            nameText = (CustomTextView) itemView.findViewById(R.id.underage_name_text);
            statusText = (CustomTextView) itemView.findViewById(R.id.underage_status_text);

            separator = itemView.findViewById(R.id.underage_line_view);
            actionArea = (RelativeLayout) itemView.findViewById(R.id.underage_action_area);
        }
    }
}
