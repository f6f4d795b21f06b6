package io.rollout.utils;

/**
 * Tells whether an entity name such as "app.color" belongs to a namespace such as "app".
 */
public class NamespaceFilter {

    /**
     * The empty namespace holds the names with no "."; any other holds the names that start with
     * the namespace and a ".", so "app" holds "app.color" but not "apple.color".
     */
    public boolean isEntityInNamespace(String namespace, String name) {
        // Neither namespace nor name may be null.
        if (namespace.isEmpty()) {
            return !name.contains(".");
        }

        // Deeper names also count: "app" holds "app.ui.color".
        return name.startsWith(namespace + ".");
    }
}
