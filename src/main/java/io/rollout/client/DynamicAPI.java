/*
 * Declares typed lookups of flags by name, for booleans, strings, ints and doubles. Each lookup
 * takes a default value, and may take a list of allowed options and an evaluation context.
 */
package io.rollout.client;

import io.rollout.context.Context;

import javax.annotation.Nonnull;

public interface DynamicAPI {

    /**
     * Overloads without a context pass null for it.
     */
    public boolean isEnabled(@Nonnull String name, boolean defaultValue);

    public boolean isEnabled(@Nonnull String name, boolean defaultValue, Context context);

    public String getValue(@Nonnull String name, String defaultValue);

    public String getValue(@Nonnull String name, String defaultValue, Context context);

    /**
     * The options array lists the values offered for the flag when it is first created.
     */
    public String getValue(@Nonnull String name, String defaultValue, String[] options);

    public String getValue(@Nonnull String name, String defaultValue, String[] options, Context context);

    public int getInt(@Nonnull String name, int defaultValue);

    public int getInt(@Nonnull String name, int defaultValue, Context context);

    public int getInt(@Nonnull String name, int defaultValue, int[] options);

    public int getInt(@Nonnull String name, int defaultValue, int[] options, Context context);

    public double getDouble(@Nonnull String name, double defaultValue);

    public double getDouble(@Nonnull String name, double defaultValue, Context context);

    public double getDouble(@Nonnull String name, double defaultValue, double[] options);

    public double getDouble(@Nonnull String name, double defaultValue, double[] options, Context context);
}
