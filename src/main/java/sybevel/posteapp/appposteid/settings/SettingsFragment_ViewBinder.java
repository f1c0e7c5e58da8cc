/*
 * Adapter that ButterKnife calls to bind a SettingsFragment: it casts the target and hands it,
 * with the finder and source, to SettingsFragment_ViewBinding.
 */
package sybevel.posteapp.appposteid.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SettingsFragment_ViewBinder implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        SettingsFragment settingsFragment = (SettingsFragment) target;
        return new SettingsFragment_ViewBinding<>(settingsFragment, finder, source);
    }
}
