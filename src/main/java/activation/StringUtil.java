/*
 * Splits strings at a multi-character separator. The class initializer passes 4 to Static.regClass
 * before running cinitclone.
 */
package activation;

import java.util.Vector;

public final class StringUtil {
    static {
        Static.regClass(4);
        StringUtil.cinitclone();
    }

    public static void cinitclone() {
        Trace.log("StringUtil");
    }

    /**
     * Return an array of Strings by splitting the input String at a String
     * boundary.
     *
     */
    public static String[] splitByString(String input, String separator) {
        if (input == null) {
            return null;
        }
        Vector parts = new Vector();

        // Each pass takes the text before the next separator and drops everything up to the end of
        // that separator. "a,,b" split on "," gives "a", "", "b".
        for (int loc = -1; (loc = input.indexOf(separator)) != -1;) {
            parts.addElement(input.substring(0, loc));
            input = input.substring(loc + separator.length(), input.length());
        }

        // The remainder is added only if it is non-empty, so "a," gives just "a" and "" gives an
        // empty array.
        if ((input != null) && (!input.equals(""))) {
            parts.addElement(input);
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);

        return result;
    }
    public static void clears() {
        
    }    
}
