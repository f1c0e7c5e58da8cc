/*
 * Implements ButterKnife's ViewBinder for InsertOldPIDFragment by returning a new
 * InsertOldPIDFragment_ViewBinding, built over the target, finder and source, as the Unbinder.
 */
package sybevel.posteapp.appposteid.migration;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class InsertOldPIDFragment_ViewBinder implements ViewBinder<InsertOldPIDFragment> {
  @Override
  public Unbinder bind(Finder finder, final InsertOldPIDFragment target, Object source) {
    return new InsertOldPIDFragment_ViewBinding<>(target, finder, source);
  }
}
