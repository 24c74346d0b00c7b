package com.ixnotec.dragon.toolkit.util.internal;

import java.util.List;

public final class Joiner {

    private Joiner() {
    }

    /**
     * @return the items' strings with sep between them; "" for an empty list
     */
    public static String join(List<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(sep);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /**
     * @return a and b separated by a space; when either is null or empty, the other
     */
    public static String concat(String a, String b) {
        if (a == null || a.length() == 0) {
            return b;
        }
        if (b == null || b.length() == 0) {
            return a;
        }
        return a + " " + b;
    }
}
