/*
 * Evaluates one flag by running its stored expression through the parser and converting the result
 * with the converter that the caller's evaluation context supplies. When no expression or parser
 * is set, or the conversion gives null, the value is built from a default string instead. The
 * evaluator then publishes an impression on the pub/sub channel unless the evaluation context
 * turns impressions off.
 */
package io.rollout.internal;

import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.flags.FlagEvaluationContext;
import io.rollout.flags.FlagEvaluator;
import io.rollout.flags.FlagValueConverter;
import io.rollout.flags.ImpressionEvent;
import io.rollout.flags.RoxStringBase;
import io.rollout.roxx.EvaluationContext;
import io.rollout.roxx.EvaluationResult;
import io.rollout.roxx.Parser;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DefaultFlagEvaluator<T> implements FlagEvaluator<T> {

    @Nonnull
    private final RoxStringBase flag;
    private final Pubsub<ImpressionEvent> impressionPubsub;
    private final Parser parser;
    private final String expression;
    private final String defaultValue;

    public DefaultFlagEvaluator(@Nonnull RoxStringBase flag,
                                @Nullable Pubsub<ImpressionEvent> impressionPubsub,
                                @Nullable Parser parser,
                                @Nullable String expression,
                                @Nullable String defaultValue) {
        this.flag = flag;
        this.impressionPubsub = impressionPubsub;
        this.parser = parser;
        this.expression = expression;
        this.defaultValue = defaultValue;
    }

    @Override
    public final T evaluate(@Nonnull FlagEvaluationContext<T> evaluationContext) {
        // Stays null unless the expression path yields a converted value, and that null is what
        // sends control to the default branch below.
        T result = null;
        Context impressionContext = null;

        FlagValueConverter<T> converter = evaluationContext.getConverter();
        EvaluationContext evalContext = evaluationContext.getEvaluationContext();

        // Evaluate
        if (parser != null && expression != null) {
            EvaluationResult evaluationResult = parser.evaluateExpression(expression,
                    evaluationContext.getContext(),
                    evalContext);

            if (evaluationResult != null) {
                result = converter.fromEvaluationResult(evaluationResult);
                if (result != null) {
                    // The impression context is taken only from a successful expression result, so
                    // a value that comes from a default is published with a null context.
                    impressionContext = evaluationResult.getContext();
                }
            }
        }

        if (result == null) {
            // The caller's alternative default wins over the constructor's default: with
            // alternative "on" and default "off", fromStringValue receives "on". With both null,
            // the converter receives null.
            String resultDefault = evaluationContext.getAlternativeDefaultValue() != null
                    ? evaluationContext.getAlternativeDefaultValue()
                    : defaultValue;

            result = converter.fromStringValue(resultDefault);
        }

        // the evaluation context may disable the impression handler
        Boolean shouldInvokeImpressionHandler = evalContext.get("shouldInvokeImpressionHandler", true);
        if (shouldInvokeImpressionHandler) {
            // publish impression
            String stringValue = converter.toStringValue(result);
            if (impressionPubsub != null) {
                // The event carries the flag name, the string form of the value actually returned,
                // and the impression context, which may be null.
                impressionPubsub.publish("flagImpression",
                        new ImpressionEvent(flag.getName(),
                                stringValue,
                                impressionContext));
            }
        }

        return result;
    }
}
