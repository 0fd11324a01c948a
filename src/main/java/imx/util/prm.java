package imx.util;

import java.util.Collection;
import java.util.Map;

/**
 * Parameter helpers.
 */
public class prm {

    private prm() {
    }

    /**
     * Returns <code> true </code> for <code> null </code>, an empty String, an empty Map or Collection.
     *
     * @param value the value to check.
     *
     * @return <code> true </code> if the value is empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return ((String) value).length() == 0;
        } else if (value instanceof Map) {
            return ((Map) value).isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        return false;
    }

    /**
     * Null safe equality of two strings.
     *
     * @return <code> true </code> if both are <code> null </code> or equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
