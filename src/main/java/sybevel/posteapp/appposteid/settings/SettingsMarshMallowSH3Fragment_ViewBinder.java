/*
 * Binds a SettingsMarshMallowSH3Fragment's view fields for ButterKnife by returning a
 * MarshmallowSettingsBinding built from target, finder and source as the Unbinder.
 */
package sybevel.posteapp.appposteid.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.ui.settings.MarshmallowSettingsBinding;

public final class SettingsMarshMallowSH3Fragment_ViewBinder implements ViewBinder<SettingsMarshMallowSH3Fragment> {
    @Override
    public Unbinder bind(Finder finder, SettingsMarshMallowSH3Fragment target, Object source) {
        return new MarshmallowSettingsBinding<>(target, finder, source);
    }
}
