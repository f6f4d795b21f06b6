package io.rollout.roxx;

import io.rollout.context.Context;

import java.util.Stack;

/**
 * Evaluates expressions of the rule language. Operators are registered by name; see ParserImpl
 * for the built-in ones.
 */
public interface Parser {
    /**
     * Registers a handler under an operator name, replacing any handler of the same name.
     */
    void addOperator(String operatorName, OperatorHandler handler);

    EvaluationResult evaluateExpression(String expression);

    EvaluationResult evaluateExpression(String expression, Context context);

    /**
     * The evaluation context is handed to every operator handler.
     */
    EvaluationResult evaluateExpression(String expression, Context context, EvaluationContext evaluationContext);

    /**
     * Runs one operator: it pops its operands (the first pop gives the first argument) and pushes
     * one result.
     */
    interface OperatorHandler {
        /**
         * Because the first pop gives the first argument, arguments must be on the stack last to
         * first, with the first argument on top.
         */
        void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext evaluationContext);
    }
}
