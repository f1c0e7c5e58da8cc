/*
 * Accessibility delegate that MenuAdapter puts on the header text when a section title is shown;
 * it keeps the default node info and adds the focus action. The adapter argument is not stored.
 */
package app.menu;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class ItemAccessibilityDelegate extends AccessibilityDelegateCompat {

    public ItemAccessibilityDelegate(MenuAdapter parent){}

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat node) {
        super.onInitializeAccessibilityNodeInfo(host, node);
        // 1 = AccessibilityNodeInfo.ACTION_FOCUS
        node.unwrap().addAction(1);
    }
}
