package sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor;

import butterknife.Unbinder;

import app.ui.nfcauth.EditNFCAuthDataFragmentBinding;

import e.a.b_2;
import e.a.c_2;

/**
 * Returns an EditNFCAuthDataFragmentBinding built from the target fragment, the binder and the
 * source object.
 */
public final class EditNFCAuthDataFragment_ViewBinder implements c_2<EditNFCAuthDataFragment> {
    @Override
    public Unbinder a(b_2 binder, EditNFCAuthDataFragment target, Object source) {
        return new EditNFCAuthDataFragmentBinding<>(target, binder, source);
    }
}
