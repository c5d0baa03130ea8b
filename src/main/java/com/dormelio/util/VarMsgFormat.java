package com.dormelio.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a utility class used to resolve variable replacements in
 * message format patterns.  The java.text.MessageFormat utility class
 * provides numeric substitution in patterns.  This format utility maps
 * named variable substitutions to a generated numeric substitution for
 * use with the MessageFormat class.
 *
 * Variable substitution is specified using the syntax...
 *      <pre>&#123;variable}</pre>
 * or
 *      <pre>&#123;variable,format}</pre>
 * Where format is one of the keywords "number", "date", "time",
 * "choice", or a format specifier consistent with those supported by
 * the MessageFormat class.
 *
 * The formatter accepts a map of name, value pairs used to perform the
 * substitutions.  The map keys represent the variable names.  The map
 * values represent the substituted value.
 *
 * Example...
 *      map.put("server_name", machineName);
 *      map.put("source_host", sessionHost);
 *      map.put("brand_name", brandName);
 *
 *      String pattern = "You can manage {source_host} through the " +
 *              "{server_name} appliance using your {brand_name}Manager";
 *
 *      return VarMsgFormat.format(pattern, map);
 *
 * @see MessageFormat
 */
public class VarMsgFormat {
    /**
     * Prevent instantiation.
     */
    private VarMsgFormat() {
    }

    /**
     * Perform a message format with named variable replacement.  This
     * translates each variable name in the pattern to a numeric
     * equivalent.  The map values are converted to an array of object
     * values used to generate the output string.  These values are intended
     * to be strings, but can be any data type as long as the corresponding
     * format is supported by the MessageFormat class and the formatter names
     * have a numeric value in the pattern that can be mapped into the values
     * list.
     *
     * @param pattern string pattern to use for the output message.  This
     *                attempts to extract named variables and maps them into
     *                numeric variable specifiers that can take part in a
     *                message format.  Numeric variables are also allowed
     *                in this mapper.
     * @param vars    map of keys, values used to perform variable substitution.
     *                The keys should be variable names, the values are typically
     *                String objects that represent the substitution text.
     * @return formatted result string
     */
    public static String format(String pattern, Map vars) {
        // A null or empty map returns the pattern without running MessageFormat, so quoting and
        // numeric placeholders are left unprocessed.
        if ((vars == null) || (vars.size() == 0))
            return pattern;

            // Build an array of values and a map of names to values used
            // to convert the input pattern to a format consistent with
            // the MessageFormat class.
        Object[] args = new Object[vars.size()];
        // Each key maps to its position in args. The order follows the map's iteration order,
        // which is consistent within this call.
        Map names = new HashMap();
        int idx = 0;
        for (Iterator i = vars.keySet().iterator(); i.hasNext();) {
            // Keys must be Strings, or this cast throws ClassCastException.
            String key = (String)i.next();
            args[idx] = vars.get(key);
            names.put(key, new Integer(idx++));
        }

            // Perform any variable substitutions indicated by the map
        StringBuffer buf = new StringBuffer(pattern);
        // Each pass replaces one occurrence. Replaced text is searched again, so a key spelled as
        // a number also matches the generated numeric placeholders.
        while (substituteVariable(buf, names)) {
        }

            // Use message format to perform the resulting pattern substitution
        return MessageFormat.format(buf.toString(), args);
    }


    // PRIVATE METHODS

    /**
     * Substitute a single named variable by a numeric value equivalent
     * to the offset in the value array.
     *
     * @param buf   formatting pattern to be edited
     * @param names map of variables names to numeric values
     * @return true if a variable replacement was made
     */
    private static boolean substituteVariable(StringBuffer buf, Map names) {
        for (Iterator i = names.keySet().iterator(); i.hasNext();) {
            String name = (String)i.next();
            int idx = ((Integer)names.get(name)).intValue();
            if (name.equals(String.valueOf(idx)))
                continue;

            // "{name," is tried before "{name}" so that a variable with a format such as
            // "{count,number}" also matches.
            if (replace(buf, "{" + name + ",", idx)) {
                return true;
            } else if (replace(buf, "{" + name + "}", idx)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace a single variable name with the provided numeric value.
     */
    private static boolean replace(StringBuffer buf, String pattern, int idx) {
        String     search = buf.toString();
        int        where = search.indexOf(pattern);

        if (where >= 0) {
            buf.setLength(0);
            // The '{' and the trailing ',' or '}' of the match are kept. For example, "Hi {user}!"
            // with idx 2 has where 3, keeps "Hi {", appends "2", resumes at 3+6-1=8 and gives "Hi
            // {2}!".
            buf.append(search.substring(0, where + 1));
            buf.append(idx);
            buf.append(search.substring(where + pattern.length() - 1));
            return true;
        }
        return false;
    }
}
