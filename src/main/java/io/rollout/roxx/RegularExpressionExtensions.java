/*
 * Adds a match operator to a parser. It pops the subject, the pattern and the flag letters, in
 * that order, and pushes whether the pattern is found in the subject.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import java.util.Stack;
import java.util.regex.Pattern;

public class RegularExpressionExtensions {


    private final Parser parser;

    public RegularExpressionExtensions(Parser parser) {
        this.parser = parser;
    }

    public void extend() {
        parser.addOperator("match", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object subject = stack.pop();
                Object regEx = stack.pop();
                Object flags = stack.pop();

                // If any of the three operands is not a string, the result is false.
                if (subject instanceof String && regEx instanceof String && flags instanceof String) {
                    String subjectText = (String) subject;
                    String patternText = (String) regEx;
                    String flagLetters = (String) flags;

                    int flagsInt = 0;
                    // The letters i, x, s, m and w map to Java pattern flags and are OR-ed
                    // together, and any other letter is ignored. For example, "im" gives
                    // CASE_INSENSITIVE | MULTILINE.
                    for (int i = 0; i < flagLetters.length(); i++) {
                        char chr = flagLetters.charAt(i);
                        if (chr == 'i') {
                            flagsInt |= Pattern.CASE_INSENSITIVE;
                        }
                        if (chr == 'x') {
                            flagsInt |= Pattern.COMMENTS;
                        }
                        if (chr == 's') {
                            flagsInt |= Pattern.DOTALL;
                        }
                        if (chr == 'm') {
                            flagsInt |= Pattern.MULTILINE;
                        }
                        if (chr == 'w') {
                            flagsInt |= Pattern.UNICODE_CASE;
                        }
                    }
                    // An invalid pattern throws PatternSyntaxException, which evaluateExpression
                    // catches and turns into a null result.
                    Pattern pattern = Pattern.compile(patternText, flagsInt);
                    java.util.regex.Matcher matcher = pattern.matcher(subjectText);

                    // find accepts a match anywhere in the subject, so pattern "b" matches "abc"
                    // without anchors.
                    stack.push(matcher.find());
                } else {
                    stack.push(false);
                }
            }
        });
    }
}
