/*
 * Lets ButterKnife bind InsertPIDFragment by delegating to InsertPidBinding, which gets the target
 * fragment, the finder and the source.
 */
package sybevel.posteapp.appposteid.settings;

import app.ui.settings.InsertPidBinding;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class InsertPIDFragment_ViewBinder implements ViewBinder<InsertPIDFragment> {
  @Override public Unbinder bind(Finder finder, InsertPIDFragment target, Object source) {
    return new InsertPidBinding<>(target, finder, source);
  }
}
