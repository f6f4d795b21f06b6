/*
 * Holds string constants that name the expression language's literal tokens and value types.
 * RoxxEmptyString is a quoted empty literal made of two double-quote characters.
 */
package io.rollout.roxx;

public class Symbols {
    public static final String RoxxUndefined = "undefined";
    public static final String RoxxTrue = "true";
    public static final String RoxxFalse = "false";
    public static final String RoxxEmptyString = "\"\"";
    public static final String RoxxStringType = "StringType";
    public static final String RoxxBoolType = "BooleanType";
    public static final String RoxxNumberType = "NumberType";
    public static final String RoxxUndefinedType = "UndefinedType";
}
