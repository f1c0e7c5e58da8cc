/*
 * Connects ButterKnife to CustomDialogFrag: bind passes target, finder and source to
 * CustomDialogBinding and returns it as the Unbinder that onDestroyView later releases.
 */
package sybevel.posteapp.appposteid.customdialog;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.dialog.CustomDialogBinding;

public final class CustomDialogFrag_ViewBinder implements ViewBinder<CustomDialogFrag> {
  @Override public Unbinder bind(Finder finder, CustomDialogFrag target, Object source) {
    return new CustomDialogBinding<>(target, finder, source);
  }
}
