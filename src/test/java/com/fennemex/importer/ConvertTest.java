/*
 * Calls Convert.value and uuidBytes directly, one FieldType at a time, checking both the converted
 * values and the exact refusal texts that reach the report. refusal runs a conversion that must
 * fail and returns its message, so each check compares the whole message.
 */
package com.fennemex.importer;

import static com.fennemex.proto.v1.FieldType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

class ConvertTest {
    private static String refusal(Object v, com.fennemex.proto.v1.FieldType type, String as) {
        return assertThrows(Convert.Refused.class, () -> Convert.value(v, type, as)).getMessage();
    }

    @Test
    void wholeNumbersAndTheirRanges() throws Exception {
        // An int field takes a long, padded text and a double with no fraction: 42L, " 42 " and
        // 42.0 all give 42.
        assertEquals(42, Convert.value(42L, FIELD_TYPE_INT, null).getIntValue());
        assertEquals(42, Convert.value(" 42 ", FIELD_TYPE_INT, null).getIntValue());
        assertEquals(42, Convert.value(42.0, FIELD_TYPE_INT, null).getIntValue());
        // 9007199254740993 is above 2^53, so only an exact BigDecimal path keeps its last digit; a
        // double would round it.
        assertEquals(9007199254740993L, Convert.value(new BigDecimal("9007199254740993"), FIELD_TYPE_LONG, null).getLongValue());
        assertEquals("a number with a fraction for an int", refusal(12.5, FIELD_TYPE_INT, null));
        // 3000000000 exceeds Integer.MAX_VALUE, 2147483647.
        assertEquals("a number out of range for an int", refusal(3_000_000_000L, FIELD_TYPE_INT, null));
        assertEquals("text that is no number", refusal("many", FIELD_TYPE_LONG, null));
        // Text with a trailing letter fails BigDecimal parsing, even for a double field.
        assertEquals("text that is no number", refusal("1.5x", FIELD_TYPE_DOUBLE, null));
        assertEquals(1.5, Convert.value("1.5", FIELD_TYPE_DOUBLE, null).getDoubleValue());
    }

    @Test
    void booleans() throws Exception {
        assertTrue(Convert.value("Yes", FIELD_TYPE_BOOL, null).getBoolValue());
        // The int 0 is read as the text "0", hence false.
        assertFalse(Convert.value(0, FIELD_TYPE_BOOL, null).getBoolValue());
        assertTrue(refusal("maybe", FIELD_TYPE_BOOL, null).startsWith("not a boolean"));
    }

    @Test
    void timestamps() throws Exception {
        assertEquals(1700000000123L, Convert.value(new Timestamp(1700000000123L), FIELD_TYPE_TIMESTAMP, null).getTimestampValue());
        // With seconds the number is multiplied by 1000; with no hint the same number is taken as
        // milliseconds.
        assertEquals(1700000000000L, Convert.value(1700000000, FIELD_TYPE_TIMESTAMP, "seconds").getTimestampValue());
        assertEquals(1700000000, Convert.value(1700000000, FIELD_TYPE_TIMESTAMP, null).getTimestampValue());
        // The +02:00 offset is applied, so 14:00 there equals 12:00 UTC.
        assertEquals(Instant.parse("2024-05-01T12:00:00Z").toEpochMilli(),
                Convert.value("2024-05-01 14:00:00+02:00", FIELD_TYPE_TIMESTAMP, null).getTimestampValue());
        // Text that neither date parser reads falls through to number, hence the number message.
        assertEquals("text that is no number", refusal("yesterday", FIELD_TYPE_TIMESTAMP, null));
    }

    @Test
    void uuidsFromTextBytesAndNames() throws Exception {
        var u = UUID.fromString("3f1c2a9e-8b4d-4e6f-9a01-2b3c4d5e6f70");
        byte[] bytes = Convert.uuidBytes(u, null);
        assertEquals(16, bytes.length);
        // Upper-case text with dashes, bare hex digits and a BSON Binary all give the same 16
        // bytes as the UUID object.
        assertArrayEquals(bytes, Convert.uuidBytes("3F1C2A9E-8B4D-4E6F-9A01-2B3C4D5E6F70", null));
        assertArrayEquals(bytes, Convert.uuidBytes("3f1c2a9e8b4d4e6f9a012b3c4d5e6f70", null));
        assertArrayEquals(bytes, Convert.uuidBytes(new Binary((byte) 4, bytes), null));
        // The offline-uuid bytes are compared as text after Importer.uuidString.
        assertEquals("b50ad385-829d-3141-a216-7e7d7539ba7f", Importer.uuidString(Convert.uuidBytes("Notch", "offline-uuid")));
        assertEquals("a UUID of 15 bytes (it takes 16)", refusal(new byte[15], FIELD_TYPE_UUID, null));
        // The dash between the second and third groups is missing, so the back-references fail.
        assertEquals("not a UUID", refusal("3f1c2a9e-8b4d4e6f-9a01-2b3c4d5e6f70", FIELD_TYPE_UUID, null));
    }

    @Test
    void whatCannotBeImported() {
        assertFalse(Convert.importable(FIELD_TYPE_LIST));
        assertFalse(Convert.importable(FIELD_TYPE_MAP));
        // BYTES is importable as a type, yet text is still refused value by value.
        assertTrue(Convert.importable(FIELD_TYPE_BYTES));
        assertEquals("not bytes", refusal("abc", FIELD_TYPE_BYTES, null));
    }
}
