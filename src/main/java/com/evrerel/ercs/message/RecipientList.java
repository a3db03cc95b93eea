/*
 * A list of recipients with order-insensitive equality and hashing. It also builds a display name
 * from the members' names and reads the group URI of the first member.
 */
package com.evrerel.ercs.message;

import java.util.ArrayList;

public class RecipientList extends ArrayList<RecipientInfo> {

    /**
     * Order-insensitive equality: same size, and every element of this list is matched by its own
     * element of other, so repeated elements must occur equally often in both.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof RecipientList)) {
            return false;
        }
        RecipientList other = (RecipientList) obj;
        if (this.size() != other.size()) {
            return false;
        } else {
            // Matched elements are removed from a copy, so each element of other is used once.
            // RecipientInfo does not override equals, so elements match by identity.
            ArrayList<RecipientInfo> rest = new ArrayList<RecipientInfo>(other);
            for (RecipientInfo c : this) {
                if (!rest.remove(c)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Summing the element hashes ignores order, which keeps the hash consistent with equals;
        // null elements add 0.
        int hash = 0;
        for (RecipientInfo ci : this) {
            hash += ci == null ? 0 : ci.hashCode();
        }
        return hash;
    }

    public String getDisplayName() {
        String result = null;
        if (size() == 1) {
            result = get(0).getName();
        } else {
            StringBuffer sb = new StringBuffer();
            for (RecipientInfo ci : this) {
                sb.append(ci.getName());
                sb.append(", ");
            }
            // Each name is followed by ", " and the last two characters are dropped, e.g. A and B
            // give "A, B"; an empty list gives "".
            result = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 2);
        }
        return result;
    }

    public String getGroupUri() {
        // The list must be non-empty; only the first member's group URI is returned.
        return get(0).getGroupUri();
    }
}
