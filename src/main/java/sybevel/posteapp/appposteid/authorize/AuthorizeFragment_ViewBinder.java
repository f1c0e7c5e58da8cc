/*
 * Binds an AuthorizeFragment for ButterKnife. bind returns a new AuthorizeFragment_ViewBinding
 * over the target, finder and source, and that object serves as the Unbinder.
 */
package sybevel.posteapp.appposteid.authorize;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AuthorizeFragment_ViewBinder implements ViewBinder<AuthorizeFragment> {

    public AuthorizeFragment_ViewBinder() { }

    @Override
    public Unbinder bind(Finder finder, AuthorizeFragment target, Object source) {
        return new AuthorizeFragment_ViewBinding<>(target, finder, source);
    }

}
