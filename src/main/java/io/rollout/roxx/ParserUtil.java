/*
 * Converts operand values to numbers for the numeric operators. A Number is returned as is, and a
 * string is converted only when English-locale parsing uses all of it; anything else gives null.
 */
package io.rollout.roxx;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public final class ParserUtil {
    public static Number tryGetNumber(Object operand) {
        if (operand instanceof Number) {
            return (Number) operand;
        } else if (operand instanceof String) {
            final ParsePosition position = new ParsePosition(0);
            final String stringOp = (String) operand;
            final Number parsed = NumberFormat.getInstance(Locale.ENGLISH).parse(stringOp, position);
            // "12abc" stops at index 2 of 5, so it gives null.
            if (position.getIndex() == stringOp.length() && position.getErrorIndex() == -1) {
                return parsed;
            }
        }
        return null;
    }
}
