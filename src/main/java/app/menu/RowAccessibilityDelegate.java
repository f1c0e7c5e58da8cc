/*
 * Accessibility delegate that MenuAdapter puts on the row layout of type-4 action entries; it
 * keeps the default node info and adds the focus action. The adapter argument is not stored.
 */
package app.menu;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class RowAccessibilityDelegate extends AccessibilityDelegateCompat {

    public RowAccessibilityDelegate(MenuAdapter parent){}

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat node) {
        super.onInitializeAccessibilityNodeInfo(host, node);
        // 1 = AccessibilityNodeInfo.ACTION_FOCUS
        node.unwrap().addAction(1);
    }
}
