/*
 * Converts each raw value a row source yields into a protobuf Value of the target field's type, or
 * throws Refused with the reason the report shows. value dispatches on the FieldType. Numeric
 * types go through number, which parses into BigDecimal so the range and fraction checks are exact
 * before any narrowing. Timestamps go through millis and UUIDs through uuidBytes, and both read
 * the plan's as hint. No state is kept: every method is static and works only on its arguments.
 */
package com.fennemex.importer;

import com.google.protobuf.ByteString;
import com.fennemex.proto.v1.FieldType;
import com.fennemex.proto.v1.Value;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.Binary;

/**
 * Turns what a source returned into FenneMex values. What does not fit the field's type is
 * {@link Refused} with a short reason: the row is skipped, the run goes on.
 */
final class Convert {
    private Convert() { }

    /** A value that cannot be imported; the message is the reason the report shows. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String reason) {
            // No stack trace: a refusal is an answer about a row, not a failure.
            super(reason, null, false, false);
        }
    }

    /** 32 hex digits, with either all four dashes of the usual form or none. */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "(?i)[0-9a-f]{8}(-?)[0-9a-f]{4}\\1[0-9a-f]{4}\\1[0-9a-f]{4}\\1[0-9a-f]{12}");

    /** Lists and maps have no import form yet, and an unknown type has nothing to convert to. */
    static boolean importable(FieldType type) {
        // Every constant not named here counts as importable, so value needs a case for each such
        // type, or its default branch refuses that type row by row.
        return switch (type) {
            case FIELD_TYPE_LIST, FIELD_TYPE_MAP, FIELD_TYPE_UNSPECIFIED, UNRECOGNIZED -> false;
            default -> true;
        };
    }

    /** The value of the field's type; as is the plan's hint (seconds, millis, offline-uuid) or null. */
    static Value value(Object v, FieldType type, String as) throws Refused {
        var b = Value.newBuilder();
        switch (type) {
            // whole checks against the int bounds before this cast, so the cast never truncates:
            // 3000000000 is refused as out of range rather than wrapping to a negative int.
            case FIELD_TYPE_INT -> b.setIntValue((int) whole(v, Integer.MIN_VALUE, Integer.MAX_VALUE, "an int"));
            case FIELD_TYPE_LONG -> b.setLongValue(whole(v, Long.MIN_VALUE, Long.MAX_VALUE, "a long"));
            // doubleValue rounds to the nearest double, so a number beyond 2^53 loses its last
            // digits here but not in the LONG case.
            case FIELD_TYPE_DOUBLE -> b.setDoubleValue(number(v).doubleValue());
            case FIELD_TYPE_BOOL -> b.setBoolValue(bool(v));
            // A MongoDB Document is stored as its JSON text; anything else goes through
            // String.valueOf, so the number 42 becomes "42".
            case FIELD_TYPE_STRING -> b.setStringValue(v instanceof Document d ? d.toJson() : String.valueOf(v));
            case FIELD_TYPE_TIMESTAMP -> b.setTimestampValue(millis(v, as));
            case FIELD_TYPE_UUID -> b.setUuidValue(ByteString.copyFrom(uuidBytes(v, as)));
            case FIELD_TYPE_BYTES -> {
                // A BSON Binary is unwrapped to its data array; any other type, text included, is
                // refused rather than encoded.
                if (v instanceof Binary bin) v = bin.getData();
                if (!(v instanceof byte[] bytes)) throw new Refused("not bytes");
                b.setBytesValue(ByteString.copyFrom(bytes));
            }
            // Reached for LIST, MAP, UNSPECIFIED and UNRECOGNIZED, the same types importable
            // rejects.
            default -> throw new Refused("a field of type " + type + " cannot be imported");
        }
        return b.build();
    }

    /**
     * The 16 bytes of a UUID given as a UUID, 16 bytes, or text of 36 or 32 characters; with
     * {@code as: offline-uuid}, the offline UUID of the player name given.
     */
    static byte[] uuidBytes(Object v, String as) throws Refused {
        // The offline hint takes priority: v is then a player name and is never parsed as a UUID,
        // even if it already looks like one.
        if ("offline-uuid".equals(as)) return offlineUuid(v);
        if (v instanceof UUID u) return bytes(u);
        if (v instanceof Binary bin) v = bin.getData();
        // Byte arrays, raw or taken from a BSON Binary, must be exactly 16 long and are returned
        // in their given order; a 15-byte array gives "a UUID of 15 bytes (it takes 16)".
        if (v instanceof byte[] b) {
            if (b.length != 16) throw new Refused("a UUID of " + b.length + " bytes (it takes 16)");
            return b;
        }
        String s = String.valueOf(v).strip();
        // Any other value is tried as stripped text. The pattern's group captures one dash or
        // nothing, and its three back-references must repeat it, so all four dashes or none pass,
        // while text missing just one dash is refused.
        if (!UUID_TEXT.matcher(s).matches()) throw new Refused("not a UUID");
        String hex = s.replace("-", "");
        // With the dashes gone, hex digits 0 to 15 give the most significant long and 16 to 31 the
        // least. parseUnsignedLong accepts digits whose top bit is set, which a signed parse would
        // reject.
        return bytes(new UUID(Long.parseUnsignedLong(hex, 0, 16, 16), Long.parseUnsignedLong(hex, 16, 32, 16)));
    }

    /** The UUID an offline-mode server gives the player name: version 3 of "OfflinePlayer:" + name. */
    static byte[] offlineUuid(Object name) {
        // The name is turned into text, prefixed and encoded as UTF-8 before hashing, so the same
        // name always gives the same 16 bytes.
        return bytes(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /** A global collection's key: the value's text, e.g. an ObjectId's hex digits. */
    static String id(Object key) {
        return String.valueOf(key);
    }

    private static byte[] bytes(UUID u) {
        // ByteBuffer writes big-endian, so the 16 bytes run in the same order as the digits of the
        // UUID's usual text form.
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    /** Numbers and numeric text, exactly: BigDecimal keeps a long's digits and shows any fraction. */
    private static BigDecimal number(Object v) throws Refused {
        // Only Number and String are parsed; a Boolean, Date or byte array is refused as "not a
        // number". toString gives forms such as "1.5" or "1.0E10", which BigDecimal reads exactly.
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().strip());
            } catch (NumberFormatException e) {
                // Text that is no number, or NaN and infinity, which no field type holds.
            }
        }
        throw new Refused(v instanceof String ? "text that is no number" : "not a number");
    }

    private static long whole(Object v, long min, long max, String what) throws Refused {
        BigDecimal d = number(v);
        // stripTrailingZeros lets 42.0 pass as 42 (scale 0), while 12.5 keeps scale 1 and is
        // refused; a negative scale, as for 1E+3, counts as whole.
        if (d.stripTrailingZeros().scale() > 0) throw new Refused("a number with a fraction for " + what);
        // Bounds are compared as BigDecimal before narrowing, so longValueExact below cannot
        // throw.
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw new Refused("a number out of range for " + what);
        }
        return d.longValueExact();
    }

    private static boolean bool(Object v) throws Refused {
        // Text is compared stripped and lower-cased in the root locale, so "Yes" and " ON " pass.
        // A number becomes its text, so 1 and 0 work but 2 is refused.
        if (v instanceof Boolean b) return b;
        return switch (String.valueOf(v).strip().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> throw new Refused("not a boolean (true/false, yes/no, on/off or 1/0)");
        };
    }

    /**
     * Epoch millis from a date or time value, ISO text, or a number: milliseconds, or seconds with
     * {@code as: seconds}. A time without a zone is taken in this machine's zone, as JDBC does.
     */
    private static long millis(Object v, String as) throws Refused {
        // java.sql.Timestamp extends Date, so JDBC timestamps take this branch.
        if (v instanceof Date d) return d.getTime();
        if (v instanceof Instant i) return i.toEpochMilli();
        if (v instanceof OffsetDateTime o) return o.toInstant().toEpochMilli();
        if (v instanceof LocalDateTime l) return l.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (v instanceof String s) {
            // SQL writes "2024-05-01 12:00:00", ISO "2024-05-01T12:00:00Z".
            String t = s.strip().replace(' ', 'T');
            try {
                // Text with an offset is tried first, and the offset is applied: 14:00 at +02:00
                // gives the instant of 12:00 UTC.
                return OffsetDateTime.parse(t).toInstant().toEpochMilli();
            } catch (DateTimeParseException notWithZone) {
                try {
                    return LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (DateTimeParseException notADate) {
                    // Perhaps a number as text.
                }
            }
        }
        // Reached for numbers and for text that neither date parser took; text such as "yesterday"
        // is refused here as "text that is no number".
        BigDecimal n = number(v);
        // With seconds the decimal point moves three places, so 1700000000 becomes 1700000000000
        // and 1.5 becomes 1500. With millis or no hint the number is already milliseconds.
        if ("seconds".equals(as)) n = n.movePointRight(3);
        try {
            // A fraction of a millisecond rounds half up, so 1234.5 gives 1235; a value beyond the
            // long range is refused instead of wrapping.
            return n.setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            throw new Refused("a timestamp out of range");
        }
    }
}
