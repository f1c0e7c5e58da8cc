package sybevel.posteapp.appposteid.mrtd;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

import app.eid.enrollment.CodiceFiscaleBinding;

public final class InsertCodiceFiscaleFragment_ViewBinder implements c_2<InsertCodiceFiscaleFragment> {
    @Override public Unbinder a(b_2 finder, InsertCodiceFiscaleFragment target,
        Object source) {
    // Binding of the target's views is passed on to CodiceFiscaleBinding.
    return new CodiceFiscaleBinding<>(target, finder, source);
    }
}
