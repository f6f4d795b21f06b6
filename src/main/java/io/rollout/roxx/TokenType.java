package io.rollout.roxx;

/**
 * Kinds of the lexical tokens TokenizedExpression reads. UNDEFINED is also the value of the
 * `undefined` literal, the one TokenType that reaches the evaluation stack.
 */
public enum TokenType {
    /**
     * Used both as a token kind and as a value; EvaluationResult.isUndefined compares against this
     * constant by identity.
     */
    UNDEFINED,
    /** A string, number or boolean; `undefined` is a LITERAL whose value is UNDEFINED. */
    LITERAL,
    /** A name directly followed by an opening parenthesis. */
    OPERATOR,
    /**
     * The punctuation kinds only open, close or separate groups; none of them gives a node.
     */
    OPEN_PAREN,
    CLOSE_PAREN,
    OPEN_BRACKET,
    CLOSE_BRACKET,
    COMMA,
    /** A bare word that is no literal, or an unterminated string. */
    UNKNOWN
}
