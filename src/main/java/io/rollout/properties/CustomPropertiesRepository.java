package io.rollout.properties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Custom properties by name. Listeners hear of every property added and outlive reset.
 */
public class CustomPropertiesRepository {
    /**
     * ConcurrentHashMap takes no null keys or values, so a property with a null name throws
     * NullPointerException.
     */
    private final ConcurrentHashMap<String, CustomProperty> properties = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener can subscribe while a notification is in progress.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Replaces any property of the same name.
     */
    public void addCustomProperty(CustomProperty customProperty) {
        properties.put(customProperty.getName(), customProperty);
        // Listeners are told even when the put replaced an existing property.
        notifyPropertyAdded();
    }

    /**
     * Keeps an existing property of the same name; listeners hear only of an actual addition.
     */
    public void addCustomPropertyIfNotExists(CustomProperty customProperty) {
        if (properties.putIfAbsent(customProperty.getName(), customProperty) == null) {
            notifyPropertyAdded();
        }
    }

    /**
     * A copy, so later additions do not show in it.
     */
    public Map<String, CustomProperty> getAllProperties() {
        return new HashMap<>(properties);
    }

    public CustomProperty getCustomProperty(String name) {
        return properties.get(name);
    }

    public void reset() {
        // Listeners are neither told nor removed.
        properties.clear();
    }

    public void subscribeToPropertyAdded(Listener listener) {
        listeners.add(listener);
    }

    private void notifyPropertyAdded() {
        for (Listener listener : listeners) {
            // Runs on the adding thread; a listener that throws stops the rest and reaches the
            // adder.
            listener.propertyAdded();
        }
    }

    public interface Listener {
        void propertyAdded();
    }
}
