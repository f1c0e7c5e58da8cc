/*
 * Marker interface with no methods; UnderageListAdapter uses it to reach its fragment.
 */
package app.underage.ui2;

public interface ErrorListener {
}
