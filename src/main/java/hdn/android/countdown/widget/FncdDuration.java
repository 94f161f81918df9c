/*
 * Measures the span from a start to an end instant and precomputes it in several units. These are
 * whole hours, minutes and seconds; fractional days, weeks and 365-day years; weekdays through
 * CountdownUtils; and calendar months. Each unit expresses the whole span rather than a remainder.
 * Fields hold the magnitude, and the getters return zero once the span has expired unless countUp
 * was set. Instances are immutable and made through the Builder, which can be seeded from an
 * existing duration.
 */
package hdn.android.countdown.widget;

import hdn.android.countdown.util.CountdownUtils;

import java.util.Calendar;

import org.joda.time.DateTime;

public final class FncdDuration {
    /**
     * This is evaluated once when the class loads, with start at that second and end 0. The span
     * is negative, so it is expired with countUp false, and every getter returns 0.
     */
    public static final FncdDuration DEFAULT_DURATION =
	    newBuilder()
	    .withStart(DateTime.now().withMillisOfSecond(0).getMillis())
	    .withEnd(0L)
	    .build();

    public final double days, weekdays, weeks, months, years;
    public final long hours, minutes, seconds, milliseconds;
    public final long timestamp, absMillis, millis;
    public final boolean expired, countUp;
    public final long end, start;

    private FncdDuration(final Builder builder) {
	this.end = builder.end;
	this.start = builder.start;
	this.countUp = builder.countUp;

	this.timestamp = this.start;
	this.millis = this.end - this.start;
	// A zero-length span also counts as expired.
	this.expired = this.millis <= 0;
	this.absMillis = Math.abs(this.millis);

	// Each unit covers the whole span: 90,061,000 ms gives 25 hours, 1501 minutes and 90061
	// seconds, and days = 90061 / 86400, about 1.042.
	this.hours = (int) (this.absMillis / 3600 / 1000);
	this.minutes = (int) (this.absMillis / 60 / 1000);
	this.seconds = (int) (this.absMillis / 1000);
	this.days = this.seconds / 86400d;
	this.weekdays = CountdownUtils.calculateWeekdays(this.seconds);
	this.weeks = this.seconds / 604800d;

	// Months are counted on the calendar. The span's minutes are laid out from the current local
	// time, forward into end for a future target or backward into start for a past one, so month
	// lengths and the device time zone shape the result.
	Calendar start = Calendar.getInstance();
	Calendar end = Calendar.getInstance();
	if (this.millis > 0) {
	    end.add(Calendar.MINUTE, (int) this.minutes);
	} else {
	    start.add(Calendar.MINUTE, 0 - (int) this.minutes);
	}
	int startMonth = start.get(Calendar.YEAR) * 12 + start.get(Calendar.MONTH);
	int endMonth = end.get(Calendar.YEAR) * 12 + end.get(Calendar.MONTH);
	// Whole months come from the year*12+month difference. start is then moved that many months,
	// and the remaining day-of-month gap is added as a fraction of 30 days. From 28 Jan to 3 Mar
	// this gives 2 whole months; start moves to 28 Mar, and (3 - 28) / 30 is about -0.83, so the
	// result is about 1.17.
	int wholeMonths = endMonth - startMonth;
	start.add(Calendar.MONTH, wholeMonths);
	this.months = wholeMonths + (end.get(Calendar.DATE) - start.get(Calendar.DATE)) / 30f;

	// Years are 365-day years, with no leap-day adjustment.
	this.years = this.seconds / 31536000d;

	this.milliseconds = this.absMillis;
    }

    public long getHours() {
	// This and the other unit getters return zero for an expired countdown; with countUp set they
	// keep returning the elapsed magnitude.
	return (this.expired && !this.countUp) ? 0 : this.hours;
    }

    public long getMilliseconds() {
	return (this.expired && !this.countUp) ? 0 : this.milliseconds;
    }

    public double getMonths() {
	return (this.expired && !this.countUp) ? 0 : this.months;
    }

    public long getMinutes() {
	return (this.expired && !this.countUp) ? 0 : this.minutes;
    }

    public long getSeconds() {
	return (this.expired && !this.countUp) ? 0 : this.seconds;
    }

    public double getWeekdays() {
	return (this.expired && !this.countUp) ? 0.0 : this.weekdays;
    }

    public double getWeeks() {
	return (this.expired && !this.countUp) ? 0.0 : this.weeks;
    }

    public double getYears() {
	return (this.expired && !this.countUp) ? 0.0 : this.years;
    }

    public double getDays() {
	return (this.expired && !this.countUp) ? 0.0 : this.days;
    }

    public boolean isCountUp() {
	// Reports whether end lies before start, worked out from the span rather than from the
	// builder's countUp flag.
	return this.millis < 0;
    }

    public static final class Builder {
	private long end;
	private long start;
	private boolean countUp;

	private Builder() {
	}

	public Builder withEnd(final long value) {
	    this.end = value;
	    return this;
	}

	public Builder withStart(final long value) {
	    this.start = value;
	    return this;
	}

	public Builder withCountUp(final boolean value) {
	    this.countUp = value;
	    return this;
	}

	public FncdDuration build() {
	    return new FncdDuration(this);
	}
    }

    public static Builder newBuilder() {
	return new Builder();
    }

    /**
     * A null copy gives a builder with end 0, start 0 and countUp false.
     */
    public static Builder newBuilder(final FncdDuration copy) {
	Builder builder = new Builder();
	if (copy != null) {
	    builder.end = copy.end;
	    builder.start = copy.start;
	    builder.countUp = copy.countUp;
	}
	return builder;
    }
}
