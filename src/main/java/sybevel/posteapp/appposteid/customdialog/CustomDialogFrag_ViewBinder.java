package sybevel.posteapp.appposteid.customdialog;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

import app.dialog.CustomDialogBinding;

public final class CustomDialogFrag_ViewBinder implements c_2<CustomDialogFrag> {
  @Override public Unbinder a(b_2 finder, CustomDialogFrag target, Object source) {
    // Each call returns a new CustomDialogBinding for the given target.
    return new CustomDialogBinding<>(target, finder, source);
  }
}
