package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.roxx.EvaluationContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bundles the inputs for one flag evaluation: an overriding default, the context, the value
 * converter and the evaluation context.
 */
public class FlagEvaluationContext<T> {

    @Nullable
    private final String alternativeDefaultValue;

    @Nullable
    private final Context context;

    @Nonnull
    private final FlagValueConverter<T> converter;

    @Nonnull
    private final EvaluationContext evaluationContext;


    /**
     * Only alternativeDefaultValue and context may be null. The converter and evaluation context
     * are annotated non-null but not checked here.
     */
    public FlagEvaluationContext(@Nullable String alternativeDefaultValue,
                                 @Nullable Context context,
                                 @Nonnull FlagValueConverter<T> converter,
                                 @Nonnull EvaluationContext evaluationContext) {
        this.alternativeDefaultValue = alternativeDefaultValue;
        this.context = context;
        this.converter = converter;
        this.evaluationContext = evaluationContext;
    }


    /**
     * The alternative default value that overrides the default value yielded on flag’s instantiation
     * @return an alternative default value
     */
    @Nullable
    public String getAlternativeDefaultValue() {
        return this.alternativeDefaultValue;
    }


    /**
     * The context of the flag
     * @return flag’s context
     */
    @Nullable
    public Context getContext() {
        return this.context;
    }


    /**
     * The converter represents a converter between values used in different layer in the application
     * @return a converter that converts the flag's value
     */
    @Nonnull
    public FlagValueConverter<T> getConverter() {
        return this.converter;
    }


    /**
     * The evaluation context of the application
     * @return the evaluation context of the application
     */
    @Nonnull
    public EvaluationContext getEvaluationContext() {
        return this.evaluationContext;
    }

}
