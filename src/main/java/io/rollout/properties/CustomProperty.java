package io.rollout.properties;

import io.rollout.context.Context;

/**
 * A named, typed property that targeting expressions read: a fixed value, or one a generator
 * computes on each read.
 */
public class CustomProperty<T> {
    private final String name;
    private final Type type;
    private final T value;
    private final CustomPropertyGenerator<T> generator;
    private final CustomPropertyGeneratorWithContext<T> generatorWithContext;

    public CustomProperty(String name, Type type, T value) {
        // A null value reads as null, which the property operator turns into undefined.
        this(name, type, value, null, null);
    }

    public CustomProperty(String name, Type type, CustomPropertyGenerator<T> generator) {
        this(name, type, null, generator, null);
    }

    public CustomProperty(String name, Type type, CustomPropertyGeneratorWithContext<T> generator) {
        this(name, type, null, null, generator);
    }

    /**
     * The public constructors set at most one of value, generator and generatorWithContext.
     */
    private CustomProperty(String name, Type type, T value, CustomPropertyGenerator<T> generator,
                           CustomPropertyGeneratorWithContext<T> generatorWithContext) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.generator = generator;
        this.generatorWithContext = generatorWithContext;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getExternalType() {
        // Throws NullPointerException when the type is null.
        return type.getExternalType();
    }

    /**
     * Runs the generator, if any, on every call; only the context-aware generator sees the context.
     */
    public T getValue(Context context) {
        // The check order matters only if both generators were set, which the public constructors
        // never do.
        if (generatorWithContext != null) {
            return generatorWithContext.generateProperty(context);
        }
        if (generator != null) {
            return generator.generateProperty();
        }
        return value;
    }

    /**
     * toString() is the type's name on the wire; getExternalType() the name shown to users.
     */
    public enum Type {
        STRING("string", "String"),
        BOOL("bool", "Boolean"),
        /**
         * INT and DOUBLE share the external name Number, so it does not tell them apart.
         */
        INT("int", "Number"),
        DOUBLE("double", "Number"),
        SEMVER("semver", "Semver");

        private final String type;
        private final String externalType;

        Type(String type, String externalType) {
            this.type = type;
            this.externalType = externalType;
        }

        public String getExternalType() {
            return externalType;
        }

        @Override
        public String toString() {
            // The wire name is this string, not name(), so renaming a constant does not change
            // what is sent.
            return type;
        }
    }
}
