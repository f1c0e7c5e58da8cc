/*
 * Adapter that ButterKnife calls to bind an UnlockWithPUKFragment: it casts the target and returns
 * an UnlockWithPUKFragment_ViewBinding built from it, the finder and source.
 */
package sybevel.posteapp.appposteid.settings;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UnlockWithPUKFragment_ViewBinder implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        UnlockWithPUKFragment unlockWithPUKFragment = (UnlockWithPUKFragment) target;
        return new UnlockWithPUKFragment_ViewBinding<>(unlockWithPUKFragment, finder, source);
    }
}
