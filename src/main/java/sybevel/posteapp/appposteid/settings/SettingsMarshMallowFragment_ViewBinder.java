/*
 * Adapter that ButterKnife calls to bind a SettingsMarshMallowFragment: it casts the target and
 * returns a SettingsMarshMallowFragment_ViewBinding built from it, the finder and the source.
 */
package sybevel.posteapp.appposteid.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SettingsMarshMallowFragment_ViewBinder implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        SettingsMarshMallowFragment settingsMarshMallowFragment = (SettingsMarshMallowFragment) target;
        return new SettingsMarshMallowFragment_ViewBinding<>(settingsMarshMallowFragment, finder, source);
    }
}
