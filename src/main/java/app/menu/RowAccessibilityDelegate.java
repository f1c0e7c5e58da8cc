package app.menu;

import android.view.View;

/**
 * Adds the focus action to the action row's layout.
 */
public class RowAccessibilityDelegate extends c.g.i.a_2 {

    public RowAccessibilityDelegate(MenuAdapter parent){}

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, c.g.i.t.c_2 node) {
        super.onInitializeAccessibilityNodeInfo(host, node);
        // 1 = AccessibilityNodeInfo.ACTION_FOCUS
        node.a.addAction(1);
    }
}
