package io.rollout.properties.roxx;

import io.rollout.context.Context;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserHandlerException;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.DynamicPropertyRule;
import io.rollout.roxx.EvaluationContext;
import io.rollout.roxx.Parser;
import io.rollout.roxx.TokenType;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * Adds the property operator, which reads a custom property, or the dynamic property rule when
 * no custom property has the name.
 */
public class PropertiesExtensions {

    private final Parser parser;
    private final CustomPropertiesRepository propertiesRepository;
    private final DynamicPropertyRule dynamicPropertyRule;

    public PropertiesExtensions(Parser parser, CustomPropertiesRepository propertiesRepository,
                                DynamicPropertyRule dynamicPropertyRule) {
        this.parser = parser;
        this.propertiesRepository = propertiesRepository;
        this.dynamicPropertyRule = dynamicPropertyRule;
    }

    public void extend() {
        parser.addOperator("property", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<Object> stack, Context context, EvaluationContext
                    evaluationContext) {
                // The name is the operand on top of the stack; a non-string throws
                // ClassCastException.
                String propName = (String) stack.pop();

                Object value = null;
                // A custom property of that name wins over the dynamic rule, even when its value
                // is null.
                CustomProperty property = propertiesRepository.getCustomProperty(propName);

                // A user callback that throws is wrapped so ParserImpl passes it to the user's
                // exception handler.
                if (property != null) {
                    try {
                        value = property.getValue(context);
                    } catch (Exception e) {
                        throw new UserHandlerException(ExceptionTrigger.CustomPropertyGenerator, e);
                    }
                } else if (dynamicPropertyRule != null) {
                    try {
                        value = dynamicPropertyRule.invoke(propName, context);
                    } catch (Exception e) {
                        throw new UserHandlerException(ExceptionTrigger.DynamicPropertiesRule, e);
                    }
                }

                // Exactly one value is pushed for the one popped, keeping the stack depth the
                // parser expects.
                stack.push(toOperand(value));
            }
        });
    }

    /**
     * Numbers become BigDecimal, as number literals are, so eq(property("age"), 30) can match;
     * a missing value is undefined. Other values are pushed as they are.
     */
    private static Object toOperand(Object value) {
        if (value == null) {
            return TokenType.UNDEFINED;
        }
        if (value instanceof Number) {
            // Through String.valueOf, so 0.1 stays 0.1 rather than the long binary expansion new
            // BigDecimal(0.1) gives.
            return new BigDecimal(String.valueOf(value));
        }
        return value;
    }
}
