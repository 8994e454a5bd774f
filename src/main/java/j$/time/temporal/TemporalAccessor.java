/*
 * Reads field values from a temporal object. The int getter checks the field's range before
 * narrowing, the range lookup splits ChronoField from other fields, and the query hook returns
 * null for three r_2 constants.
 */
package j$.time.temporal;

import java.util.Objects;

public interface TemporalAccessor {
    /**
     * Throws u_2 when the range's h() is false, and j$.time.c when i(value) rejects the value;
     * only then is the long cast to int.
     */
    default int i(TemporalField temporalField) {
        v_2 valueRange = l(temporalField);
        if (!valueRange.h()) {
            throw new u_2("Invalid field " + temporalField + " for get() method, use getLong() instead");
        }
        long value = g(temporalField);
        if (!valueRange.i(value)) {
            throw new j$.time.c("Invalid value for " + temporalField + " (valid values " + valueRange + "): " + value);
        }
        return (int) value;
    }

    long g(TemporalField temporalField);

    boolean f(TemporalField temporalField);

    default v_2 l(TemporalField temporalField) {
        // A null field fails this instanceof test, so it reaches requireNonNull and throws
        // NullPointerException with the message "field".
        if (temporalField instanceof ChronoField) {
            if (f(temporalField)) {
                return ((ChronoField) temporalField).B();
            }
            throw new u_2(j$.time.d_2.a("Unsupported field: ", temporalField));
        }
        Objects.requireNonNull(temporalField, "field");
        return temporalField.I(this);
    }

    default Object a(s_2 temporalQuery) {
        // These three constants are compared by identity and give null; any other query runs j on
        // this accessor.
        if (temporalQuery == r_2.a || temporalQuery == r_2.b || temporalQuery == r_2.c) {
            return null;
        }
        return temporalQuery.j(this);
    }
}
