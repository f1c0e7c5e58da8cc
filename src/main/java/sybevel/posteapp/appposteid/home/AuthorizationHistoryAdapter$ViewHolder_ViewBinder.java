/*
 * Binds an AuthorizationHistoryAdapter.ViewHolder by returning a new
 * AuthorizationHistoryViewHolderBinding built from the target, finder and source, which acts as
 * the Unbinder.
 */
package sybevel.posteapp.appposteid.home;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AuthorizationHistoryAdapter$ViewHolder_ViewBinder
        implements ViewBinder<AuthorizationHistoryAdapter.ViewHolder> {

    @Override
    public Unbinder bind(Finder finder, AuthorizationHistoryAdapter.ViewHolder target, Object source) {
        return new AuthorizationHistoryViewHolderBinding<>(target, finder, source);
    }
}
