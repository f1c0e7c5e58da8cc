/*
 * Mutable holder for two strings, both null until they are assigned.
 */
package app.model;

public class StringPair {

    public String first;
    public String second;
}
