/*
 * Holds a day, a month and a two-digit year in immutable fields and flags whether each falls in a
 * plain range. Dates are ordered, compared and hashed by those three fields alone.
 */
package app.model.date;

import common.util.text.log.AppLog;

import java.io.Serializable;

public class MrtdDate implements Serializable, Comparable
    {
    public final int year;
    public final int month;
    public final int day;

    public final boolean valid;

    public MrtdDate(final int year, final int month, final int day)
        {
        this.year = year;
        this.month = month;
        this.day = day;

        // These are range checks only, so 31/2 counts as valid; out-of-range values are still
        // stored.
        valid = year >= 0 && year <= 99 &&
                month >= 1 && month <= 12 &&
                day >= 1 && day <= 31;
        }

    // compare with another MrtdDate, returns as in compareTo
    @Override
    public int compareTo(final Object obj)
        {
        final MrtdDate other = (MrtdDate) obj;
        // Packs each date as yymmdd, so 23/5/7 becomes 230507, and year outranks month, which
        // outranks day. Any object that is not an MrtdDate throws ClassCastException.
        final Integer key = (year * 10000) + (month * 100) + day;
        final Integer otherKey = (other.year * 10000) + (other.month * 100) + other.day;

        return key.compareTo(otherKey);
        }

    @Override
    public boolean equals(final Object obj)
        {
        if (obj == null)
            return false;

        // Requires an exact class match, so subclass instances are never equal to an MrtdDate.
        // valid is ignored here, as it is in hashCode.
        if (MrtdDate.class != obj.getClass())
            return false;

        final MrtdDate other = (MrtdDate) obj;
        return year == other.year && month == other.month && day == other.day;
        }

    @Override
    public int hashCode()
        {
        int hash = 7;

        hash = 11 * hash + year;
        hash = 11 * hash + month;
        hash = 11 * hash + day;
        return hash;
        }

    @Override
    public String toString()
        {
        // Prints the date as {day/month/year} with no zero padding, for example {7/5/23}.
        return AppLog.message("{").append(day).append("/").append(month).append("/").append(year).append('}').toString();
        }
    }
