/*
 * Splits the gap from a start to an end time into days, hours, minutes and seconds, each part
 * being the remainder after the larger unit, as a countdown clock shows it. millis keeps the
 * signed difference end minus start, and the parts come from its absolute value. An expired
 * period, with end at or before start, reads as all zeros unless countUp was requested; in that
 * case the elapsed time is broken down. Instances are immutable and built through a Builder that
 * can copy an existing period.
 */
package hdn.android.countdown.widget;

public final class FncdPeriod {
    public final long start, end;
    public final boolean countUp, expired;
    public final long millis, absMillis;
    public final int days, hours, minutes, seconds;
    public final long timestamp;

    private FncdPeriod(final Builder builder) {
        this.end = builder.end;
        this.start = builder.start;
        this.countUp = builder.countUp;

        this.timestamp = this.start;
        this.millis = this.end - this.start;
        this.expired = this.millis <= 0L;
        this.absMillis = Math.abs(this.millis);

        if (!this.countUp && this.expired) {
            this.days = 0;
            this.hours = 0;
            this.minutes = 0;
            this.seconds = 0;
        } else {
            // 24 * 3600 * 1000 is 86,400,000 and fits in an int. 90,061,000 ms gives 1 day, then
            // 3,661,000 gives 1 hour, 61,000 gives 1 minute and 1 second; leftover milliseconds
            // are dropped.
            this.days = (int) (this.absMillis / (24 * 3600 * 1000));
            long millis = this.absMillis % (24 * 3600 * 1000);
            this.hours = (int) (millis / (3600 * 1000));
            millis = millis % (3600 * 1000);
            this.minutes = (int) (millis / (60 * 1000));
            millis = millis % (60 * 1000);
            this.seconds = (int) (millis / (1 * 1000));
        }
    }

    public boolean isCountUp() {
        // True when end precedes start, judged from the signed span rather than the countUp flag.
        return this.millis < 0;
    }

    public int getSeconds() {
        return this.seconds;
    }

    public int getMinutes() {
        return this.minutes;
    }

    public int getHours() {
        return this.hours;
    }

    public int getDays() {
        return this.days;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getTimeleft() {
        // Returns the signed difference, which is negative after the target has passed.
        return this.millis;
    }

    public static final class Builder {
        private long end;
        private long start;
        private boolean countUp;

        private Builder() {
        }

        public Builder withEnd(final long value) {
            end = value;
            return this;
        }

        public Builder withStart(final long value) {
            start = value;
            return this;
        }

        public Builder withCountUp(final boolean value) {
            countUp = value;
            return this;
        }

        public FncdPeriod build() {
            return new FncdPeriod(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * A null copy gives a builder with end 0, start 0 and countUp false.
     */
    public static Builder newBuilder(final FncdPeriod copy) {
        Builder builder = new Builder();
        if (copy != null) {
            builder.end = copy.end;
            builder.start = copy.start;
            builder.countUp = copy.countUp;
        }
        return builder;
    }

    public long getMillis() {
        return this.millis;
    }
}
