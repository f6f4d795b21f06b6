/*
 * Carries one flag impression: the flag name, its evaluated value and the context, all fixed at
 * construction, plus a targeting marker that stays false until setTargeting is called.
 */
package io.rollout.flags;

import io.rollout.context.Context;

import javax.annotation.Nonnull;

public final class ImpressionEvent {
    private final String name;
    private final String value;
    private final Context context;
    private boolean targeting;

    public ImpressionEvent(@Nonnull String name, @Nonnull String value, Context context) {
        this.name =  name;
        this.value = value;
        this.context = context;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final Context getContext() {
        return context;
    }

    public final void setTargeting(boolean targeting) {
        this.targeting = targeting;
    }

    public final boolean isTargeting() {
        return targeting;
    }
}
