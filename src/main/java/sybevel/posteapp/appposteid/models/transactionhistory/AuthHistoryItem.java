/*
 * Holds four public strings with no accessors, annotations or JSON key overrides.
 */
package sybevel.posteapp.appposteid.models.transactionhistory;

public class AuthHistoryItem {

    public String date;
    public String content;
    public String result;
    public String time;
}
