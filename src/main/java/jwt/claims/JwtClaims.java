package jwt.claims;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A JWT claims set.
 *
 * <p>The registered claim names are:
 *
 * <ul>
 *     <li>Issuer (iss).
 *     <li>Subject (sub).
 *     <li>Audience (aud).
 *     <li>Expiration time (exp).
 *     <li>Not before (nbf).
 *     <li>Issued at (iat).
 *     <li>JWT ID (jti).
 * </ul>
 *
 */
@Immutable
public final class JwtClaims
        implements Serializable {


    /**
     * Claims collection, the source of truth.
     */
    public final Map<String,Object> claims = new LinkedHashMap<>();


    static {
        Set<String> regdClaims = new HashSet<>();

        regdClaims.add("iss");
        regdClaims.add("sub");
        regdClaims.add("aud");
        regdClaims.add("exp");
        regdClaims.add("nbf");
        regdClaims.add("iat");
        regdClaims.add("jti");

        Collections.unmodifiableSet(regdClaims);
    }


    /**
     * Creates a new JWT claims set holding a copy of the given claims.
     */
    public JwtClaims(Map<String,Object> claims, JwtClaims claimsSet) {
        // putAll copies the entries into this instance's own ordered map, so later changes to the
        // caller's map are not seen here. A null map throws NullPointerException.
        this.claims.putAll(claims);
    }


    /**
     * Gets the specified claims set member as a string list.
     *
     * @param name The member name. Must not be {@code null}.
     *
     * @return The member value as a string list, {@code null} if not such.
     *
     * @throws ParseException If the member value cannot be interpreted as
     *                        a string list.
     */
    public final List<String> getStringListClaim(final String name)
            throws ParseException {

        String[] ary = null;

        // A missing key and a key mapped to null both give a null result.
        if (claims.get(name) != null) {
            List<String> list;

            try {
                // Only the outer List cast is checked here. Each element's type is checked one by
                // one below.
                list = (List)claims.get(name);

            } catch (ClassCastException e) {

                throw new ParseException("The \"" + name + "\" claim is not a list / JSON array", 0);
            }

            ary = new String[list.size()];

            for (int i = 0; i < ary.length; i++) {
                try {
                    // A null element casts without error and stays null. Any non-String element
                    // raises ParseException with offset 0.
                    ary[i] = (String)list.get(i);

                } catch (ClassCastException e) {

                    throw new ParseException("The \"" + name + "\" claim is not a list / JSON array of strings", 0);
                }
            }
        }

        if (ary == null) {
            return null;
        }

        // Returns a fixed-size, read-only view over a fresh array, so callers cannot change the
        // stored claim through it.
        return Collections.unmodifiableList(Arrays.asList(ary));
    }


    /**
     * Returns a string representation of the JSON object (claims set).
     *
     * @return The string representation.
     */
    @Override
    public final String toString() {
        // Built from the JSON form, so Dates show here as seconds too.
        return toJsonObject().toJSONString();
    }


    /**
     * Returns a JSON object representation of these JWT claims.
     *
     * @return The JSON object representation.
     */
    public final JSONObject toJsonObject() {
        final JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String,Object> entry : claims.entrySet()) {
            if (entry.getValue() instanceof Date) {
                // Dates are checked before the "aud" key, so any Date, even one stored under
                // "aud", is written as whole seconds. Division truncates: 1999 ms becomes 1.
                Date d = (Date)entry.getValue();
                // Date normalised to seconds
                jsonObject.put(entry.getKey(), d.getTime() / 1000L);
            } else if ("aud".equals(entry.getKey())) {
                List<String> aud;
                Object obj = claims.get("aud");
                if (obj instanceof String) {
                    aud = Collections.singletonList((String)obj);
                } else {
                    // Return empty audience list if an exception is
                    // encountered processing it.
                    try {
                        List<String> ary = getStringListClaim("aud");
                        if (ary != null) {
                            aud = Collections.unmodifiableList(ary);
                        } else {
                            aud = Collections.emptyList();
                        }
                    } catch (ParseException e) {
                        aud = Collections.emptyList();
                    }
                }
                // An empty or unreadable audience leaves "aud" out of the JSON entirely rather
                // than writing an empty array.
                if (aud != null && ! aud.isEmpty()) {
                    if (aud.size() == 1) {
                        // If the audience list only contains one entry,
                        // serialize it as a simple JSON string type
                        jsonObject.put("aud", aud.get(0));
                    } else {
                        // If the audience list contains multiple entries,
                        // serialize the entries into a JSON array
                        ArrayList jsonArray = new JSONArray();
                        jsonArray.addAll(aud);
                        jsonObject.put("aud", jsonArray);
                    }
                }
            } else if (entry.getValue() != null) {
                // A claim mapped to null is left out of the output.
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        }
        return jsonObject;
    }
}
