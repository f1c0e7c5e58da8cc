/*
 * Removes the pending card whose transaction matches the challenge's jti from the fragment's pager
 * adapter, then has the fragment recompute its empty state even when nothing matched.
 */
package sybevel.posteapp.appposteid.home;

import com.google.gson.Gson;

import sybevel.posteapp.appposteid.home.viewpager.CardHomePagePagerV4Adapter;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;

public class RemoveTransactionRunnable implements Runnable {

    public final RemoveTransactionAnimationListener listener;

    public RemoveTransactionRunnable(RemoveTransactionAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RemoveTransactionAnimationListener theListener = listener;
        CardHomePagePagerV4Adapter adapter = theListener.fragment.pagerAdapter;
        String pendingId = theListener.res.getJti();

        int position = -1;
        for (int i = 0; i < adapter.transactions.size(); i++) {

            // Each adapter entry stores its transaction as a JSON string, so every entry is parsed
            // with Gson on each run. The whole list is scanned, so with duplicate jti values the
            // last match is removed.
            String transaction = adapter.transactions.get(i).getTransaction();
            Transaction trx = new Gson().fromJson(transaction, Transaction.class);
            if (trx.getJti().equals(pendingId)) {
                position = i;
            }
        }

        if (position != -1) {
            adapter.transactions.remove(position);
            adapter.notifyDataSetChanged();
        }
        theListener.fragment.updateEmptyState();
    }
}
