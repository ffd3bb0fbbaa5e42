/*
 * Builds SQL fragments as strings for WHERE clauses.
 */
package com.evrovan.qudu.utils;

import android.database.DatabaseUtils;

import java.util.List;

public class SqlUtils {

    /**
     * An expression for the column's value with the flag bits cleared, e.g. "(source & ~16)".
     */
    public static String buildFlagExpression(String column, String flag) {
        // column and flag are inserted as given, so both must already be SQL text. Example: source
        // 19 with flag 16 gives 3, because 10011 with bit 16 cleared is 00011.
        return "(" + column + " & ~" + flag + ")";
    }

    /**
     * "column IN (...)" over the values, split into groups of at most maxItems joined by OR; values are
     * quoted as SQL strings when quote is set. An empty list gives "0" (matches nothing).
     */
    public static String buildInClause(String column, List<String> values, int maxItems, boolean quote) {
        // "0" is false in SQLite, so the clause matches no rows.
        if (values == null || values.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.size(); i++) {
            // Example: values a, b, c with maxItems 2 give "(col IN (a,b) OR col IN (c))".
            // maxItems must be positive, because 0 makes i % maxItems throw ArithmeticException.
            if (i % maxItems == 0) {
                if (i > 0) {
                    sb.append(") OR ");
                }
                sb.append(column).append(" IN (");
            } else {
                sb.append(",");
            }
            String value = values.get(i);
            // sqlEscapeString wraps the value in single quotes and doubles any quotes inside it;
            // unquoted values go in verbatim.
            sb.append(quote ? DatabaseUtils.sqlEscapeString(value) : value);
        }
        return sb.append("))").toString();
    }
}
