/*
 * Implements ButterKnife's ViewBinder for InsertOldPIDMarshmallowFragment by returning a new
 * InsertOldPIDMarshmallowFragment_ViewBinding, built over the target, finder and source, as the
 * Unbinder.
 */
package sybevel.posteapp.appposteid.migration;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class InsertOldPIDMarshmallowFragment_ViewBinder implements ViewBinder<InsertOldPIDMarshmallowFragment> {
  @Override
  public Unbinder bind(Finder finder, final InsertOldPIDMarshmallowFragment target, Object source) {
    return new InsertOldPIDMarshmallowFragment_ViewBinding<>(target, finder, source);
  }
}
