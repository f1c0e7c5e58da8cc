/*
 * Forwards a tap on an underage row to the host activity's onUnderageSelected. The adapter's
 * errorListener must be an UnderageListFragment. The tap is ignored when that listener is null,
 * when the fragment is detached, or when its activity does not implement UnderageListener.
 */
package app.underage.ui2;

import android.view.View;

import sybevel.posteapp.appposteid.models.underage.Underage;

/*
 * Special class for handling callbacks for click on underage item
 */

public class UnderageItemClickListener implements View.OnClickListener {

    public final UnderageListAdapter adapter;
    public final UnderageListAdapter.UnderageViewHolder holder;

    public UnderageItemClickListener(UnderageListAdapter adapter, UnderageListAdapter.UnderageViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (adapter.errorListener != null) {

            // The position is read at tap time, so the item matches the row as it is currently
            // shown.
            Underage underage = adapter.underages.get(holder.getAdapterPosition());

            if (((UnderageListFragment) ( adapter.errorListener)).getActivity() != null &&
                    ((UnderageListFragment) ( adapter.errorListener)).getActivity() instanceof UnderageListener) {
                ((UnderageListener)((UnderageListFragment) ( adapter.errorListener)).getActivity()).onUnderageSelected(underage);
            }
        }
    }
}
