package io.rollout.context;

/**
 * The global context under a per-call one: a key the local context holds wins.
 */
public class MergedContext implements Context {
    private final Context global;
    private final Context local;

    public MergedContext(Context global, Context local) {
        this.global = global;
        this.local = local;
    }

    @Override
    public Object get(String key) {
        // A null from the local context falls through to the global one, so a stored null cannot
        // hide a global value.
        Object value = local != null ? local.get(key) : null;
        if (value == null && global != null) {
            value = global.get(key);
        }
        return value;
    }
}
