/*
 * Represents one flag impression: which distinct id saw which flag value, and at what time, tagged
 * with the IMPRESSION type passed to the base event. Instances are built only through the nested
 * builder, which requires id, flag and value and fills a missing time from the clock. equals and
 * hashCode compare the same four fields, so impressions with identical fields collapse to one
 * entry in a hash set or as a map key.
 */
package io.rollout.analytics;

import com.google.common.base.Preconditions;

public class ImpressionEvent extends AnalyticsEvent {
    public static final String TYPE = "IMPRESSION";
    public final String distinctId;
    public final long time;
    public final String value;
    public final String flag;

    private ImpressionEvent(String distinctId, long time, String flag, String value) {
        super(TYPE);
        this.distinctId = distinctId;
        this.time = time;
        this.value = value;
        this.flag = flag;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public long getTime() {
        return time;
    }

    public String getFlag() {
        return flag;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((distinctId == null) ? 0 : distinctId.hashCode());
        result = prime * result + ((flag == null) ? 0 : flag.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        // Folds the 64-bit time into 32 bits by XOR-ing its high and low halves, as Long.hashCode
        // does.
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal.
        if (!(obj instanceof ImpressionEvent))
            return false;
        ImpressionEvent other = (ImpressionEvent) obj;
        if (distinctId == null) {
            if (other.distinctId != null)
                return false;
        } else if (!distinctId.equals(other.distinctId))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        if (flag == null) {
            if (other.flag != null)
                return false;
        } else if (!flag.equals(other.flag))
            return false;
        if (time != other.time)
            return false;
        return true;
    }

    public static class Builder {
        public String distinctId;
        public long time = 0;
        public String value;
        public String flag;

        public Builder withDistinctId(String distinctId) {
            this.distinctId = distinctId;
            return this;
        }

        public Builder withTime(long time) {
            this.time = time;
            return this;
        }

        public Builder withFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Builder withValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Copies all four fields, including time, so an event built from the copy keeps the
         * original timestamp.
         */
        public Builder like(ImpressionEvent e) {
            distinctId = e.getDistinctId();
            time = e.getTime();
            value = e.getValue();
            flag = e.getFlag();
            return this;
        }

        public ImpressionEvent build() {
            Preconditions.checkNotNull(distinctId, "Distinct id shouldn't be null");
            Preconditions.checkNotNull(value, "Value shouldn't be null");
            Preconditions.checkNotNull(flag, "Flag shouldn't be null");

            // Zero means unset. build writes the clock value back into this builder, so every
            // later build from the same builder reuses that first timestamp t instead of reading
            // the clock again.
            if (time == 0) {
                time = System.currentTimeMillis();
            }

            return new ImpressionEvent(distinctId, time, flag, value);
        }
    }
}
