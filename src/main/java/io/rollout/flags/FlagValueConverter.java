package io.rollout.flags;

import io.rollout.logging.Logging;
import io.rollout.roxx.EvaluationResult;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class represents a converter between values used in different layer in the application
 * @param <T> The type of value used in the converted layer
 */
public abstract class FlagValueConverter<T> {

    /**
     * Passes strings through unchanged in both directions.
     */
    public static FlagValueConverter<String> STRING = new FlagValueConverter<String>() {
        @Override
        public String fromStringValue(String value) {
            return value;
        }


        @Override
        public String fromEvaluationResult(EvaluationResult result) {
            return result.stringValue();
        }


        @Override
        public String toStringValue(String value) {
            return value;
        }
    };


    public static FlagValueConverter<Boolean> BOOL = new FlagValueConverter<Boolean>() {
        @Override
        public Boolean fromStringValue(String value) {
            // Only the exact lowercase "true" gives true; null or any other text gives false.
            return "true".equals(value);
        }


        @Override
        public Boolean fromEvaluationResult(EvaluationResult result) {
            // An undefined result gives null rather than false.
            if (result.isUndefined()) {
                return null;
            }

            if (result.boolValue() != null) {
                return result.boolValue();
            }

            String stringValue = result.stringValue();
            if (stringValue != null) {
                // A string result converts like fromStringValue: only "true" is true, and anything
                // else is false.
                if ("true".equals(stringValue)) {
                    return true;
                }

                return false;
            }

            return null;
        }


        @Override
        public String toStringValue(Boolean value) {
            return value ? "true" : "false";
        }
    };


    public static FlagValueConverter<Integer> INT = new FlagValueConverter<Integer>() {
        @Override
        public Integer fromStringValue(String value) {
            return parseInteger(value);
        }


        @Override
        public Integer fromEvaluationResult(EvaluationResult result) {
            if (result.integerValue() != null) {
                // If the double form differs from the integer form, for example 2.5 against 2, the
                // result is null rather than a truncated value.
                if (result.doubleValue() != null &&
                        Double.compare(result.integerValue().intValue(), result.doubleValue().doubleValue()) != 0) {
                    return null;
                } else {
                    return result.integerValue();
                }
            } else if (result.stringValue() != null) {
                return parseInteger(result.stringValue());
            } else {
                // Reached only when integerValue() is null, so this returns null.
                return result.integerValue();
            }
        }


        @Override
        public String toStringValue(Integer value) {
            return value.toString();
        }


        private static Integer parseInteger(String value) {
            if (value != null) {
                // Unparseable text is logged as a type mismatch and yields null.
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                    Logging.getLogger().warn("Experiment type mismatch (int)", ex);
                }
            }

            return null;
        }
    };


    public static FlagValueConverter<Double> DOUBLE = new FlagValueConverter<Double>() {
        @Override
        public Double fromStringValue(String value) {
            return parseDouble(value);
        }


        @Override
        public Double fromEvaluationResult(EvaluationResult result) {
            // Order of preference: the double, then the integer widened, then a parsed string.
            // Anything else gives null.
            if (result.doubleValue() != null) {
                return result.doubleValue();
            } else if (result.integerValue() != null) {
                return result.integerValue().doubleValue();
            } else if (result.stringValue() != null) {
                return parseDouble(result.stringValue());
            } else {
                return null;
            }
        }


        @Override
        public String toStringValue(Double value) {
            // The scale of BigDecimal.valueOf sets how many decimals are kept: 1.25 keeps two, and
            // 3.0 prints as "3". A negative scale, as for 1e20, is raised to 0.
            BigDecimal decimalValue = BigDecimal.valueOf(value.doubleValue());
            // The root locale keeps the decimal separator a dot, which Double.parseDouble reads back.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
            nf.setMaximumFractionDigits(Math.max(0, decimalValue.scale()));
            // Grouping is off, so 12345.5 prints without thousands separators.
            nf.setGroupingUsed(false);

            return nf.format(decimalValue);
        }


        private static Double parseDouble(String value) {
            if (value != null) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException ex) {
                    Logging.getLogger().warn("Experiment type mismatch (double), returning default value", ex);
                }
            }

            return null;
        }
    };


    /**
     * The constructor is private, so the four nested constants are the only converters.
     */
    private FlagValueConverter() {}


    /**
     * Convert a given string value to value in type T
     * @param value string representation of the value
     * @return an instance of T that represents the string value
     */
    public abstract T fromStringValue(String value);


    /**
     * Convert an object of type T to string value
     * @param value the object to represent
     * @return a string representation of the instance
     */
    public abstract String toStringValue(T value);


    /**
     * Convert a result of Roxx expression to T
     * @param result the result to represent
     * @return an instance of T that represents the Roxx result
     */
    public abstract T fromEvaluationResult(EvaluationResult result);
}
