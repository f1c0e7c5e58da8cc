/*
 * Gives MenuAdapter the selected row index and an optional title that replaces the header text.
 */
package app.menu;

public interface SectionProvider {

    String getSelectedTitle();
    int getSelectedIndex();
}
