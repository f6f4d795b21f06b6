package io.rollout.flags;

import io.rollout.context.Context;

import java.util.HashMap;

/**
 * Enum flag over a string flag whose options are the names of all the enum's constants.
 */
public class RoxEnum<T extends Enum<T>> extends RoxEnumBase<T, RoxString> {

    public RoxEnum(T defaultValue) {
        this.defaultValue = defaultValue;
        this.values = new HashMap<>();

        // getDeclaringClass, not getClass, so a constant with its own body still yields the enum's
        // full set of constants.
        T[] constants = defaultValue.getDeclaringClass().getEnumConstants();
        String[] options = new String[constants.length];
        // name(), not toString(), serves both as option and lookup key, so the two always match.
        for (int i = 0; i < constants.length; i++) {
            options[i] = constants[i].name();
            values.put(constants[i].name(), constants[i]);
        }

        this.rawVariant = new RoxString(defaultValue.name(), options);
    }

    @Override
    public T getValue() {
        return toEnumValue(rawVariant.getValue());
    }

    public T getValue(Context context) {
        return toEnumValue(rawVariant.getValue(context));
    }

    /**
     * A name that is not one of the enum's constants gives the default.
     */
    private T toEnumValue(String name) {
        // A null from the string flag is treated like an unknown name.
        T value = name != null ? values.get(name) : null;
        return value != null ? value : defaultValue;
    }
}
