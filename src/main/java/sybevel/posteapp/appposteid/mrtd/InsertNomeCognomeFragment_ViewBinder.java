/*
 * ButterKnife view binder for InsertNomeCognomeFragment; each bind call returns a new
 * InsertNomeCognomeFragmentBinding, which serves as the fragment's Unbinder.
 */
package sybevel.posteapp.appposteid.mrtd;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.eid.enrollment.InsertNomeCognomeFragmentBinding;

public final class InsertNomeCognomeFragment_ViewBinder implements ViewBinder<InsertNomeCognomeFragment> {
    @Override
    public Unbinder bind(Finder finder, InsertNomeCognomeFragment target, Object source) {
        return new InsertNomeCognomeFragmentBinding<>(target, finder, source);
    }
}
