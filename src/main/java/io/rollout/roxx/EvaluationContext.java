package io.rollout.roxx;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings that travel with one evaluation, down into nested evaluations.
 */
public class EvaluationContext {
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * @return the value under the key, or defaultValue when the key is absent
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        // containsKey rather than a null check, so a key stored with null gives null, not the
        // default. The cast is unchecked: a value of another type fails where the caller uses it.
        return values.containsKey(key) ? (T) values.get(key) : defaultValue;
    }
}
