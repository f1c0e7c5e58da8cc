/*
 * Removes the message card with the listener's uid from the fragment's pager adapter and refreshes
 * the adapter, then has the fragment recompute its empty state even when nothing matched.
 */
package sybevel.posteapp.appposteid.home;

import sybevel.posteapp.appposteid.home.viewpager.CardHomePagePagerV4Adapter;

public class RemoveMessageRunnable implements Runnable {

    public final RemoveMessageAnimationListener listener;

    public RemoveMessageRunnable(RemoveMessageAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RemoveMessageAnimationListener theListener = listener;
        CardHomePagePagerV4Adapter adapter = theListener.fragment.pagerAdapter;
        String messageUid = theListener.uid;

        int position = -1;
        // Every entry is checked, so with duplicate uids the last match is the one removed.
        for (int i = 0; i < adapter.messages.size(); i++) {

            if(adapter.messages.get(i).getUid().equals(messageUid)) {
                position = i;
            }
        }

        if (position != -1) {
            adapter.messages.remove(position);
            adapter.notifyDataSetChanged();
        }
        theListener.fragment.updateEmptyState();
    }
}
