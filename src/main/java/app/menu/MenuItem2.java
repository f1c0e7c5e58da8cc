/*
 * Plain data for one navigation menu row, read by MenuAdapter to choose and fill a layout by type.
 * The constructor sets the defaults the adapter tests: -1 for backgroundRes and selectedBgRes
 * means no resource, -1 badgeCount means no badge, and visible true shows the arrow.
 */
package app.menu;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class MenuItem2 {

    public int backgroundRes;
    public String imageUrl;
    public Drawable icon;
    public int selectedBgRes;
    public String title;
    public String route;
    public int type;
    public boolean visible;
    public String description;
    public Typeface typeface;
    public int badgeCount;

    public MenuItem2() {

        backgroundRes = -1;
        imageUrl = null;
        icon = null;
        selectedBgRes = -1;
        title = "";
        type = 0;
        visible = true;
        typeface = null;
        badgeCount = -1;
        route = null;
        description = null;
    }

    public int getSelectedBgRes() {
        return selectedBgRes;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
