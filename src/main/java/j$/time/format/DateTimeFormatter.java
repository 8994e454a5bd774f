/*
 * Formats and parses date-time text by handing the work to a printer-parser, and carries the
 * locale, decimal style, resolver style and chronology that go with it. The static block builds a
 * fixed set of formatters once, and later builders reuse earlier results such as f and the time
 * formatter. To format, a new t_2 is made from the accessor and this formatter and passed to the
 * printer-parser, which writes into a StringBuilder. To parse, d calls parseResolved, which runs
 * the printer-parser over the whole text from index 0 and resolves the context with the stored
 * resolver style; d then answers the query on that result. Every instance field is final and set
 * once in the constructor.
 */
package j$.time.format;

import j$.time.temporal.ChronoField;
import j$.time.temporal.TemporalAccessor;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public final class DateTimeFormatter {
    /**
     * Built from YEAR, '-', MONTH_OF_YEAR, '-' and DAY_OF_MONTH with STRICT resolving, and passed
     * through a(f) into several of the builders that follow.
     */
    public static final DateTimeFormatter f;
    /**
     * Comes from the builder that gets only p() and c() and is finished with STRICT and a null
     * chronology.
     */
    public static final DateTimeFormatter g;
    /**
     * Assigned only after both f and the time formatter exist, because its builder is given both
     * of them.
     */
    public static final DateTimeFormatter ISO_LOCAL_DATE_TIME;
    private final e_2 printerParser;
    private final Locale locale;
    /**
     * Always w_2.a, since the constructor has no decimal-style parameter.
     */
    private final w_2 decimalStyle;
    private final ResolverStyle resolverStyle;
    /**
     * May be null: the static block finishes the time-only builders and g with a null chronology.
     */
    private final j$.time.chrono.s_2 chronology;

    static {
        // A new builder is created for each formatter; its calls run in sequence and it is
        // finished with u, which takes the resolver style and chronology.
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        ChronoField year = ChronoField.YEAR;
        SignStyle exceedsPad = SignStyle.EXCEEDS_PAD;
        // YEAR gets a pair of widths, 4 and 10, with EXCEEDS_PAD, while month and day each get a
        // single width of 2.
        builder.l(year, 4, 10, exceedsPad);
        builder.e('-');
        ChronoField monthOfYear = ChronoField.MONTH_OF_YEAR;
        builder.k(monthOfYear, 2);
        builder.e('-');
        ChronoField dayOfMonth = ChronoField.DAY_OF_MONTH;
        builder.k(dayOfMonth, 2);
        ResolverStyle strict = ResolverStyle.STRICT;
        j$.time.chrono.s_2 chronology = j$.time.chrono.s_2.d;
        f = builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.a(f);
        builder.h();
        builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.a(f);
        builder.o();
        builder.h();
        builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        ChronoField hourOfDay = ChronoField.HOUR_OF_DAY;
        builder.k(hourOfDay, 2);
        builder.e(':');
        ChronoField minuteOfHour = ChronoField.MINUTE_OF_HOUR;
        builder.k(minuteOfHour, 2);
        builder.o();
        builder.e(':');
        ChronoField secondOfMinute = ChronoField.SECOND_OF_MINUTE;
        builder.k(secondOfMinute, 2);
        builder.o();
        builder.b(ChronoField.NANO_OF_SECOND);
        // Finished with a null chronology, as are the builders that wrap it at 65 and 71; the
        // constructor accepts this.
        DateTimeFormatter timeFormatter = builder.u(strict, null);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.a(timeFormatter);
        builder.h();
        builder.u(strict, null);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.a(timeFormatter);
        builder.o();
        builder.h();
        builder.u(strict, null);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.a(f);
        builder.e('T');
        builder.a(timeFormatter);
        // Must run after f and timeFormatter are assigned, since this builder receives both with
        // 'T' between them.
        ISO_LOCAL_DATE_TIME = builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.a(ISO_LOCAL_DATE_TIME);
        builder.r();
        builder.h();
        builder.s();
        // Kept in a local only so the next builder can receive it through a(extendedDateTime).
        DateTimeFormatter extendedDateTime = builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.a(extendedDateTime);
        builder.o();
        builder.e('[');
        builder.q();
        builder.m();
        builder.e(']');
        builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.a(ISO_LOCAL_DATE_TIME);
        builder.o();
        builder.h();
        builder.o();
        builder.e('[');
        builder.q();
        builder.m();
        builder.e(']');
        builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.l(year, 4, 10, exceedsPad);
        builder.e('-');
        builder.k(ChronoField.DAY_OF_YEAR, 3);
        builder.o();
        builder.h();
        builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.l(j$.time.temporal.i_2.c, 4, 10, exceedsPad);
        builder.f("-W");
        builder.k(j$.time.temporal.i_2.b, 2);
        builder.e('-');
        ChronoField dayOfWeek = ChronoField.DAY_OF_WEEK;
        builder.k(dayOfWeek, 1);
        builder.o();
        builder.h();
        builder.u(strict, chronology);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.c();
        g = builder.u(strict, null);
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.k(year, 4);
        builder.k(monthOfYear, 2);
        builder.k(dayOfMonth, 2);
        builder.o();
        builder.r();
        builder.g("+HHMMss", "Z");
        builder.s();
        builder.u(strict, chronology);
        // The keys are Long (1L to 7L) because HashMap matches keys with equals, and an Integer 1
        // is never equal to a Long 1. In java.time, DAY_OF_WEEK 1 is Monday, so the names begin
        // with Mon.
        HashMap dayOfWeekNames = new HashMap<>();
        dayOfWeekNames.put(1L, "Mon");
        dayOfWeekNames.put(2L, "Tue");
        dayOfWeekNames.put(3L, "Wed");
        dayOfWeekNames.put(4L, "Thu");
        dayOfWeekNames.put(5L, "Fri");
        dayOfWeekNames.put(6L, "Sat");
        dayOfWeekNames.put(7L, "Sun");
        HashMap monthNames = new HashMap<>();
        monthNames.put(1L, "Jan");
        monthNames.put(2L, "Feb");
        monthNames.put(3L, "Mar");
        monthNames.put(4L, "Apr");
        monthNames.put(5L, "May");
        monthNames.put(6L, "Jun");
        monthNames.put(7L, "Jul");
        monthNames.put(8L, "Aug");
        monthNames.put(9L, "Sep");
        monthNames.put(10L, "Oct");
        monthNames.put(11L, "Nov");
        monthNames.put(12L, "Dec");
        builder = new DateTimeFormatterBuilder();
        builder.p();
        builder.r();
        builder.o();
        builder.i(dayOfWeek, dayOfWeekNames);
        builder.f(", ");
        builder.n();
        // Unlike the other fields here, DAY_OF_MONTH gets widths 1 to 2 with NOT_NEGATIVE, not a
        // fixed width of 2.
        builder.l(dayOfMonth, 1, 2, SignStyle.NOT_NEGATIVE);
        builder.e(' ');
        builder.i(monthOfYear, monthNames);
        builder.e(' ');
        builder.k(year, 4);
        builder.e(' ');
        builder.k(hourOfDay, 2);
        builder.e(':');
        builder.k(minuteOfHour, 2);
        builder.o();
        builder.e(':');
        builder.k(secondOfMinute, 2);
        builder.n();
        builder.e(' ');
        builder.g("+HHMM", "GMT");
        // This is the only builder in the block finished with SMART; all the others use STRICT.
        builder.u(ResolverStyle.SMART, chronology);
    }

    /**
     * Parses the whole text with parseResolved, then applies the query to the resolved accessor.
     */
    public final Object d(CharSequence charSequence, j$.time.i_2 temporalQuery) {
        Objects.requireNonNull(charSequence, "text");
        try {
            return ((x_2) parseResolved(charSequence)).a(temporalQuery);
        } catch (r_2 parseException) {
            // An r_2 thrown while parsing already names the text and index, so it is rethrown as
            // is rather than wrapped a second time.
            throw parseException;
        } catch (RuntimeException ex) {
            // long input is cut to 64 characters in the message
            String str = "Text '";
            // For example, a 100-character input gives "Text '" plus its first 64 characters plus
            // "...' could not be parsed: " and then the cause's message.
            if (charSequence.length() > 64) {
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                sb.append(charSequence.subSequence(0, 64).toString());
                sb.append("...");
                str = sb.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                sb.append(charSequence.toString());
                str = sb.toString();
            }
            throw new r_2(str + "' could not be parsed: " + ex.getMessage(), ex);
        }
    }

    public String format(TemporalAccessor temporalAccessor) {
        StringBuilder sb = new StringBuilder(32);
        // The null check runs after the buffer is made, so a null accessor throws
        // NullPointerException with the message "temporal".
        Objects.requireNonNull(temporalAccessor, "temporal");
        try {
            this.printerParser.p(new t_2(temporalAccessor, this), sb);
            return sb.toString();
        } catch (IOException ex) {
            // An IOException from printing becomes j$.time.c and keeps both the message and the
            // cause.
            throw new j$.time.c(ex.getMessage(), ex);
        }
    }

    /**
     * locale and resolverStyle must be non-null, and a null one throws NullPointerException naming
     * it; printerParser and chronology are stored without a check.
     */
    DateTimeFormatter(e_2 printerParser, Locale locale, ResolverStyle resolverStyle, j$.time.chrono.s_2 chronology) {
        w_2 decimalStyle = w_2.a;
        this.printerParser = printerParser;
        Objects.requireNonNull(locale, "locale");
        this.locale = locale;
        this.decimalStyle = decimalStyle;
        Objects.requireNonNull(resolverStyle, "resolverStyle");
        this.resolverStyle = resolverStyle;
        this.chronology = chronology;
    }

    public final Locale c() {
        return this.locale;
    }

    public final w_2 b() {
        return this.decimalStyle;
    }

    public final j$.time.chrono.l_2 a() {
        return this.chronology;
    }

    /**
     * Succeeds only if the printer-parser consumes every character from index 0 without error;
     * anything else throws r_2 with the text and an index.
     */
    private TemporalAccessor parseResolved(CharSequence charSequence) {
        ParsePosition parsePosition = new ParsePosition(0);
        Objects.requireNonNull(charSequence, "text");
        q_2 dateTimeParseContext = new q_2(this);
        // a negative result is the complement of the error index
        int result = this.printerParser.r(dateTimeParseContext, charSequence, parsePosition.getIndex());
        if (result < 0) {
            // For example, a result of -6 gives ~(-6) = 5, so the error index is 5.
            parsePosition.setErrorIndex(~result);
            // Clearing the context makes the success test below fail, so any parse error reaches
            // the message branch.
            dateTimeParseContext = null;
        } else {
            parsePosition.setIndex(result);
        }
        // A parse that stops early also fails: on 11 characters, a result of 10 means index 10 is
        // below the length.
        if (dateTimeParseContext != null && parsePosition.getErrorIndex() < 0 && parsePosition.getIndex() >= charSequence.length()) {
            return dateTimeParseContext.s(this.resolverStyle);
        }
        String str = "Text '";
        if (charSequence.length() > 64) {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(charSequence.subSequence(0, 64).toString());
            sb.append("...");
            str = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(charSequence.toString());
            str = sb.toString();
        }
        StringBuilder message = new StringBuilder();
        message.append(str);
        // An error index gives "could not be parsed at index"; otherwise the parse stopped short,
        // and the message reports the index of the first character left over.
        if (parsePosition.getErrorIndex() >= 0) {
            message.append("' could not be parsed at index ");
            message.append(parsePosition.getErrorIndex());
            throw new r_2(message.toString(), charSequence);
        }
        message.append("' could not be parsed, unparsed text found at index ");
        message.append(parsePosition.getIndex());
        throw new r_2(message.toString(), charSequence);
    }

    final e_2 f() {
        return this.printerParser.a();
    }

    @Override
    public final String toString() {
        // For example, a 10-character string that does not start with '[' comes back as characters
        // 1 through 8.
        String compositePrinterParser = this.printerParser.toString();
        // drop the enclosing delimiters unless the text starts with '['
        return !compositePrinterParser.startsWith("[") ? compositePrinterParser.substring(1, compositePrinterParser.length() - 1) : compositePrinterParser;
    }
}
