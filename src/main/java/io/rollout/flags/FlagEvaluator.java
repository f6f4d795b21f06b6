/*
 * Turns the inputs bundled in a FlagEvaluationContext into a typed flag value.
 */
package io.rollout.flags;

import javax.annotation.Nonnull;

public interface FlagEvaluator<T> {

    T evaluate(@Nonnull FlagEvaluationContext<T> evaluationContext);
}
