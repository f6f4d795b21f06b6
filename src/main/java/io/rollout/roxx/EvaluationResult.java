package io.rollout.roxx;

import io.rollout.context.Context;

/**
 * The value an expression gave (null when evaluation failed) and the context it was evaluated with.
 */
public class EvaluationResult {
    private final Object value;
    private final Context context;

    public EvaluationResult(Object value, Context context) {
        this.value = value;
        this.context = context;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the value if it is a Boolean, else null
     */
    public Boolean boolValue() {
        // A failed evaluation's null value also gives null.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * @return a String value as is, a Boolean as "true" or "false", else null
     */
    public String stringValue() {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        // Numbers give null here, not their text.
        return null;
    }

    /**
     * @return a Number value as an Integer (truncated), else null
     */
    public Integer integerValue() {
        // intValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /**
     * @return a Number value as a Double, else null
     */
    public Double doubleValue() {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public boolean isUndefined() {
        // An identity check on the enum constant; a null value from a failed evaluation is not
        // undefined.
        return value == TokenType.UNDEFINED;
    }

    public Context getContext() {
        return context;
    }
}
