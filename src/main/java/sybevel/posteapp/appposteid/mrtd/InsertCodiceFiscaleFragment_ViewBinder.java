/*
 * ButterKnife view binder for InsertCodiceFiscaleFragment; bind passes the target, finder and
 * source to CodiceFiscaleBinding and returns it as the Unbinder.
 */
package sybevel.posteapp.appposteid.mrtd;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.eid.enrollment.CodiceFiscaleBinding;

public final class InsertCodiceFiscaleFragment_ViewBinder implements ViewBinder<InsertCodiceFiscaleFragment> {
    @Override public Unbinder bind(Finder finder, InsertCodiceFiscaleFragment target,
        Object source) {
    return new CodiceFiscaleBinding<>(target, finder, source);
    }
}
