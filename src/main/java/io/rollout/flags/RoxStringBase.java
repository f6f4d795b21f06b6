/*
 * Stores a flag's default and its allowed options as strings and evaluates the flag on demand,
 * returning the result as text, int, boolean or double. Every typed read funnels through a
 * synchronized three-argument method into getValue. getValue merges the global Core context with
 * the caller's and hands a FlagEvaluationContext to a DefaultFlagEvaluator built fresh for that
 * call. The parser, pubsub and condition set through the protected setters are read at each
 * evaluation, so they must be in place beforehand, and later changes apply from the next read.
 * Numeric and boolean constructors turn their values into text before the string constructor
 * validates them.
 */
package io.rollout.flags;

import io.rollout.client.Core;
import com.google.common.base.Optional;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.events.Pubsub;
import io.rollout.internal.DefaultFlagEvaluator;
import io.rollout.roxx.EvaluationContext;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nonnull;

public abstract class RoxStringBase implements FeatureFlagCommon {
    protected final static String flagValueTrue = "true";
    protected final static String flagValueFalse = "false";
    protected static final String impressionEvent = "flagImpression";

    protected final String defaultValue;
    protected final String[] options;
    protected String name;
    private  Parser  parser;
    /**
     * Absent means no condition; getEvaluator passes null in that case.
     */
    private Optional<String> condition = Optional.absent();
    private Pubsub<ImpressionEvent> pubsub;

    protected void setCondition(Optional<String> condition) {
        this.condition = condition;
    }

    protected void setParser(Parser parser) {
        this.parser = parser;
    }

    protected void setPubsub(Pubsub<ImpressionEvent> pubsub) {
        this.pubsub = pubsub;
    }

    protected RoxStringBase(String defaultValue) {
        this(defaultValue, new String[] {});
    }

    /**
     * Rejects a null default or any null variation, then builds options from the variations and
     * appends the default when it is missing. For example, variations {"a","b"} with default "c"
     * give {"a","b","c"}, and with default "a" give {"a","b"}. A null variations array leaves
     * options holding only the default.
     */
    protected RoxStringBase(String defaultValue, String[] variations) {
        if (defaultValue == null) {
            throw new IllegalArgumentException ("Default flag value cannot be null");
        }

        this.defaultValue = defaultValue;

        ArrayList<String> variationList = new ArrayList<>();

        if (variations != null) {
            for (String variation : variations) {
                if (variation == null) {
                    throw new IllegalArgumentException ("Variation cannot be null");
                }
            }

            variationList.addAll(Arrays.asList(variations));
        }

        if (!variationList.contains(defaultValue)) {
            variationList.add(defaultValue);
        }

        this.options = new String[variationList.size()];
        variationList.toArray(this.options);
    }

    protected RoxStringBase(boolean defaultValue) {
        // Options are always {"false","true"}, which already contain the default, so nothing is
        // appended.
        this(defaultValue ? flagValueTrue : flagValueFalse, new String[] { flagValueFalse, flagValueTrue });
    }

    protected RoxStringBase(int defaultValue) {
        this(defaultValue, new int[] {});
    }

    /**
     * Each number goes through the same INT converter as the default, so equal numbers produce
     * equal text in the options check.
     */
    protected RoxStringBase(int defaultValue, int[] variations) {
        this(
                FlagValueConverter.INT.toStringValue(defaultValue),
                intVariationsToStrings(variations)
        );
    }

    protected RoxStringBase(double defaultValue) {
        this(defaultValue, new double[] {});
    }

    protected RoxStringBase(double defaultValue, double[] variations) {
        this(
                FlagValueConverter.DOUBLE.toStringValue(defaultValue),
                doubleVariationsToStrings(variations)
        );

    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * With no arguments there is no alternative default and no caller context, and each call gets
     * a new EvaluationContext.
     */
    protected String getStringValue() {
        return getStringValue(null, null, new EvaluationContext());
    }

    protected String getStringValue(Context context) {
        return getStringValue(null, context);
    }

    protected String getStringValue(String alternativeDefaultValue) {
        return getStringValue(alternativeDefaultValue, null);
    }

    protected String getStringValue(String alternativeDefaultValue, Context context) {
        return getStringValue(alternativeDefaultValue, context, new EvaluationContext());
    }

    protected String getStringValue(Context context, EvaluationContext evaluationContext) {
        return getStringValue(null, context, evaluationContext);
    }

    /**
     * The synchronized overloads lock this flag instance, so concurrent reads of one flag run one
     * at a time.
     */
    protected synchronized String getStringValue(String alternativeDefaultValue, Context context,
                                                 EvaluationContext evaluationContext) {
        return getValue(alternativeDefaultValue, context, FlagValueConverter.STRING, evaluationContext);
    }

    protected int getIntValue() {
        return getIntValue(null, null, new EvaluationContext());
    }

    protected int getIntValue(Context context)
    {
        return getIntValue(null, context, new EvaluationContext());
    }

    protected int getIntValue(int defaultValue) {
        return getIntValue(defaultValue, null);
    }

    /**
     * The int default is turned into text and passed as the alternative default for this read; the
     * constructor default is still handed to the evaluator separately.
     */
    protected int getIntValue(int defaultValue, Context context) {
        return getIntValue(FlagValueConverter.INT.toStringValue(defaultValue), context,  new EvaluationContext());
    }

    protected synchronized int getIntValue(String alternativeDefaultValue, Context context, EvaluationContext evaluationContext)
    {
        Integer value = getValue(alternativeDefaultValue, context, FlagValueConverter.INT, evaluationContext);
        // A null result from the evaluator falls back to 0 rather than failing on unboxing.
        if (value != null) return value;
        return 0;
    }

    protected boolean getBooleanValue()
    {
        return getBooleanValue(null, null, new EvaluationContext());
    }

    protected boolean getBooleanValue(boolean defaultValue) {
        return getBooleanValue(defaultValue, null);
    }

    protected boolean getBooleanValue(Context context)
    {
        return getBooleanValue(null, context,  new EvaluationContext());
    }

    protected boolean getBooleanValue(boolean defaultValue, Context context)
    {
        return getBooleanValue(FlagValueConverter.BOOL.toStringValue(defaultValue), context, new EvaluationContext());
    }

    protected synchronized boolean getBooleanValue(String alternativeDefaultValue, Context context,
                                                   EvaluationContext evaluationContext)
    {
        Boolean value = getValue(alternativeDefaultValue, context, FlagValueConverter.BOOL, evaluationContext);
        // A null result gives false.
        if (value != null) return value;
        return false;
    }

    protected double getDoubleValue()
    {
        return getDoubleValue(null, null, new EvaluationContext());
    }

    protected double getDoubleValue(Context context)
    {
        return getDoubleValue(null, context, new EvaluationContext());
    }

    protected double getDoubleValue(double defaultValue) {
        return getDoubleValue(defaultValue, null);
    }

    protected double getDoubleValue(double defaultValue, Context context)
    {
        return getDoubleValue(FlagValueConverter.DOUBLE.toStringValue(defaultValue), context, new EvaluationContext());
    }

    protected synchronized double getDoubleValue(String alternativeDefaultValue, Context context,
                                                 EvaluationContext evaluationContext)
    {
        Double value = getValue(alternativeDefaultValue, context, FlagValueConverter.DOUBLE, evaluationContext);
        // A null result gives 0.0.
        if (value != null) return value;
        return 0.0;
    }

    protected void setName(String name){
        this.name = name;
    }

    protected String getDefaultValue(){
        return defaultValue;
    }

    protected <T> T getValue(String alternativeDefaultValue, Context context, FlagValueConverter<T> converter,
                             EvaluationContext evaluationContext)
    {
        // Bundles into one request the alternative default, the merged context, the converter that
        // decides the result type, and the evaluation context.
        return  this.<T>getEvaluator().evaluate(new FlagEvaluationContext<>(
                alternativeDefaultValue,
                createMergedContext(context),
                converter,
                evaluationContext
        ));
    }

    @Nonnull
    protected <T> FlagEvaluator<T> getEvaluator() {
        // A new evaluator is built on every read from the current pubsub, parser and condition, so
        // nothing is cached between evaluations.
        return  new DefaultFlagEvaluator<>(this, pubsub, parser, condition.orNull(), defaultValue);
    }

    protected MergedContext createMergedContext(Context context) {
        // Combines the process-wide context from Core with the per-call one, which is null when
        // the caller gave none.
        return new MergedContext(Core.getContext(), context);
    }

    protected String[] getVariations() {
        // Returns the stored array itself, not a copy, so changes made by a caller alter this
        // flag's options.
        return this.options;
    }

    @Override
    public String toString() {
        // The name is null until setName runs, and until then it prints as "null".
        return String.format("%s - %s ", super.toString(), name);
    }

    private static String[] intVariationsToStrings(int[] variations)
    {
        // A null array passes through as null, which the string constructor treats as no
        // variations.
        if (variations == null) return null;
        String[] stringVariations = new String[variations.length];
        for (int i = 0; i < variations.length; i++) {
            stringVariations[i] = FlagValueConverter.INT.toStringValue(variations[i]);
        }
        return stringVariations;
    }

    private static String[] doubleVariationsToStrings(double[] variations)
    {
        if (variations == null) return null;
        String[] stringVariations = new String[variations.length];
        for (int i = 0; i < variations.length; i++) {
            stringVariations[i] = FlagValueConverter.DOUBLE.toStringValue(variations[i]);
        }
        return stringVariations;
    }
}
