/*
 * Lists time units from nanoseconds to forever, each with a display name and a fixed Duration. The
 * calendar-based units are built on 31556952, which equals 365.2425 × 86400.
 */
package j$.time.temporal;

import j$.time.Duration;

public enum ChronoUnit implements TemporalUnit {
    NANOS("Nanos", Duration.ofNanos(1)),
    MICROS("Micros", Duration.ofNanos(1000)),
    MILLIS("Millis", Duration.ofNanos(1000000)),
    SECONDS("Seconds", Duration.B(1)),
    MINUTES("Minutes", Duration.B(60)),
    HOURS("Hours", Duration.B(3600)),
    HALF_DAYS("HalfDays", Duration.B(43200)),
    DAYS("Days", Duration.B(86400)),
    WEEKS("Weeks", Duration.B(604800)),
    /**
     * 31556952 / 12 is exactly 2629746, so the integer division loses nothing.
     */
    MONTHS("Months", Duration.B(31556952 / 12)),
    YEARS("Years", Duration.B(31556952)),
    /**
     * 31556952 * 10 = 315569520 still fits in an int; the larger values that follow are written as
     * long literals because they do not.
     */
    DECADES("Decades", Duration.B(31556952 * 10)),
    CENTURIES("Centuries", Duration.B(3155695200L)),
    MILLENNIA("Millennia", Duration.B(31556952000L)),
    ERAS("Eras", Duration.B(31556952000000000L)),
    /**
     * Long.MAX_VALUE seconds plus 999999999 nanoseconds, the largest value two such arguments can
     * express.
     */
    FOREVER("Forever", Duration.ofSeconds(Long.MAX_VALUE, 999999999));
    
    private final Duration duration;
    private final String name;

    private ChronoUnit(String name, Duration duration) {
        this.name = name;
        this.duration = duration;
    }

    public Duration getDuration() {
        return this.duration;
    }

    @Override
    public final l_2 p(l_2 temporal, long amount) {
        return temporal.d(amount, this);
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
