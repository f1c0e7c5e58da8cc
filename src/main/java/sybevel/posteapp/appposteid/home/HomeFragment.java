/*
 * Drives the home screen: pending authorization requests and promo messages appear as cards in a
 * pager, and past authorizations appear in a vertical list. onResume registers a receiver for
 * local "PUSH_RECEIVED" broadcasts, fills the header and calls loadData. loadData fetches
 * transactions straight away when AppState already holds messages; otherwise it first requests
 * messages through MessagesCallback. A successful transactions response fills pendingList and the
 * history adapter. With fetch mode 0, and after any failure, the pager is rebuilt, any challenge
 * left in AppState.challengeResponse is played out, and a flagged failure may show an error
 * dialog. updateEmptyState then switches among four visibility layouts, adjustHeaderHeight resizes
 * the app bar to match, and onPause cancels whatever call transactionCall holds.
 */
package sybevel.posteapp.appposteid.home;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import common.util.text.log.AppLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import it.poste.app.toolsanduiaddons.customviews.postetextfab.PosteTextFab;
import it.sybevel.app.module.multipager.PagerContainer;

import app.authmodel.AuthMode;
import app.home.support.HistoryListBackgroundAnimator;
import app.home.support.MessagesCallback;
import app.home.support.RefreshMarginAnimator;
import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.promo.MessageStore;
import app.support.AppState;
import app.support.AccessibilityUtils;
import app.support.DateUtils;
import app.support.AppUtils;
import app.ui.util.StatusBarUtils;
import app.widget.listeners.appbar.AppBarOffsetListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.viewpager.CardHomePagePagerV4Adapter;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.TransactionDescription;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.messages.Message;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionItem;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionsResponse;
import sybevel.posteapp.appposteid.promomessages.PromoMessagesFragmentDialog;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.restclient.IActionsOtherServices;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class HomeFragment extends Fragment implements PromoMessagesFragmentDialog.PromoActionListener, CardHomePagePagerV4Adapter.CardHost {

    public static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Callbacks the host activity must provide; onAttach rejects any other host. fetchTransactions
     * also casts the same host to BaseAct, MenuAct and app.auth.AuthCallback, so a host lacking
     * those types fails with ClassCastException there.
     */
    public interface OnHomeFragmentInteractionListener {
        void onSessionExpired2();

        void onTransactionDetails(Transaction trx);

        void onTransactionUpdated(Transaction trx);

        void onScanRequired();

        void onReloadRequested();
    }

    public View rootView = null;

    @BindView(R.id.homeFragContainerCL)
    public CoordinatorLayout homeFragContainerCL;

    @BindView(R.id.homeNestedSV)
    public NestedScrollView homeNestedSV;

    @BindView(R.id.homeFragRefreshSWL)
    public SwipeRefreshLayout homeFragRefreshSWL;

    @BindView(R.id.homeFragEmptyRefreshSWL)
    public SwipeRefreshLayout homeFragEmptyRefreshSWL;

    @BindView(R.id.homeFragHistoryListRV)
    public RecyclerView homeFragHistoryListRV;

    @BindView(R.id.fragPosteTextFab)
    public PosteTextFab posteTextFab;

    @BindView(R.id.appBar)
    public AppBarLayout appBar;

    @BindView(R.id.toolbarLayout)
    public CollapsingToolbarLayout toolbarLayout;

    @BindView(R.id.homeFragTitleTV)
    public TextView homeFragTitleTV;

    @BindView(R.id.homeFragSubTitleTV)
    public TextView homeFragSubTitleTV;

    @BindView(R.id.homeFragPagerContainerFL)
    public FrameLayout homeFragPagerContainerFL;

    @BindView(R.id.pager_container)
    public PagerContainer pagerContainer;

    /**
     * Taken from pagerContainer in setupPager rather than bound by ButterKnife, so it stays null
     * until the first setupPager call. The challenge and message animations return early while it
     * is null.
     */
    public ViewPager viewPager;

    @BindView(R.id.emptyHomeFragCL)
    public CoordinatorLayout emptyHomeFragCL;

    @BindView(R.id.emptyPagerRL)
    public RelativeLayout emptyPagerRL;

    @BindView(R.id.homeFragPagerRL)
    public RelativeLayout homeFragPagerRL;

    public Unbinder unbinder;
    /**
     * Set from the last successful transactions response; it is handed to historyAdapter only when
     * it is non-empty.
     */
    public List<TransactionItem> historyList;
    /**
     * The response's pending list with the parental-control list appended to it. It stays null
     * until a response succeeds, and it is what setupPager hands to the pager adapter.
     */
    public List<TransactionItem> pendingList;

    public CardHomePagePagerV4Adapter pagerAdapter;

    /**
     * Holds whichever call loadData started last, either the transactions call or the messages
     * call. This lets onPause cancel either one and lets refreshIfPending tell a cancelled call
     * from a real failure.
     */
    public Call transactionCall;
    public UpdateTransactionListOnPushNotificationBroadcastReceiver pushReceiver;
    public AuthorizationHistoryV4Adapter historyAdapter;

    /**
     * Weak so the fragment does not keep the host alive; it is null after onDetach and its target
     * may be gone, so callers check both the reference and its target before calling into the
     * host.
     */
    public WeakReference<OnHomeFragmentInteractionListener> listenerRef;

    /**
     * State codes that updateEmptyState writes to currentState; they are only compared with
     * lastState to detect a change and are never used to pick views.
     */
    private static final short STATE_YES_PENDING_YES_HISTORY = 0;
    private static final short STATE_YES_PENDING_NO_HISTORY = 1;
    private static final short STATE_NO_PENDING_YES_HISTORY = 2;
    private static final short STATE_EMPTY = 3;


    /**
     * Both start at -1, outside the 0 to 3 codes, so the first updateEmptyState call always counts
     * as a change and recomputes the header height.
     */
    public short lastState = -1;
    public short currentState = -1;
    /**
     * Set by the failure callback and consumed by refreshIfPending, which clears it whether or not
     * it shows the error dialog.
     */
    public boolean needsRefresh = false;
    /**
     * Pixel height by which updateRefreshMargin pulls the history refresh layout up;
     * animateRefreshAndReload animates the margin from its negative back to zero.
     */
    public int refreshMarginTop = 0;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Static wrapper around removeExpiredMessages: it filters the list in place and returns the
     * same list object, so the caller's list loses its expired entries too.
     */
    public static List filterExpiredMessages(HomeFragment fragment, List list) {
        fragment.removeExpiredMessages(list);
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time surfaces a host that does not implement the interface as soon as
        // the fragment is added, not at the first callback.
        if (context instanceof OnHomeFragmentInteractionListener) {
            listenerRef = new WeakReference<>((OnHomeFragmentInteractionListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement HomeFragment.OnHomeFragmentInteractionListenerV4");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_home, container, false);
        // Binding must come before the lines below, since they use the bound views; the unbinder
        // is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        // Both pull-to-refresh layouts reload the same data. updateEmptyState decides which one is
        // visible, depending on whether the history list has items.
        homeFragRefreshSWL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        homeFragEmptyRefreshSWL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // The hidden-message state must be loaded before setupPager filters messages with
        // filterUnhidden; a failure is only printed and the view is still built.
        try {
            MessageStore.getInstance().loadHiddenMessages(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        historyAdapter = new AuthorizationHistoryV4Adapter();

        homeFragHistoryListRV.setAdapter(historyAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        homeFragHistoryListRV.setLayoutManager(layoutManager);
        posteTextFab.setContentDescriptionForAccessibility(getString(R.string.posteid_start_scan_postfab_accessibility_desc));
        appBar.addOnOffsetChangedListener(new AppBarOffsetListener(posteTextFab));


        // The empty-state button opens the identity web page through goToPosteIDWeb.
        view.findViewById(R.id.goToPosteIDBTN).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                goToPosteIDWeb();
            }
        });

        // keep track of it, so we will enable/disable the accessibility for this view when needed
        rootView = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        // ButterKnife's unbind nulls the bound view fields, which is why the network callbacks
        // check homeFragRefreshSWL and homeFragEmptyRefreshSWL for null before using them.
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks finishing after detach find no host.
        listenerRef = null;
    }

    /**
     * Opens a fixed web page with an ACTION_VIEW intent. Any exception, such as no app being able
     * to handle the intent, becomes an error dialog instead of a crash.
     */
    public void goToPosteIDWeb(){
        try {
            ServerConfig.getServerUrls();
            Uri webpage = Uri.parse("https://www.provider.example/identity.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);

        }catch (Exception e){
            AppUtils.showErrorDialogWithCancel(getActivity());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so push broadcasts reload data only while the
        // fragment is resumed.
        if (pushReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pushReceiver);
        }
        // If a cancelled call still reaches handleFailure, refreshIfPending sees isCanceled and
        // shows no error dialog.
        if (transactionCall != null && !transactionCall.isCanceled()) {
            transactionCall.cancel();
        }
        try {
            if (rootView != null) {
                // Hides the whole subtree from accessibility services while paused; onResume
                // restores IMPORTANT_FOR_ACCESSIBILITY_YES.
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseAct) getActivity()).showProgress(true);
        // A new receiver is created and registered on every resume and unregistered in onPause, so
        // registrations do not pile up.
        pushReceiver = new UpdateTransactionListOnPushNotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("PUSH_RECEIVED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pushReceiver, intentFilter);

        String userName = AppUtils.getProfileName((Context) getActivity());

        // Capitalizes only the first letter, so "eXAMPLE" becomes "Example"; a name of one
        // character is left as it is.
        if (userName != null && !"".equals(userName) && userName.length() > 1) {

            userName = userName.substring(0, 1).toUpperCase() + userName.substring(1).toLowerCase();
        }

        homeFragTitleTV.setText(getContext().getString(R.string.home_header_title) + " " + userName);
        homeFragSubTitleTV.setText(getString(R.string.home_header_subtitle_new) + " " + AppState.getInstance().message);

        // The header height is recomputed here before loading, and again by updateEmptyState
        // whenever the layout state changes.
        adjustHeaderHeight();
        loadData();
        try {
            if (rootView != null) {
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            // With TalkBack on, only SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED is set and
            // SCROLL_FLAG_SCROLL is left out; otherwise the toolbar scrolls and snaps.
            if (AccessibilityUtils.isTalkBackActive(getActivity())) {
                ((AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams())
                        .setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            } else {
                ((AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams())
                        .setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a tracking event built from the camera-rationale strings, then asks the host to start
     * scanning if it is still attached.
     */
    public void onStartScan() {
        AppUtils.sendTrackingEvent(getString(R.string.posteid_enable_camera_rationale_title),
                getString(R.string.posteid_enable_camera_rationale_msg),
                getString(R.string.app_cancel_btn_label));

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onScanRequired();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // we need this after the view is created
        AppUtils.sendTrackingEvent(getString(R.string.posteid_push_permission_internal_title),
                getString(R.string.posteid_push_permission_internal_msg),
                getString(R.string.app_cancel_label));
    }


    /**
     * Rebuilds the pager from scratch on each call. A new adapter over pendingList and the
     * unhidden AppState messages replaces the old one, the first card is selected, the visibility
     * state is updated and the progress indicator shown in onResume is hidden. It does nothing
     * when the pager container is not bound.
     */
    public final void setupPager() {
        if (pagerContainer != null) {
            viewPager = pagerContainer.getViewPager();
            // Keeping three pages on each side attached also makes those cards visible to the
            // getChildAt scans in animatePendingChallenge and animateMessageRemoval. Cards further
            // away are not children and are not found.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setPageMargin(StatusBarUtils.dpToPx(15, getContext()));
            viewPager.setClipChildren(false);

            List<Message> items = AppState.getInstance().messages;
            // Only a non-empty list goes through filterUnhidden; a null or empty list is passed to
            // the adapter as it is.
            if (items != null && items.size() > 0) {
                items = MessageStore.getInstance().filterUnhidden(items);
            }

            pagerAdapter = new CardHomePagePagerV4Adapter(this, pendingList, items);

            viewPager.setAdapter(pagerAdapter);


            viewPager.setCurrentItem(0, true);

            updateEmptyState();
            ((BaseAct) getActivity()).showProgress(false);
        }
    }

    /**
     * Picks one of four layouts from the two adapters, testing in order: both have items, history
     * only, pager only, neither. For example, 3 history rows and 0 cards take the second branch,
     * which shows the empty-pager placeholder above the history list. With 0 rows and 2 cards the
     * third branch runs, which hides the list refresh layout and shows the empty refresh layout.
     * Any exception, such as views already unbound by onDestroyView, is logged, not thrown.
     */
    public final void updateEmptyState() {

        try {
            if (historyAdapter != null && historyAdapter.getItemCount() > 0 && pagerAdapter != null && pagerAdapter.getCount() > 0) {

                // have both pending and historical items
                currentState = STATE_YES_PENDING_YES_HISTORY;
                homeFragPagerContainerFL.setVisibility(View.VISIBLE);
                homeFragPagerRL.setVisibility(View.VISIBLE);
                emptyPagerRL.setVisibility(View.INVISIBLE);
                homeFragContainerCL.setVisibility(View.VISIBLE);
                homeFragRefreshSWL.setVisibility(View.VISIBLE);
                homeFragEmptyRefreshSWL.setVisibility(View.GONE);

                emptyHomeFragCL.setVisibility(View.INVISIBLE);


            } else if (historyAdapter != null && historyAdapter.getItemCount() > 0) {
                // have history items only

                currentState = STATE_YES_PENDING_NO_HISTORY;
                homeFragPagerContainerFL.setVisibility(View.VISIBLE);
                homeFragPagerRL.setVisibility(View.GONE);
                emptyPagerRL.setVisibility(View.VISIBLE);
                homeFragContainerCL.setVisibility(View.VISIBLE);
                homeFragRefreshSWL.setVisibility(View.VISIBLE);
                homeFragEmptyRefreshSWL.setVisibility(View.GONE);

                emptyHomeFragCL.setVisibility(View.INVISIBLE);


            } else if (pagerAdapter != null && pagerAdapter.getCount() > 0) {

                // have pending items only
                currentState = STATE_NO_PENDING_YES_HISTORY;
                homeFragPagerContainerFL.setVisibility(View.VISIBLE);
                homeFragPagerRL.setVisibility(View.VISIBLE);
                emptyPagerRL.setVisibility(View.INVISIBLE);
                homeFragContainerCL.setVisibility(View.VISIBLE);

                homeFragRefreshSWL.setVisibility(View.GONE);
                homeFragEmptyRefreshSWL.setVisibility(View.VISIBLE);

                emptyHomeFragCL.setVisibility(View.INVISIBLE);


            } else {
                // nothing to display
                currentState = STATE_EMPTY;
                homeFragContainerCL.setVisibility(View.GONE);
                homeFragPagerContainerFL.setVisibility(View.GONE);
                homeFragRefreshSWL.setVisibility(View.GONE);
                homeFragEmptyRefreshSWL.setVisibility(View.GONE);

                emptyHomeFragCL.setVisibility(View.VISIBLE);


            }
            // The branches show or hide the pager area, which changes the height of the header
            // content, so the app bar is resized only when the state actually changes.
            if (currentState != lastState) {
                adjustHeaderHeight();
                lastState = currentState;
            }


        } catch (Exception e) {
            AppLog.logError(e, AppLog.builder(""));
        }
    }

    /**
     * Uses the history adapter's cached row height as the margin. While that is still 0, it falls
     * back to the theme's actionBarSize plus 8 dp, using 168 px when the attribute cannot be read.
     * For example, an action bar of 150 px plus 8 dp converted to 24 px gives 174, and the layout
     * is moved up by 174 px.
     */
    public void updateRefreshMargin() {
        refreshMarginTop = historyAdapter.cachedItemHeight;
        if (refreshMarginTop == 0) {
            TypedValue tv = new TypedValue();
            int[] attrs = {android.R.attr.actionBarSize};
            TypedArray styledAttrs = getContext().obtainStyledAttributes(tv.data, attrs);
            int actionBarHeight = styledAttrs.getDimensionPixelSize(0, 168);
            styledAttrs.recycle();
            refreshMarginTop = StatusBarUtils.dpToPx(8, getContext()) + actionBarHeight;
        }


        FrameLayout.LayoutParams refreshParams = (FrameLayout.LayoutParams) homeFragRefreshSWL.getLayoutParams();
        // The negative top margin shifts the history refresh layout up over the area above it;
        // animateRefreshAndReload later brings it back down to 0.
        refreshParams.setMargins(0, -refreshMarginTop, 0, 0);
        homeFragRefreshSWL.setLayoutParams(refreshParams);
        homeFragRefreshSWL.requestLayout();
    }

    /**
     * Plays out a challenge left in AppState when the pager is bound. If that throws, the
     * challenge is dropped, the margin is reset and the host is asked to reload, so a bad
     * challenge is not retried.
     */
    public final void checkPendingChallenge() {
        if (pagerContainer != null) {
            try {
                animatePendingChallenge();
            } catch (Exception e) {
                AppState.getInstance().challengeResponse = null;
                resetRefreshMargin();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onReloadRequested();
                }
            }
        }
    }

    /**
     * Matches the stored challenge against the pager cards. A matching card slides up and
     * RemoveTransactionAnimationListener removes it from the adapter; otherwise the challenge is
     * shown in the activity's separate challenge view.
     */
    public void animatePendingChallenge() {
        final ChallengeV4Res theChallenge = AppState.getInstance().challengeResponse;
        if (viewPager == null || theChallenge == null) {
            resetRefreshMargin();
            return;
        }
        // Cleared before any work so that a later loadData does not replay the same challenge;
        // from here on, the only copy is theChallenge.
        AppState.getInstance().challengeResponse = null;
        updateRefreshMargin();


        int childCount = viewPager.getChildCount();
        boolean found = false;
        int i = 0;
        View view = null;
        // A card matches only when its buttons' tag is a Transaction with a non-empty jti equal to
        // the challenge's jti. The first match stops the scan.
        while (!found && i < childCount) {
            View currentView = viewPager.getChildAt(i);

            View childView = currentView.findViewById(R.id.cardAuthDenyBT);
            if (childView != null) {
                if (childView.getTag() != null && childView.getTag() instanceof Transaction &&
                        ((Transaction) childView.getTag()).getJti() != null &&
                        !"".equals(((Transaction) childView.getTag()).getJti()) &&
                        ((Transaction) childView.getTag()).getJti()
                                .equals(theChallenge.getJti())) {
                    found = true;
                    view = currentView;
                }
            }
            i++;
        }
        if (view != null) {
            Animation slideUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.layout_slide_up);
            view.startAnimation(slideUp);
            slideUp.setAnimationListener(new RemoveTransactionAnimationListener(this, theChallenge));
        } else {
            try {
                // No attached card matched, for example because pendingList did not contain it or
                // its card lies more than three pages away, so the challenge is bound into the
                // activity's challenge view instead.
                showChallenge(theChallenge);
            } catch (Exception e) {
                resetRefreshMargin();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onReloadRequested();
                }
            }
        }

    }


    /**
     * Binds the challenge into the activity's challengeInclude view, shows challengeFragFL and
     * slides the content up after 200 ms. Once the slide ends, the refresh animation and host
     * reload start at once, and the container is hidden and state and header refreshed 300 ms
     * later. Clearing the challenge and updating the margin repeat what animatePendingChallenge
     * did, so calling this directly gives the same result.
     */
    public void showChallenge(ChallengeV4Res theChallenge) {

        if (viewPager == null || theChallenge == null) {
            resetRefreshMargin();
            return;
        }
        AppState.getInstance().challengeResponse = null;
        updateRefreshMargin();

        final View container = getActivity().findViewById(R.id.challengeFragFL);


        final View contentView = getActivity().findViewById(R.id.challengeInclude);
        try {
            // Underage challenges carry their own description type and field names, so the
            // subclass picks the binder. If binding throws, for example because challengeInclude
            // is absent and contentView is null, the error is logged and the host reloads.
            if (theChallenge instanceof ChallengeUAgeRes) {
                bindUnderageChallenge(contentView, theChallenge);
            } else {
                bindTransactionChallenge(contentView, theChallenge);

            }
        } catch (Exception e) {
            AppLog.logError(e, AppLog.builder(""));
            resetRefreshMargin();
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onReloadRequested();
            }
            return;
        }

        if (contentView != null) {
            container.setVisibility(View.VISIBLE);
            adjustHeaderHeight();


            Animation slideUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.layout_slide_up);
            Handler mh = new Handler();
            mh.postDelayed(new Runnable() {
                public void run() {
                    contentView.startAnimation(slideUp);
                }


            }, 200);

            slideUp.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            container.setVisibility(View.GONE);
                            updateEmptyState();
                            adjustHeaderHeight();
                        }
                    }, 300);

                    animateRefreshAndReload(HomeFragment.this);
                }
            });
        } else {
            resetRefreshMargin();
        }

    }


    /**
     * Fills the challenge view from the underage description: the service name when present, the
     * date as "dd MMM yy" and the time as "HH:mm" from getAccessTime in epoch milliseconds, and a
     * title only when the type maps to AuthMode.UNDERAGE.
     */
    public final void bindUnderageChallenge(View transactionView, ChallengeV4Res theChallenge) {
        ChallengeUAgeRes theUChallenge = (ChallengeUAgeRes) theChallenge;
        TransactionDescription td = theUChallenge.getTransactionDescriptionUnderAge();
        String service = td.getServiceProvider();
        if (service != null) {
            ((TextView) transactionView.findViewById(R.id.txServiceTV)).setText(service);
        }

        long transactionTime = td.getAccessTime();
        String date = DateUtils.formatEpochMillis(transactionTime, "dd MMM yy");
        String time = DateUtils.formatEpochMillis(transactionTime, "HH:mm");


        TextView dateTV = (TextView) transactionView.findViewById(R.id.itemHistoryDateTV);
        if (dateTV != null) {
            dateTV.setText(date);
        }
        TextView timeTV = (TextView) transactionView.findViewById(R.id.itemHistoryTimeTV);
        if (timeTV != null) {
            timeTV.setText(time);
        }


        if (td.getType() != null && !"".equals(td.getType())) {

            AuthMode tdAuthMode = AuthMode.fromValue(td.getType());
            String title = null;

            // Any other mode leaves title null, so the title view keeps whatever text it had.
            if(tdAuthMode.equals(AuthMode.UNDERAGE)){
                title = getString(R.string.auth_accesstype_underage);

            }
            if (title != null && !"".equals(title)) {
                TextView titleTV = (TextView) transactionView.findViewById(R.id.itemHistoryTxTitleTV);
                if (titleTV != null) {
                    titleTV.setText(title);
                }
            }
        }

    }


    /**
     * Fills the same views as bindUnderageChallenge but reads the transactions description: the
     * service, getTime as epoch milliseconds and the description's own title. The access type also
     * picks the icon.
     */
    public final void bindTransactionChallenge(View transactionView, ChallengeV4Res theChallenge) {


        sybevel.posteapp.appposteid.models.transactionsv4.TransactionDescription td = theChallenge.getTransactionDescription();



        String service = td.getService();
        if (service != null) {
            ((TextView) transactionView.findViewById(R.id.txServiceTV)).setText(service);
        }

        long transactionTime = td.getTime();
        String date = DateUtils.formatEpochMillis(transactionTime, "dd MMM yy");
        String time = DateUtils.formatEpochMillis(transactionTime, "HH:mm");


        TextView dateTV = (TextView) transactionView.findViewById(R.id.itemHistoryDateTV);
        if (dateTV != null) {
            dateTV.setText(date);
        }
        TextView timeTV = (TextView) transactionView.findViewById(R.id.itemHistoryTimeTV);
        if (timeTV != null) {
            timeTV.setText(time);
        }


        String title = td.getTitle();
        if (title != null && !"".equals(title)) {
            TextView titleTV = (TextView) transactionView.findViewById(R.id.itemHistoryTxTitleTV);
            if (titleTV != null) {

                titleTV.setText(title);

            }
        }
        String accessType = td.getAccesstype();


        if (accessType != null && !"".equals(accessType)) {
            ImageView tdIcon = (ImageView) transactionView.findViewById(R.id.modeTypeIV);
            // Icon choice: "spid" with level "4" gives ic_spid_4_large, and "spid" with any other
            // level or none gives ic_spid_large. Any other non-empty type gives ic_done_large,
            // while a null or empty type leaves the icon unchanged.
            if (accessType.equals("spid")) {
                if (td.getLevel() != null && "4".equals(td.getLevel())) {
                    tdIcon.setImageResource(R.drawable.ic_spid_4_large);
                } else {
                    tdIcon.setImageResource(R.drawable.ic_spid_large);
                }
            } else {
                tdIcon.setImageResource(R.drawable.ic_done_large);
            }
        }


    }

    /**
     * Slides out the message card whose buttons' tag has this uid. It does nothing if that card is
     * not currently attached to the pager.
     */
    public void animateMessageRemoval(final String uid) {
        if (viewPager == null) {
            return;
        }
        int childCount = viewPager.getChildCount();
        boolean found = false;
        int i = 0;
        View view = null;
        while (!found && i < childCount) {
            View currentView = viewPager.getChildAt(i);
            View childView = currentView.findViewById(R.id.cardMsgCloseBtn);
            if (childView != null) {
                // Same match rule as the challenge scan: the close button's tag must be a Message
                // with a non-empty uid equal to uid, and the first match stops the loop.
                if (childView.getTag() != null && childView.getTag() instanceof Message &&
                        ((Message) childView.getTag()).getUid() != null &&
                        !"".equals(((Message) childView.getTag()).getUid()) &&
                        ((Message) childView.getTag()).getUid()
                                .equals(uid)) {
                    found = true;
                    view = currentView;
                }
            }
            i++;
        }
        if (view != null) {
            Animation slideUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.layout_slide_up);
            view.startAnimation(slideUp);
            // RemoveMessageAnimationListener removes the message from the adapter 300 ms after the
            // slide ends.
            slideUp.setAnimationListener(new RemoveMessageAnimationListener(this, uid));
        }
    }

    /**
     * Static entry point for code holding a fragment reference; it does the same as calling
     * updateEmptyState on that fragment.
     */
    public static void updateEmptyStateFor(HomeFragment fragment) {
        fragment.updateEmptyState();
    }

    /**
     * Posts the transactions request with a bearer token from AppState.trackingData. Without a
     * token, the host is told the session expired, or the activity finishes when no host is
     * attached. After a response, fetchMode 0 rebuilds the pager and plays any pending challenge,
     * while other modes only update the history list; a failure rebuilds the pager in every mode.
     * The call is enqueued only while a host is attached; otherwise it is created but never
     * started.
     */
    public void fetchTransactions(final int fetchMode) {
        String trackingHeader = "";
        HashMap<String, Object> requestMap = new HashMap<>();
        // The body is the string AppUtils.requestWithParams builds for "login" with an empty
        // parameter map, sent as text/plain.
        String requestString = AppUtils.requestWithParams(getContext(), "login", requestMap);
        if (AppState.getInstance().trackingData != null &&
                AppState.getInstance().trackingData.accessToken != null
                && !"".equals(AppState.getInstance().trackingData.accessToken)) {
            trackingHeader = "Bearer " + AppState.getInstance().trackingData.accessToken;
        } else {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onSessionExpired2();
            } else if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), requestString);


        RetrofitFactory factory = RetrofitFactory.getInstance(getContext());
        ServerConfig.getServerUrls();
        IActionsLogin actions = factory.createService("https://identity.provider.example",
                IActionsLogin.class, GsonConverterFactory.create(), false);


        transactionCall = actions.listTransaction(trackingHeader, requestBody);


        if (listenerRef != null && listenerRef.get() != null) {
            transactionCall.enqueue(new AuthCallback<TransactionsResponse>((app.auth.AuthCallback)
                    listenerRef.get()) {
                @Override
                public void handleResponse(Call<TransactionsResponse> call,
                                           Response<TransactionsResponse> response) {
                    try {
                        ((BaseAct) listenerRef.get()).showProgress(false);
                        // A response counts only with HTTP 200, status "v4_success" and all three
                        // lists present. Anything else leaves pendingList, the history adapter and
                        // the menu badge unchanged.
                        if (response != null && response.code() == 200 && response.body() != null &&
                                !"".equals(response.body()) &&
                                response.body().getStatus() != null
                                && ("v4_success").equals(response.body().getStatus()) &&
                                response.body().getTransactions() != null &&
                                response.body().getTransactions().getHistoryList() != null &&
                                response.body().getTransactions().getPendingList() != null &&
                                response.body().getTransactions().getParentalControlList() != null) {


                            pendingList = response.body().getTransactions().getPendingList();
                            // addAll appends to the list object taken from the response, so 2
                            // pending entries and 1 parental-control entry give 3 cards and a menu
                            // badge of 3.
                            pendingList.addAll(response.body().getTransactions().getParentalControlList());


                            if (listenerRef.get() != null) {
                                ((MenuAct) listenerRef.get()).getNavMenuBuilder().setItemCode(1, pendingList.size());
                                ((MenuAct) listenerRef.get()).refreshMenu();
                            }


                            historyList = response.body().getTransactions().getHistoryList();
                            String historySizeMessage = "history list size: " + historyList.size();

                            // An empty history does not clear the adapter, so previously loaded
                            // rows stay on screen.
                            if (historyList.size() > 0) {
                                historyAdapter.setItems(historyList);
                            }


                        }
                    } catch (Exception e) {
                        // Any exception while reading the body is logged, and the spinners are
                        // still stopped below.
                        AppLog.logError(e, AppLog.builder("history: something went wrong "));

                    }

                    if (homeFragRefreshSWL != null) {
                        homeFragRefreshSWL.setRefreshing(false);
                    }
                    if (homeFragEmptyRefreshSWL != null) {
                        homeFragEmptyRefreshSWL.setRefreshing(false);
                    }
                    // Only mode 0 rebuilds the pager. setupPager must run before
                    // checkPendingChallenge because the challenge scan needs viewPager and the new
                    // cards.
                    if (fetchMode == 0) {
                        setupPager();
                        checkPendingChallenge();
                        refreshIfPending();
                    }


                }

                @Override
                public void handleFailure(Call<TransactionsResponse> call,
                                          Throwable e) {

                    AppLog.builder("").append(e.getLocalizedMessage()).toString();
                    if (listenerRef != null && listenerRef.get() != null) {
                        ((BaseAct) listenerRef.get()).showProgress(false);
                    }
                    if (homeFragRefreshSWL != null) {
                        homeFragRefreshSWL.setRefreshing(false);
                    }
                    if (homeFragEmptyRefreshSWL != null) {
                        homeFragEmptyRefreshSWL.setRefreshing(false);
                    }

                    // Flags the error so that refreshIfPending can show the communication dialog
                    // after the pager is rebuilt from whatever pendingList already holds.
                    needsRefresh = true;
                    setupPager();
                    checkPendingChallenge();
                    refreshIfPending();


                }
            });
        }
    }


    /**
     * Shows the communication error dialog at most once per flagged failure. It shows it only
     * while the fragment is visible and resumed and the call was not cancelled, so a failure
     * caused by onPause cancelling the call stays silent.
     */
    public final void refreshIfPending() {
        if (needsRefresh) {
            needsRefresh = false;
            if (isVisible() && isResumed() && !transactionCall.isCanceled()) {
                AppUtils.showCommunicationErrorDialog(getActivity());
            }
        }
    }

    /**
     * An inner, non-static class so it can call loadData on its fragment; each "PUSH_RECEIVED"
     * local broadcast triggers a full reload.
     */
    public class UpdateTransactionListOnPushNotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    }


    /**
     * Static so that the animation listeners can call it with their fragment. When the history
     * list has rows, it flashes the list background from gray_highlight to the light background,
     * 400 ms repeated twice for three runs in all. It also animates the refresh layout's top
     * margin from -refreshMarginTop to 0 over 300 ms, so a margin of 174 steps from -174 up to 0.
     * The host reload is requested whether or not there are rows.
     */
    public static void animateRefreshAndReload(HomeFragment mFragment) {


        if (mFragment.historyAdapter != null && mFragment.historyAdapter.getItemCount() > 0) {
            FrameLayout.LayoutParams refreshParams = (FrameLayout.LayoutParams) mFragment.homeFragRefreshSWL
                    .getLayoutParams();

            int colorFrom = ContextCompat.getColor(mFragment.getContext(), R.color.gray_highlight);
            int colorTo = ContextCompat.getColor(mFragment.getContext(), android.R.color.background_light);
            ValueAnimator backgroundColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            backgroundColorAnimation.setDuration(400); // milliseconds
            backgroundColorAnimation.setRepeatCount(2);
            backgroundColorAnimation.setInterpolator(new DecelerateInterpolator());
            backgroundColorAnimation.addUpdateListener(new HistoryListBackgroundAnimator(mFragment));

            ValueAnimator valueAnimator = ValueAnimator.ofInt(-mFragment.refreshMarginTop, 0);
            valueAnimator.addUpdateListener(new RefreshMarginAnimator(mFragment, refreshParams));
            valueAnimator.setDuration(300);
            valueAnimator.start();
            backgroundColorAnimation.start();


        }

        if (mFragment.listenerRef != null && mFragment.listenerRef.get() != null) {
            mFragment.listenerRef.get().onReloadRequested();
        }


    }


    /**
     * Fetches transactions straight away when AppState already holds messages; otherwise it first
     * requests messages and leaves the next step to MessagesCallback. Either call is stored in
     * transactionCall so that onPause can cancel it.
     */
    public void loadData() {

        if (AppState.getInstance().messages != null && AppState.getInstance().messages.size() > 0) {
            fetchTransactions(0);
        } else {

            RetrofitFactory f = RetrofitFactory.getInstance(this.getContext());
            ServerConfig.getServerUrls();
            transactionCall = f.createService("https://www.provider.example/", IActionsOtherServices.class, GsonConverterFactory.create(), false).getMessages();
            transactionCall.enqueue(new MessagesCallback(this));
        }

    }


    /**
     * Resizes the app bar to the height of the title block plus the pager container. It first
     * replaces the pager container's layout params with full width and wrap-content height below
     * titleSubLL, then reads both heights from a later main-thread message. For example, heights
     * of 240 and 560 px give an app bar 800 px tall; if either height is 0, as for a view not yet
     * laid out or gone, the app bar is left as it is.
     */
    public final void adjustHeaderHeight() {
        // first make sure headers keep the same size
        RelativeLayout.LayoutParams paramsHomeSub =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsHomeSub.addRule(RelativeLayout.BELOW, R.id.titleSubLL);
        Activity act = (Activity) getActivity();
        if (act != null) {
            act.findViewById(R.id.homeFragPagerContainerFL).setLayoutParams(paramsHomeSub);
        }

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                final Activity act = (Activity) getActivity();
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            int homeFragTitleAndSubHeight = act.findViewById(R.id.titleSubLL).getHeight();
                            int homeFragPagerContainerFLHeight = act.findViewById(R.id.homeFragPagerContainerFL).getHeight();


                            if (homeFragTitleAndSubHeight > 0 && homeFragPagerContainerFLHeight > 0) {
                                AppLog.logValue("homeFragTitleAndSubHeight: ", homeFragTitleAndSubHeight);
                                String pagerHeightMessage = "homeFragPagerContainerFLHeight: " + homeFragPagerContainerFLHeight;
                                int tot = homeFragTitleAndSubHeight + homeFragPagerContainerFLHeight;
                                AppLog.logValue("tot: ", tot);

                                final AppBarLayout appBar = (AppBarLayout) act.findViewById(R.id.appBar);


                                CoordinatorLayout.LayoutParams lp =
                                        new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, tot);

                                appBar.setLayoutParams(lp);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts the history refresh layout back at zero margins, undoing updateRefreshMargin without
     * animation; it is used when a challenge is missing or fails to display.
     */
    public final void resetRefreshMargin() {
        FrameLayout.LayoutParams refreshParams = (FrameLayout.LayoutParams) homeFragRefreshSWL.getLayoutParams();
        refreshParams.setMargins(0, 0, 0, 0);
        homeFragRefreshSWL.setLayoutParams(refreshParams);
    }


    /**
     * Drops messages whose end timestamp, in seconds since the epoch, has passed, editing the
     * given list through its iterator and returning the same list. The current time is truncated
     * to whole seconds, so a message with getToTs of 1000 survives until the clock reaches 1001 s.
     * The list must support removal; an unmodifiable list throws UnsupportedOperationException at
     * the first expired entry.
     */
    public final List<Message> removeExpiredMessages(List<Message> messages) {

        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            if (System.currentTimeMillis() / 1000 > m.getToTs()) {
                iterator.remove();
            }
        }
        return messages;

    }
}
