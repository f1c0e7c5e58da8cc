package app.menu;

import android.view.View;

/**
 * Adds the focus action to the header text when it shows the section title.
 */
public class ItemAccessibilityDelegate extends c.g.i.a_2 {

    public ItemAccessibilityDelegate(MenuAdapter parent){}

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, c.g.i.t.c_2 node) {
        super.onInitializeAccessibilityNodeInfo(host, node);
        // 1 = AccessibilityNodeInfo.ACTION_FOCUS
        node.a.addAction(1);
    }
}
