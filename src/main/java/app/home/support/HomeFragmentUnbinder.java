/*
 * Binds the home fragment's views and click handlers from a source view through the Butter Knife
 * finder and releases them again on unbind. The constructor fills fifteen view fields on the
 * fragment and wires five click listeners. It keeps each clicked view in its own field because
 * three of them are bound only for the click and have no field on the fragment. unbind nulls the
 * fragment fields, detaches every listener and clears the target, so it can run only once after
 * construction.
 */
package app.home.support;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.postetextfab.PosteTextFab;
import it.sybevel.app.module.multipager.PagerContainer;

import sybevel.posteapp.appposteid.home.HomeFragment;

public class HomeFragmentUnbinder<T extends HomeFragment> implements Unbinder {
    /**
     * Nulled by unbind; its null state is what marks the binder as used up.
     */
    public T target;

    /**
     * Views that carry click listeners, kept here so unbind can detach those listeners even for
     * views the fragment never stores.
     */
    public View posteTextFabView;
    public View emptyPagerView;
    public View scanButtonView;
    public View refreshButtonView;
    public View posteIdButtonView;

    public HomeFragmentUnbinder(T target, Finder finder, Object source) {
        this.target = target;

        View view;
        // Each pair finds a view by its numeric id, failing if the id is absent, then casts it to
        // the field's type; a layout missing any bound view fails here, not on first use.
        view = finder.findRequiredView(source, 2131296717, "field 'pagerContainer'");
        target.pagerContainer = finder.castView(view, 2131296717, "field 'pagerContainer'", PagerContainer.class);
        view = finder.findRequiredView(source, 2131296556, "field 'homeFragHistoryListRV'");
        target.homeFragHistoryListRV = finder.castView(view, 2131296556, "field 'homeFragHistoryListRV'", RecyclerView.class);
        view = finder.findRequiredView(source, 2131296559, "field 'homeFragRefreshSWL'");
        target.homeFragRefreshSWL = finder.castView(view, 2131296559, "field 'homeFragRefreshSWL'", SwipeRefreshLayout.class);
        view = finder.findRequiredView(source, 2131296562, "field 'homeFragTitleTV'");
        target.homeFragTitleTV = finder.castView(view, 2131296562, "field 'homeFragTitleTV'", TextView.class);
        view = finder.findRequiredView(source, 2131296560, "field 'homeFragSubTitleTV'");
        target.homeFragSubTitleTV = finder.castView(view, 2131296560, "field 'homeFragSubTitleTV'", TextView.class);
        view = finder.findRequiredView(source, 2131296474, "field 'emptyHomeFragCL'");
        target.emptyHomeFragCL = finder.castView(view, 2131296474, "field 'emptyHomeFragCL'", CoordinatorLayout.class);
        view = finder.findRequiredView(source, 2131296557, "field 'homeFragPagerContainerFL'");
        target.homeFragPagerContainerFL = finder.castView(view, 2131296557, "field 'homeFragPagerContainerFL'", FrameLayout.class);
        view = finder.findRequiredView(source, 2131296558, "field 'homeFragPagerRL'");
        target.homeFragPagerRL = finder.castView(view, 2131296558, "field 'homeFragPagerRL'", RelativeLayout.class);
        view = finder.findRequiredView(source, 2131296550, "field 'homeFragContainerCL'");
        target.homeFragContainerCL = finder.castView(view, 2131296550, "field 'homeFragContainerCL'", CoordinatorLayout.class);
        view = finder.findRequiredView(source, 2131296569, "field 'homeNestedSV'");
        target.homeNestedSV = finder.castView(view, 2131296569, "field 'homeNestedSV'", NestedScrollView.class);
        view = finder.findRequiredView(source, 2131296298, "field 'appBar'");
        target.appBar = finder.castView(view, 2131296298, "field 'appBar'", AppBarLayout.class);
        view = finder.findRequiredView(source, 2131296957, "field 'toolbarLayout'");
        target.toolbarLayout = finder.castView(view, 2131296957, "field 'toolbarLayout'", CollapsingToolbarLayout.class);
        // This view is both stored on the fragment and clickable, and the description names both
        // uses so that a lookup failure reports each of them.
        view = finder.findRequiredView(source, 2131296530, "field 'posteTextFab' and method 'onStartScan'");
        target.posteTextFab = finder.castView(view, 2131296530, "field 'posteTextFab'", PosteTextFab.class);
        posteTextFabView = view;
        // Butter Knife's debouncing listener ignores a click that follows an accepted one until
        // the next main-thread pass, so a quick double tap starts the scan once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                finder.castParam(view, "doClick", 0, "onStartScan", 0);
                PosteTextFab fab = (PosteTextFab) view;
                target.onStartScan();
            }
        });
        view = finder.findRequiredView(source, 2131296552, "field 'homeFragEmptyRefreshSWL'");
        target.homeFragEmptyRefreshSWL = finder.castView(view, 2131296552, "field 'homeFragEmptyRefreshSWL'", SwipeRefreshLayout.class);
        // A tap on the empty pager reloads data through loadData, the same handler the refresh
        // button below uses.
        view = finder.findRequiredView(source, 2131296478, "field 'emptyPagerRL' and method 'updatePendingTransactionList'");
        target.emptyPagerRL = finder.castView(view, 2131296478, "field 'emptyPagerRL'", RelativeLayout.class);
        emptyPagerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.loadData();
            }
        });
        // Bound only for its click: no fragment field receives this view, and a tap starts a scan
        // just like the view bound above.
        view = finder.findRequiredView(source, 2131296531, "method 'onStartScan'");
        scanButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                finder.castParam(view, "doClick", 0, "onStartScan", 0);
                PosteTextFab fab = (PosteTextFab) view;
                target.onStartScan();
            }
        });
        // A second route to loadData; this view is bound only for its click.
        view = finder.findRequiredView(source, 2131296551, "method 'updatePendingTransactionList'");
        refreshButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.loadData();
            }
        });
        // The last click-only binding; it forwards the tap to the fragment without casting the
        // view.
        view = finder.findRequiredView(source, 2131296471, "method 'goToPosteIDWeb'");
        posteIdButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.goToPosteIDWeb();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A repeated unbind throws here before any view or listener is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // After these assignments the fragment no longer holds its views, so fragment code that
        // runs later must null-check them, as the animators in this package do.
        target.pagerContainer = null;
        target.homeFragHistoryListRV = null;
        target.homeFragRefreshSWL = null;
        target.homeFragTitleTV = null;
        target.homeFragSubTitleTV = null;
        target.emptyHomeFragCL = null;
        target.homeFragPagerContainerFL = null;
        target.homeFragPagerRL = null;
        target.homeFragContainerCL = null;
        target.homeNestedSV = null;
        target.appBar = null;
        target.toolbarLayout = null;
        target.posteTextFab = null;
        target.homeFragEmptyRefreshSWL = null;
        target.emptyPagerRL = null;

        // Listeners are removed through the binder's own copies because three of these views have
        // no fragment field to reach them by. The copies are never null here, since
        // findRequiredView would have failed at construction instead of returning null.
        posteTextFabView.setOnClickListener(null);
        posteTextFabView = null;
        emptyPagerView.setOnClickListener(null);
        emptyPagerView = null;
        scanButtonView.setOnClickListener(null);
        scanButtonView = null;
        refreshButtonView.setOnClickListener(null);
        refreshButtonView = null;
        posteIdButtonView.setOnClickListener(null);
        posteIdButtonView = null;

        // Cleared last, so the guard at the top of unbind rejects any later call.
        this.target = null;
    }
}
