/*
 * ButterKnife view binder for EditNFCAuthDataFragment; bind returns an
 * EditNFCAuthDataFragmentBinding built from the target, finder and source, which acts as the
 * Unbinder.
 */
package sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor;

import butterknife.Unbinder;

import app.ui.nfcauth.EditNFCAuthDataFragmentBinding;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class EditNFCAuthDataFragment_ViewBinder implements ViewBinder<EditNFCAuthDataFragment> {
    @Override
    public Unbinder bind(Finder binder, EditNFCAuthDataFragment target, Object source) {
        return new EditNFCAuthDataFragmentBinding<>(target, binder, source);
    }
}
