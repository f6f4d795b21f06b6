/*
 * Registers the flag fields of a RoxContainer with the feature flag repository under a namespace.
 * handleContainer reflects over the fields declared by the container's own class and reads each
 * field typed as RoxStringBase or RoxEnumBase. It adds each such flag under a namespaced name. A
 * namespace can be registered only once, until clearAllContainers resets both the namespace set
 * and the repository.
 */
package io.rollout.configuration;

import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxEnumBase;
import io.rollout.flags.RoxStringBase;
import io.rollout.logging.Logging;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class Register {
    private FeatureFlagsRepository featureFlagsRepository;
    /**
     * Both methods that touch this set lock on the set itself.
     */
    private Set<String> registeredNamespaces;


    public Register(FeatureFlagsRepository featureFlagsRepository) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.registeredNamespaces = new HashSet<>();

    }

    public void clearAllContainers() {
        synchronized (registeredNamespaces) {
            registeredNamespaces.clear();
        }

        featureFlagsRepository.clearAll();
    }

    private static Object getFieldValue(Field field, RoxContainer container)
            throws IllegalAccessException {
        Boolean accessible;
        // Opens non-public fields for reading and restores their original accessibility once the
        // value has been read.
        if (!(accessible = field.isAccessible())) {
            field.setAccessible(true);
        }
        Object value = field.get(container);
        if (!accessible) {
            field.setAccessible(false);
        }

        return value;
    }

    public void handleContainer(String namespace, final RoxContainer container) {
        Field[] fields = container.getClass().getDeclaredFields();

        if (namespace == null) {
            throw new IllegalArgumentException("A namespace cannot be null.");
        }

        // The namespace is claimed before any field is read, so a container whose fields fail to
        // register still blocks a second registration under the same namespace.
        synchronized (registeredNamespaces) {
            if (registeredNamespaces.contains(namespace)) {
                throw new IllegalArgumentException("A container with the given namesapce ('" + namespace + "') has already been registered.");
            }
            registeredNamespaces.add(namespace);
        }

        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String fieldName = field.getName();
                if (RoxStringBase.class.isAssignableFrom(field.getType())) {
                    String flagName = fieldName;
                    // An empty namespace leaves the field name bare; for example, namespace ui and
                    // field button give the flag name ui.button.
                    if (!namespace.equalsIgnoreCase(""))
                    {
                        flagName =  String.format("%s.%s", namespace, fieldName);
                    }
                    RoxStringBase flag = (RoxStringBase)getFieldValue(field, container);
                    featureFlagsRepository.addFeatureFlag(flag, flagName);

                }
                if (RoxEnumBase.class.isAssignableFrom(field.getType())) {
                    String flagName = fieldName;
                    if (!namespace.equalsIgnoreCase(""))
                    {
                        flagName =  String.format("%s.%s", namespace, fieldName);
                    }
                    RoxEnumBase flag = (RoxEnumBase)getFieldValue(field, container);
                    // Enum flags are registered by their underlying raw flag, not by the enum
                    // wrapper.
                    featureFlagsRepository.addFeatureFlag(flag.getRawFlag(), flagName);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null enum field, stops the loop and is only logged; flags
            // added before the failure stay registered.
            Logging.getLogger().error("Failed to handle Container: ", e);
        }

    }
}
