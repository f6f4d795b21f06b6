/*
 * Evaluates expressions in a stack-based language. The constructor registers named operator
 * handlers, including those added by ValueCompareExtensions and RegularExpressionExtensions.
 * evaluateExpression then walks the tokenized expression from the last token to the first, pushing
 * operands and calling the handler registered for each operator name. Handlers share the
 * evaluation stack: each pops its inputs and pushes exactly one result, so the first value it pops
 * is the operand that comes right after the operator in the token list. An exception during a walk
 * is logged and gives a result with a null value; a UserHandlerException is first passed to the
 * user-space error invoker.
 */
package io.rollout.roxx;

import io.rollout.context.Context;
import io.rollout.exceptions.UserHandlerException;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvokerImpl;
import io.rollout.hashing.MD5;
import io.rollout.logging.Logging;
import io.rollout.utils.Base64;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class ParserImpl implements Parser {
    /**
     * Maps operator names to handlers. Its key set is also handed to the tokenizer, so every
     * registered name is known when an expression is split into tokens.
     */
    private final HashMap<String, OperatorHandler> operatorHandlers = new HashMap<String, OperatorHandler>();
    /**
     * Receives the source and cause of any UserHandlerException raised while an expression is
     * evaluated.
     */
    private final UserSpaceUnhandledErrorInvoker userSpaceUnhandledErrorInvoker;

    public ParserImpl() {
        this(new UserSpaceUnhandledErrorInvokerImpl());
    }

    public ParserImpl(UserSpaceUnhandledErrorInvoker userSpaceUnhandledErrorInvoker) {
        this.userSpaceUnhandledErrorInvoker = userSpaceUnhandledErrorInvoker;

        // Bool checks
        addOperator("isUndefined", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                // The operand is popped, so it is consumed even though only its identity is
                // tested.
                Object value = stack.pop();
                if (!(value instanceof TokenType)) {
                    // Boolean, Number, String etc. are by this definition defined. Only the undefined token is not.
                    stack.push(false);
                } else {
                    // Any TokenType constant other than UNDEFINED also yields false.
                    stack.push(value == TokenType.UNDEFINED);
                }
            }
        });

        addOperator("now", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                // Milliseconds since the epoch, wrapped as a BigDecimal so the numeric operators
                // can read it through tryGetNumber.
                stack.push(new BigDecimal(System.currentTimeMillis()));
            }
        });

        addOperator("and", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                // Both operands are always popped, so the stack stays balanced even when the first
                // one already decides the result.
                Object exp1 = stack.pop();
                Object exp2 = stack.pop();

                // UNDEFINED becomes false. Any other non-Boolean fails the cast below with
                // ClassCastException, which evaluateExpression catches, giving a null result.
                // Because && short-circuits, and(false, "x") still yields false, since the second
                // cast is never reached.
                if (!(exp1 instanceof Boolean) && exp1.equals(TokenType.UNDEFINED)) {
                    exp1 = false;
                }


                if (!(exp2 instanceof Boolean) && exp2.equals(TokenType.UNDEFINED)) {
                    exp2 = false;
                }

                stack.push((Boolean) exp1 && (Boolean) exp2);
            }
        });
        addOperator("or", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                // Uses the same undefined-to-false rule as and. Here || skips the second cast when
                // the first operand is true, so or(true, "x") yields true without an error.
                Object exp1 = stack.pop();
                Object exp2 = stack.pop();

                if (!(exp1 instanceof Boolean) && exp1.equals(TokenType.UNDEFINED)) {
                    exp1 = false;
                }


                if (!(exp2 instanceof Boolean) && exp2.equals(TokenType.UNDEFINED)) {
                    exp2 = false;
                }

                stack.push((Boolean) exp1 || (Boolean) exp2);
            }
        });
        addOperator("ne", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object exp1 = stack.pop();
                Object exp2 = stack.pop();

                // Undefined is mapped to false before the comparison, so ne(undefined, false)
                // yields false. The comparison uses equals, so a string "1" and a numeric 1 count
                // as different.
                if (!(exp1 instanceof Boolean) && exp1.equals(TokenType.UNDEFINED)) {
                    exp1 = false;
                }


                if (!(exp2 instanceof Boolean) && exp2.equals(TokenType.UNDEFINED)) {
                    exp2 = false;
                }
                stack.push(!exp1.equals(exp2));
            }
        });
        addOperator("numne", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                // Stays false unless both operands convert to numbers, so numne is not the
                // negation of numeq: numne("a", 1) and numeq("a", 1) are both false.
                boolean result = false;
                Number boxedLeftNumeric;
                if ((boxedLeftNumeric = ParserUtil.tryGetNumber(operand1)) != null) {
                    Number boxedRightNumeric;
                    if ((boxedRightNumeric = ParserUtil.tryGetNumber(operand2)) != null) {
                        // Double.compare treats two NaN values as equal and treats -0.0 as less
                        // than 0.0, unlike the == operator.
                        result = Double.compare(boxedLeftNumeric.doubleValue(), boxedRightNumeric.doubleValue()) !=
                                0;
                    }
                }

                stack.push(result);
            }
        });

        addOperator("eq", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object exp1 = stack.pop();
                Object exp2 = stack.pop();

                // With undefined mapped to false, eq(undefined, false) is true. Values are
                // compared by equals, not numerically; use numeq for numbers held in strings.
                if (!(exp1 instanceof Boolean) && exp1.equals(TokenType.UNDEFINED)) {
                    exp1 = false;
                }


                if (!(exp2 instanceof Boolean) && exp2.equals(TokenType.UNDEFINED)) {
                    exp2 = false;
                }

                stack.push(exp1.equals(exp2));
            }
        });
        addOperator("numeq", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object operand1 = stack.pop();
                Object operand2 = stack.pop();

                boolean result = false;
                Number boxedLeftNumeric;
                if ((boxedLeftNumeric = ParserUtil.tryGetNumber(operand1)) != null) {
                    Number boxedRightNumeric;
                    if ((boxedRightNumeric = ParserUtil.tryGetNumber(operand2)) != null) {
                        // Compares as doubles, so the string "2.50" and the number 2.5 both become
                        // 2.5 and are equal.
                        result = Double.compare(boxedLeftNumeric.doubleValue(), boxedRightNumeric.doubleValue()) ==
                                0;
                    }
                }

                stack.push(result);
            }
        });
        addOperator("not", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                Object exp = stack.pop();
                // not(undefined) gives true. Any other non-Boolean throws in the cast below and
                // ends the evaluation with a null result.
                if (!(exp instanceof Boolean) && exp.equals(TokenType.UNDEFINED)) {
                    exp = false;
                }

                stack.push(!(Boolean) exp);
            }
        });
        addOperator("ifThen", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {

                // Pops the condition, then the true branch, then the false branch. Both branch
                // values are already computed by this point. A non-Boolean condition throws
                // ClassCastException, which evaluateExpression catches.
                boolean condition = (Boolean) stack.pop();
                Object ifTrue = stack.pop();
                Object ifFalse = stack.pop();

                if (condition) {
                    stack.push(ifTrue);
                } else {
                    stack.push(ifFalse);
                }
            }
        });
        addOperator("inArray", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                // Pops the value first and the list second. Only an ArrayList counts as a list;
                // anything else gives false.
                Object value = stack.pop();
                Object list = stack.pop();
                if (!(list instanceof ArrayList)) {
                    stack.push(false);
                    return;
                }
                // contains matches by equals, so a string element does not match a numeric value
                // of the same digits.
                stack.push(((ArrayList<?>) list).contains(value));
            }
        });
        addOperator("md5", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                Object operand1 = stack.pop();
                // Non-strings give UNDEFINED instead of hashing a text form of the value.
                if (!(operand1 instanceof String)) {
                    stack.push(TokenType.UNDEFINED);
                    return;
                }
                stack.push(MD5.hash((String) operand1));
            }
        });
        addOperator("concat", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                Object str1 = stack.pop();
                Object str2 = stack.pop();
                // Both operands must be strings. The first one popped goes first in the result, so
                // the operands join in token order.
                if (!(str1 instanceof String) || !(str2 instanceof String)) {
                    stack.push(TokenType.UNDEFINED);
                    return;
                }
                stack.push(String.format("%s%s", str1, str2));
            }
        });
        addOperator("b64d", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                Object base64Encoded = stack.pop();
                if (!(base64Encoded instanceof String)) {
                    stack.push(TokenType.UNDEFINED);
                    return;
                }
                // The decoded bytes are read as UTF-8 text.
                byte[] decoded = Base64.decode((String) base64Encoded, 0);
                stack.push(new String(decoded, Charset.forName("UTF-8")));
            }
        });

        // These are registered after the built-ins, so an extension operator that reused a
        // built-in name would replace it.
        new ValueCompareExtensions(this).extend();
        new RegularExpressionExtensions(this).extend();
    }

    @Override
    public void addOperator(String operatorName, OperatorHandler handler) {
        // HashMap.put replaces any handler already stored under this name.
        operatorHandlers.put(operatorName, handler);
    }

    @Override
    public EvaluationResult evaluateExpression(String expression) {
        // Evaluates with no user context and a fresh EvaluationContext for each call.
        return evaluateExpression(expression, null, new EvaluationContext());
    }

    @Override
    public EvaluationResult evaluateExpression(String expression, Context context) {
        return evaluateExpression(expression, context, new EvaluationContext());
    }

    @Override
    public EvaluationResult evaluateExpression(String expression, Context context, EvaluationContext
            evaluationContext) {
        // A new stack is made for each call, so no values carry over between evaluations.
        Stack<Object> evaluationStack = new CoreStack();
        TokenizedExpression tokenizedExpression = new TokenizedExpression(expression, operatorHandlers.keySet());

        Deque<Node> tokens = new ArrayDeque<Node>(tokenizedExpression.getTokens());

        try {
            // Tokens are evaluated from last to first
            Iterator<Node> iterator = tokens.descendingIterator();
            while (iterator.hasNext()) {
                Node node = iterator.next();
                // Rand nodes push their value unchanged.
                if (node.getType() == Node.Type.Rand) {
                    evaluationStack.push(node.getValue());
                } else if (node.getType() == Node.Type.Rator) {
                    OperatorHandler handler;
                    // An operator name with no registered handler is skipped and leaves the stack
                    // untouched.
                    if ((handler = operatorHandlers.get(node.getValue().toString())) != null) {
                        handler.handle(this, evaluationStack, context, evaluationContext);
                    }
                } else {
                    // Any other node type stops the walk and returns a null value.
                    return new EvaluationResult(null, context);
                }
            }
            // Only the top value is returned; anything left below it is dropped. Example: for
            // tokens [and, X, Y], Y and then X are pushed. The and handler pops X as exp1 and Y as
            // exp2, and its single result is what is returned here.
            return new EvaluationResult(evaluationStack.pop(), context);
        } catch (UserHandlerException e) {
            // Handler errors reach the user-space invoker first, then share the logging and null
            // result of the general case.
            userSpaceUnhandledErrorInvoker.invoke(e.getSource(), e.getCause());

            Logging.getLogger().warn("Roxx exception", e);
            return new EvaluationResult(null, context);
        } catch (Exception e) {
            Logging.getLogger().warn("Roxx exception", e);
            return new EvaluationResult(null, context);
        }
    }
}
