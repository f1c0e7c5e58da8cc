/*
 * Binds a SettingsSH3Fragment's view fields for ButterKnife by returning a SettingsBinding built
 * from target, finder and source as the Unbinder.
 */
package sybevel.posteapp.appposteid.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.ui.settings.SettingsBinding;

public final class SettingsSH3Fragment_ViewBinder implements ViewBinder<SettingsSH3Fragment> {
    @Override
    public Unbinder bind(Finder finder, SettingsSH3Fragment target, Object source) {
        return new SettingsBinding<>(target, finder, source);
    }
}
