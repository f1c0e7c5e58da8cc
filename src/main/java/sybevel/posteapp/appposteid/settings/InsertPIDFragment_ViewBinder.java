package sybevel.posteapp.appposteid.settings;

import app.ui.settings.InsertPidBinding;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

/**
 * Creates the InsertPidBinding used for InsertPIDFragment's views.
 */
public final class InsertPIDFragment_ViewBinder implements c_2<InsertPIDFragment> {
  @Override public Unbinder a(b_2 finder, InsertPIDFragment target, Object source) {
    return new InsertPidBinding<>(target, finder, source);
  }
}
