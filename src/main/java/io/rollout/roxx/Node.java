package io.rollout.roxx;

/**
 * One token of a tokenized expression: an operand (Rand) holding its value, an operator (Rator)
 * holding its name, or Unknown for text that is not a valid expression.
 */
public class Node {
    public enum Type {
        Rand,
        Rator,
        Unknown
    }

    private final Type type;
    /**
     * For a Rand, the literal (String, BigDecimal, Boolean, TokenType.UNDEFINED or ArrayList); for
     * a Rator, the operator name; for Unknown, the text that could not be read.
     */
    private final Object value;

    public Node(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
