package io.rollout.context;

/**
 * Values a caller hands to flag evaluation, looked up by key; the property operator and the
 * impression's distinct id read them.
 */
public interface Context {
    /**
     * @return the value under the key, or null when the context has none
     */
    Object get(String key);
}
