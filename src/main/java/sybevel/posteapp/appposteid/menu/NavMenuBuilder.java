/*
 * Builds and keeps the ordered list of MenuItem2 entries for a navigation menu, then lets callers
 * read and edit that list by position. buildMenu must run first: it replaces menuItems with a new
 * list of fixed entries, one connection-dependent entry and any caller-supplied extra items.
 * Titles come from string resources, and every entry gets a typeface loaded through TypefaceCache
 * from the same font string resource. The other methods all work on the built list: they map
 * titles to positions, rename the first entry, and read or write badgeCount by index. Before
 * buildMenu they return an empty list or -1, or do nothing.
 */
package sybevel.posteapp.appposteid.menu;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import app.menu.MenuItem2;
import app.support.AppState;
import app.ui.util.TypefaceCache;

import sybevel.posteapp.appposteid.R;

public class NavMenuBuilder {
    public Context context;
    /**
     * Null until buildMenu runs; each call to buildMenu replaces it with a new list.
     */
    public List<MenuItem2> menuItems;
    /**
     * Holds the caller's list as given; its items go into menuItems by reference, so later edits
     * through this builder change the caller's objects.
     */
    public List<MenuItem2> extraItems;

    public NavMenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * Appends entries in a fixed order, so positions depend on the connection state. Connected
     * with two extras: six fixed entries and the connection-only entry at 0 to 6, a header at 7,
     * the extras at 8 and 9, logout at 10 and footer at 11, giving 12 entries. Disconnected with
     * no extras: 0 to 5, then logout at 6 and footer at 7, giving 8 entries.
     */
    public void buildMenu(List<MenuItem2> extraItems) {
        this.extraItems = extraItems;
        // index always equals the list size when used, so each add(index, item) appends.
        int index = 0;
        this.menuItems = new LinkedList<MenuItem2>();

        MenuItem2 itemProfilo = new MenuItem2();
        itemProfilo.title = context.getString(2131755657);
        itemProfilo.type = 3;
        itemProfilo.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        menuItems.add(index, itemProfilo);
        index++;

        MenuItem2 itemOmissis = new MenuItem2();
        itemOmissis.backgroundRes = 2131230906;
        itemOmissis.selectedBgRes = 2131230907;
        itemOmissis.title = context.getString(2131755654);
        itemOmissis.type = 1;
        itemOmissis.setBadgeCount(-1);
        itemOmissis.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        menuItems.add(index, itemOmissis);
        index++;

        MenuItem2 itemOmissis1 = new MenuItem2();
        itemOmissis1.backgroundRes = 2131230925;
        itemOmissis1.selectedBgRes = 2131230926;
        itemOmissis1.title = context.getString(2131755662);
        itemOmissis1.type = 0;
        itemOmissis1.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        menuItems.add(index, itemOmissis1);
        index++;

        //3 HELP
        MenuItem2 itemHelp = new MenuItem2();
        itemHelp.backgroundRes = 2131230908;
        itemHelp.selectedBgRes = 2131230909;
        itemHelp.title = context.getString(R.string.menu_help);
        itemHelp.type = 0;
        itemHelp.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        menuItems.add(index, itemHelp);
        index++;

        // Starts hidden, but the connected branch below and the else branch further down both set
        // it visible, so it ends up visible either way.
        MenuItem2 itemAreaWeb = new MenuItem2();
        itemAreaWeb.backgroundRes = 2131230928;
        itemAreaWeb.selectedBgRes = 2131230929;
        itemAreaWeb.title = context.getString(2131755666);
        itemAreaWeb.type = 0;
        itemAreaWeb.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        itemAreaWeb.visible = false;
        menuItems.add(index, itemAreaWeb);
        index++;

        // Added to the menu only when AppState reports a connection; otherwise this object is
        // created but never placed in the list.
        MenuItem2 itemAccediApp = new MenuItem2();
        if (AppState.getInstance().isConnected()) {
            itemAreaWeb.visible = true;
            itemAccediApp.backgroundRes = 2131230941;
            itemAccediApp.selectedBgRes = 2131230938;
            itemAccediApp.title = context.getString(2131755665);
            itemAccediApp.type = 0;
            itemAccediApp.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
            itemAccediApp.visible = false;
            menuItems.add(index, itemAccediApp);
            index++;
        }

        MenuItem2 itemResetApp = new MenuItem2();
        // A second connection check decides visibility: when connected, the entry added above is
        // shown; when not, the entry two places up is shown instead.
        if (AppState.getInstance().isConnected()) {
            itemAccediApp.visible = true;
        } else {
            itemAreaWeb.visible = true;
        }
        itemResetApp.backgroundRes = 2131230923;
        itemResetApp.selectedBgRes = 2131230924;
        itemResetApp.title = context.getString(2131755661);
        itemResetApp.type = 0;
        itemResetApp.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        itemResetApp.visible = true;
        menuItems.add(index, itemResetApp);

        index++;

        // The header and the extra items are added only for a non-null, non-empty list; a null or
        // empty list leaves logout directly after the reset entry.
        if (!(this.extraItems == null || this.extraItems.isEmpty())) {
            MenuItem2 itemTuoServizio = new MenuItem2();
            // toUpperCase() with no argument uses the device's default locale.
            itemTuoServizio.title = context.getString(2131755659).toUpperCase();
            itemTuoServizio.type = 2;
            itemTuoServizio.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
            menuItems.add(index, itemTuoServizio);
            index++;

            // After the loop this holds the last extra item, and only that one is forced visible.
            // The others keep whatever visibility the caller set.
            MenuItem2 datiTreno = null;
            for (MenuItem2 item : this.extraItems) {
                datiTreno = item;
                menuItems.add(index, datiTreno);
                index++;
            }
            if (datiTreno != null) {
                datiTreno.visible = true;
            }
        }

        // Logout and footer are appended after any extras and both start hidden.
        MenuItem2 itemLogout = new MenuItem2();
        itemLogout.backgroundRes = 2131230913;
        itemLogout.selectedBgRes = 2131230914;
        itemLogout.title = context.getString(2131755658);
        itemLogout.type = 0;
        itemLogout.typeface = TypefaceCache.loadTypeface(context.getString(2131755513), context);
        itemLogout.visible = false;
        menuItems.add(index, itemLogout);
        index++;

        MenuItem2 itemFooter = new MenuItem2();
        itemFooter.type = 4;
        itemFooter.typeface = TypefaceCache.loadTypeface(this.context.getString(2131755513), this.context);
        itemFooter.visible = false;
        menuItems.add(index, itemFooter);

    }

    /**
     * Copies each entry's title in list order, one per entry, so its positions line up with
     * indexOfTitle and getItemCode.
     */
    public List<String> getItemTitles() {
        List<String> titles = new LinkedList<String>();
        if (menuItems != null) {
            int i = 0;
            for (MenuItem2 item : menuItems) {
                titles.add(i, item.title);
                i++;
            }
        }
        return titles;
    }

    /**
     * After buildMenu, position 0 is the first fixed entry added.
     */
    public void setFirstItemTitle(String title) {
        if (menuItems != null && menuItems.size() > 0) {
            menuItems.get(0).title = title;
        }
    }

    /**
     * Linear scan that returns the first match, so duplicate titles resolve to the lowest
     * position. A null title, an unbuilt menu or no match gives -1. Entries with a null title
     * never match, because equals is called on the argument.
     */
    public int indexOfTitle(String title) {
        boolean trovato = false;
        int index = -1;
        if (menuItems != null && title != null) {
            int i = 0;
            while (i < menuItems.size() && !trovato) {
                String voceTitolo = menuItems.get(i).title;
                if (title.equals(voceTitolo)) {
                    trovato = true;
                    index = i;
                } else {
                    i++;
                }
            }
        }
        return index;
    }

    /**
     * Returns the entry's badgeCount. -1 comes back for an unbuilt menu, an out-of-range index or
     * a null entry, and it can also be a stored value.
     */
    public int getItemCode(int index) {
        if (menuItems != null && index >= 0 && index < menuItems.size()) {
            MenuItem2 menuItem2 = menuItems.get(index);
            if (menuItem2 != null)
                return menuItem2.badgeCount;
        }
        return -1;
    }

    /**
     * Writes badgeCount directly, skipping setBadgeCount. Out-of-range indexes and an unbuilt menu
     * are ignored silently.
     */
    public void setItemCode(int index, int code) {
        if (menuItems != null && index >= 0 && index < menuItems.size()) {
            MenuItem2 menuItem2 = menuItems.get(index);
            if (menuItem2 != null)
                menuItem2.badgeCount = code;
        }
    }

    public List<MenuItem2> getMenuItems() {
        return menuItems;
    }

}
