/*
 * Serves typed flag lookups by name, creating each flag on first use. Each four-argument method
 * checks the name, looks the flag up in the shared repository and, when absent, builds one through
 * the EntitiesProvider from the default and options and registers it under that name. It then
 * evaluates the flag through DynamicFlags with the default and context. Shorter overloads fill in
 * null context and options; since an existing flag is reused, the default and options given on
 * later calls for the same name do not change the stored flag.
 */
package io.rollout.client;

import io.rollout.context.Context;
import io.rollout.flags.DynamicFlags;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxStringBase;

import javax.annotation.Nonnull;

public class DynamicAPIImpl implements DynamicAPI {
    private final FeatureFlagsRepository flagsRepository;
    private final DynamicFlags dynamicFlags = new DynamicFlags();
    private final EntitiesProvider entities;


    public DynamicAPIImpl(@Nonnull FeatureFlagsRepository repository, @Nonnull EntitiesProvider entitiesProvider) {
        this.flagsRepository = repository;
        this.entities = entitiesProvider;
    }

    @Override
    public boolean isEnabled(@Nonnull String name, boolean defaultValue) {
        return isEnabled(name, defaultValue, null);
    }

    /**
     * The default seeds the flag's value only on first creation; on later calls it is passed to
     * evaluation only.
     */
    @Override
    public boolean isEnabled(@Nonnull String name, boolean defaultValue, Context context) {
        validateName(name);

        RoxStringBase flag = flagsRepository.getFeatureFlagByName(name);
        if (flag == null) {
            // Created and added only when the name is unknown, so a name first used as a string
            // and later read as a boolean keeps its original flag.
            flag = entities.createFlag(defaultValue);
            flagsRepository.addFeatureFlag(flag, name);
        }

        return dynamicFlags.dynamicIsEnabled(flag, defaultValue, context);
    }

    @Override
    public String getValue(@Nonnull String name, String defaultValue) {
        return getValue(name, defaultValue, (Context) null);
    }

    /**
     * Fills in an empty options array, whereas the int and double overloads pass null.
     */
    @Override
    public String getValue(@Nonnull String name, String defaultValue, Context context) {
        return getValue(name, defaultValue, new String[]{}, context);
    }

    @Override
    public String getValue(@Nonnull String name, String defaultValue, String[] options) {
        return getValue(name, defaultValue, options, null);
    }

    @Override
    public String getValue(@Nonnull String name, String defaultValue, String[] options, Context context) {
        validateName(name);

        // A null default is rejected only for strings, since the other types take primitive
        // defaults.
        if (defaultValue == null)
            throw new IllegalArgumentException("Default flag value cannot be null");

        RoxStringBase flag = flagsRepository.getFeatureFlagByName(name);
        if (flag == null) {
            flag = entities.createVariant(defaultValue, options);
            flagsRepository.addFeatureFlag(flag, name);
        }

        return dynamicFlags.dynamicVariant(flag, defaultValue, context);
    }

    @Override
    public int getInt(@Nonnull String name, int defaultValue) {
        return getInt(name, defaultValue, (Context) null);
    }

    /**
     * Passes null options, which createInt receives when the flag is first made.
     */
    @Override
    public int getInt(@Nonnull String name, int defaultValue, Context context) {
        return getInt(name, defaultValue, null, context);
    }

    @Override
    public int getInt(@Nonnull String name, int defaultValue, int[] options) {
        return getInt(name, defaultValue, options, null);
    }

    @Override
    public int getInt(@Nonnull String name, int defaultValue, int[] options, Context context) {
        validateName(name);

        RoxStringBase flag = flagsRepository.getFeatureFlagByName(name);
        if (flag == null) {
            flag = entities.createInt(defaultValue, options);
            flagsRepository.addFeatureFlag(flag, name);
        }

        return dynamicFlags.dynamicInt(flag, defaultValue, context);
    }

    @Override
    public double getDouble(@Nonnull String name, double defaultValue) {
        return getDouble(name, defaultValue, (Context) null);
    }

    /**
     * Passes null options, which createDouble receives when the flag is first made.
     */
    @Override
    public double getDouble(@Nonnull String name, double defaultValue, Context context) {
        return getDouble(name, defaultValue, null, context);
    }

    @Override
    public double getDouble(@Nonnull String name, double defaultValue, double[] options) {
        return getDouble(name, defaultValue, options, null);
    }

    @Override
    public double getDouble(@Nonnull String name, double defaultValue, double[] options, Context context) {
        validateName(name);

        RoxStringBase flag = flagsRepository.getFeatureFlagByName(name);
        if (flag == null) {
            flag = entities.createDouble(defaultValue, options);
            flagsRepository.addFeatureFlag(flag, name);
        }

        return dynamicFlags.dynamicDouble(flag, defaultValue, context);
    }

    /**
     * Only null is rejected; an empty name is accepted and becomes a flag key like any other.
     */
    private static void validateName(String name) {
        if (name == null)
            throw new IllegalArgumentException("DynamicApi - name cannot be null");
    }


}
