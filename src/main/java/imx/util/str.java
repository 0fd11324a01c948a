package imx.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class str {

    private str() {
    }

    /**
     * Returns the sql with each '?' replaced by the next value, for logging: strings quoted, null as NULL,
     * nested arrays spread into their elements. '?' beyond the values are left as they are.
     *
     * @param sql sql with '?' bindings.
     * @param values the bound values.
     *
     * @return the sql as it would run.
     */
    public static String substituteSQLBindings(String sql, Object[] values) {
        List<Object> flat = new ArrayList<Object>();
        spread(values, flat);
        StringBuilder result = new StringBuilder();
        int n = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '?' && n < flat.size()) {
                Object val = flat.get(n++);
                if (val == null) {
                    result.append("NULL");
                } else if (val instanceof String) {
                    result.append('\'').append(val).append('\'');
                } else {
                    result.append(val);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static void spread(Object[] values, List<Object> flat) {
        if (values == null) {
            return;
        }
        for (Object val : values) {
            if (val instanceof Object[]) {
                spread((Object[]) val, flat);
            } else {
                flat.add(val);
            }
        }
    }

    /**
     * Returns the value unless it is null or empty, else the replacement.
     */
    public static String nvl(String value, String replacement) {
        return value == null || value.length() == 0 ? replacement : value;
    }

    /**
     * Null safe substring: the characters from begin through end inclusive, cut at the string's end.
     */
    public static String substr(String s, int begin, int end) {
        if (s == null || begin >= s.length()) {
            return s == null ? null : "";
        }
        return s.substring(begin, Math.min(end + 1, s.length()));
    }

    /**
     * Returns the string without its leading occurrences of the char.
     */
    public static String ltrim(String s, char c) {
        if (s == null) {
            return null;
        }
        int i = 0;
        while (i < s.length() && s.charAt(i) == c) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Null safe equality of two strings.
     */
    public static boolean equals(String a, String b) {
        return prm.equals(a, b);
    }
}
