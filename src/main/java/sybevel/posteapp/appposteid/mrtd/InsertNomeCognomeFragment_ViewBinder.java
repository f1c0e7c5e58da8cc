package sybevel.posteapp.appposteid.mrtd;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

import app.eid.enrollment.InsertNomeCognomeFragmentBinding;

/**
 * Supplies the Unbinder that the fragment stores and releases in onDestroyView.
 */
public final class InsertNomeCognomeFragment_ViewBinder implements c_2<InsertNomeCognomeFragment> {
    @Override
    public Unbinder a(b_2 finder, InsertNomeCognomeFragment target, Object source) {
        return new InsertNomeCognomeFragmentBinding<>(target, finder, source);
    }
}
