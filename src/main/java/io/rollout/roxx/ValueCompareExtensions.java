/*
 * Registers comparison operators on a parser. lt, lte, gt and gte compare numerically: each
 * operand is converted with ParserUtil.tryGetNumber and the doubles are compared with
 * Double.compare. The semver operators compare version strings with Maven's ComparableVersion. In
 * every handler the first value popped is the left-hand side, and each handler pushes one Boolean.
 * Operands of the wrong kind never throw here but make the result false, so pairs such as lt and
 * gte, or semverEq and semverNe, are not complements for such inputs.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import org.apache.maven.artifact.versioning.ComparableVersion;

import java.util.Stack;

public class ValueCompareExtensions {

    /**
     * Used only by extend to register the handlers.
     */
    private final Parser parser;

    public ValueCompareExtensions(Parser parser) {
        this.parser = parser;
    }

    /**
     * Registers ten operators. A second call replaces them with new handler instances under the
     * same names.
     */
    public void extend() {
        parser.addOperator("lt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                // operand1 is the left side. It is the value right after the operator in token
                // order, so lt tests operand1 < operand2.
                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                // Stays false unless both operands convert to numbers, so lt("abc", 5) is false.
                boolean result = false;
                Number boxedLeftNumeric;
                if ((boxedLeftNumeric = ParserUtil.tryGetNumber(operand1)) != null) {
                    Number boxedRightNumeric;
                    if ((boxedRightNumeric = ParserUtil.tryGetNumber(operand2)) != null) {
                        // Example: lt("5", 10) compares 5.0 with 10.0, compare returns a negative
                        // value, and the result is true. Integers beyond 2^53 lose precision as
                        // doubles, so two close large longs can compare equal.
                        result = Double.compare(boxedLeftNumeric.doubleValue(), boxedRightNumeric.doubleValue()) <
                                0;
                    }
                }

                stack.push(result);
            }
        });

        parser.addOperator("lte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                // Works like lt but is also true on equality: "3" and 3.0 give compare 0, so the
                // result is true.
                boolean result = false;
                Number boxedLeftNumeric;
                if ((boxedLeftNumeric = ParserUtil.tryGetNumber(operand1)) != null) {
                    Number boxedRightNumeric;
                    if ((boxedRightNumeric = ParserUtil.tryGetNumber(operand2)) != null) {
                        result = Double.compare(boxedLeftNumeric.doubleValue(), boxedRightNumeric.doubleValue()) <=
                                0;
                    }
                }

                stack.push(result);
            }
        });

        parser.addOperator("gt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                // True only when operand1 is strictly greater, so gt(10, "9.5") is true.
                boolean result = false;
                Number boxedLeftNumeric;
                if ((boxedLeftNumeric = ParserUtil.tryGetNumber(operand1)) != null) {
                    Number boxedRightNumeric;
                    if ((boxedRightNumeric = ParserUtil.tryGetNumber(operand2)) != null) {
                        result = Double.compare(boxedLeftNumeric.doubleValue(), boxedRightNumeric.doubleValue()) >
                                0;
                    }
                }

                stack.push(result);
            }
        });

        parser.addOperator("gte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                // Equality counts, so gte(2, "2") is true. Non-numeric input still gives false, so
                // gte is not the negation of lt.
                boolean result = false;
                Number boxedLeftNumeric;
                if ((boxedLeftNumeric = ParserUtil.tryGetNumber(operand1)) != null) {
                    Number boxedRightNumeric;
                    if ((boxedRightNumeric = ParserUtil.tryGetNumber(operand2)) != null) {
                        result = Double.compare(boxedLeftNumeric.doubleValue(), boxedRightNumeric.doubleValue()) >=
                                0;
                    }
                }

                stack.push(result);
            }
        });

        parser.addOperator("semverNe", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                // Non-string operands, even numbers such as 1.2, give false, so semverNe is not
                // the negation of semverEq for them.
                if (!(operand1 instanceof String) || !(operand2 instanceof String)) {
                    stack.push(false);
                    return;
                }

                // ComparableVersion compares parsed items, not text. "1.0" and "1" are equal, so
                // semverNe("1.0", "1") is false.
                ComparableVersion v1 = new ComparableVersion((String) operand1);
                ComparableVersion v2 = new ComparableVersion((String) operand2);

                stack.push(!v1.equals(v2));
            }
        });

        parser.addOperator("semverEq", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                if (!(operand1 instanceof String) || !(operand2 instanceof String)) {
                    stack.push(false);
                    return;
                }

                // Checks equality of the parsed versions rather than the strings, so
                // semverEq("1.0.0", "1") is true.
                ComparableVersion v1 = new ComparableVersion((String) operand1);
                ComparableVersion v2 = new ComparableVersion((String) operand2);

                stack.push(v1.equals(v2));
            }
        });

        parser.addOperator("semverLt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                if (!(operand1 instanceof String) || !(operand2 instanceof String)) {
                    stack.push(false);
                    return;
                }

                // Numeric items compare as numbers, so semverLt("1.9", "1.10") is true even though
                // the text "1.9" sorts after "1.10".
                ComparableVersion v1 = new ComparableVersion((String) operand1);
                ComparableVersion v2 = new ComparableVersion((String) operand2);

                // Any negative compareTo result counts as less-than.
                stack.push(v1.compareTo(v2) < 0);
            }
        });

        parser.addOperator("semverLte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                if (!(operand1 instanceof String) || !(operand2 instanceof String)) {
                    stack.push(false);
                    return;
                }

                // Example: semverLte("2.0", "2") is true because compareTo returns 0.
                ComparableVersion v1 = new ComparableVersion((String) operand1);
                ComparableVersion v2 = new ComparableVersion((String) operand2);

                int result = v1.compareTo(v2);

                // Accepts any negative result or 0 from compareTo.
                stack.push(result <= 0);
            }
        });

        parser.addOperator("semverGt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                if (!(operand1 instanceof String) || !(operand2 instanceof String)) {
                    stack.push(false);
                    return;
                }

                // Example: semverGt("1.0.1", "1.0") is true because the extra nonzero item makes
                // v1 larger.
                ComparableVersion v1 = new ComparableVersion((String) operand1);
                ComparableVersion v2 = new ComparableVersion((String) operand2);

                // Any positive compareTo result counts as greater-than.
                stack.push(v1.compareTo(v2) > 0);
            }
        });

        parser.addOperator("semverGte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                if (!(operand1 instanceof String) || !(operand2 instanceof String)) {
                    stack.push(false);
                    return;
                }

                // operand1 is popped first and is the left side, so semverGte(a, b) asks whether
                // version a is at least version b.
                ComparableVersion v1 = new ComparableVersion((String) operand1);
                ComparableVersion v2 = new ComparableVersion((String) operand2);

                int result = v1.compareTo(v2);
                // Accepts any positive result or 0 from compareTo.
                stack.push(result >= 0);
            }
        });
    }

}
