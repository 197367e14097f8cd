/*
 * Tests Util's static helpers by calling each one with fixed inputs and checking the exact text or
 * value it returns. The inputs include null, empty, zero and unknown values. One method changes
 * the JVM's default Locale and restores it in a finally block, because that setting is shared by
 * every test in the run. No other state is shared, so the tests can run in any order.
 */
package com.dravatec.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravatec.activities.PurchaseOrderListActivity.PurchaseOrderStatus;
import com.dravatec.classes.Facility;
import com.dravatec.classes.UnitName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The rules other classes rely on: the stringValue/parse round trip (both ways, as the sync etag
 * needs), the checks, and the search and quantity labels as their callers use them.
 */
public class UtilTest {

    /**
     * null becomes "" on the way out, and "" or null becomes null on the way in, so a null value
     * survives a round trip through the text form.
     */
    @Test
    public void valuesRoundTripAndEmptyTextIsNull() {
        assertEquals("abc", Util.parseString(Util.stringValue("abc")));
        assertEquals("", Util.stringValue((String) null));
        assertNull(Util.parseString(""));
        assertNull(Util.parseString(null));

        // Each double is checked both ways: parsing its text must give the same value, and
        // formatting that parsed value must give back the same text. The values cover a whole
        // number, a fraction, a negative, a large number and a tiny one.
        for (double d : new double[]{12.0, 0.1, -3.25, 1234567.891, 1e-7}) {
            String s = Util.stringValue(d);
            assertEquals(Double.valueOf(d), Util.parseDouble(s));
            assertEquals(s, Util.stringValue(Util.parseDouble(s)));
        }
        assertEquals("12.0", Util.stringValue(12.0));
        assertEquals("", Util.stringValue((Double) null));
        assertNull(Util.parseDouble(""));
        assertNull(Util.parseDouble(null));
        // Malformed text throws rather than returning null, so only "" and null are treated as an
        // absent value.
        assertThrows(NumberFormatException.class, () -> Util.parseDouble("12,5x"));

        assertEquals(Boolean.TRUE, Util.parseBoolean(Util.stringValue(Boolean.TRUE)));
        assertEquals(Boolean.FALSE, Util.parseBoolean(Util.stringValue(Boolean.FALSE)));
        assertEquals("true", Util.stringValue(Boolean.TRUE));
        assertEquals("", Util.stringValue((Boolean) null));
        assertNull(Util.parseBoolean(""));

        assertEquals(Long.valueOf(-42L), Util.parseLong(Util.stringValue(-42L)));
        assertEquals("", Util.stringValue((Long) null));
        assertNull(Util.parseLong(""));
        assertNull(Util.parseLong(null));

        // The round trip goes through Facility.Id's own parse, and "42" shows the id is written as
        // the bare number.
        Facility.Id id = new Facility.Id(42);
        assertEquals("42", Util.stringValue(id));
        assertEquals(id, Facility.Id.parse(Util.stringValue(id)));
        assertEquals("", Util.stringValue((Facility.Id) null));
        assertNull(Facility.Id.parse(Util.stringValue((Facility.Id) null)));
    }

    @Test
    public void dateTimeRoundTripKeepsOffset() {
        // An offset of +3 hours and 123 ms are used so the test catches text that drops the offset
        // or the milliseconds.
        DateTime nairobi = new DateTime(2014, 5, 1, 10, 20, 30, 123, DateTimeZone.forOffsetHours(3));
        String s = Util.stringValue(nairobi);
        assertEquals("2014-05-01T10:20:30.123+03:00", s);
        DateTime parsed = Util.parseDateTime(s);
        // Equal millis prove the same instant. The next assertion checks that the +03:00 offset
        // also survived, by writing the parsed value out again.
        assertEquals(nairobi.getMillis(), parsed.getMillis());
        assertEquals(s, Util.stringValue(parsed));

        String utc = "2015-12-31T23:59:59.000Z";
        // A UTC time must be written back with Z, not as +00:00.
        assertEquals(utc, Util.stringValue(Util.parseDateTime(utc)));
        assertEquals("", Util.stringValue((DateTime) null));
        assertNull(Util.parseDateTime(""));
        assertNull(Util.parseDateTime(null));
    }

    /** Entity constructors and the sync's etag check rely on it throwing, with or without -ea. */
    @Test
    public void assertTrueThrowsOnlyOnFalse() {
        Util.assertTrue(true);
        // Any RuntimeException subclass passes this check.
        assertThrows(RuntimeException.class, () -> Util.assertTrue(false));
    }

    @Test
    public void doubleEqualsToleratesRounding() {
        // In binary doubles, 0.1 + 0.2 is slightly above 0.3, so an exact == would fail here.
        assertTrue(Util.doubleEquals(0.1 + 0.2, 0.3));
        assertTrue(Util.doubleEquals(31.0, 31));
        // A difference of 0.01 must count as unequal, so the tolerance is below 0.01.
        assertFalse(Util.doubleEquals(30.99, 31));
        assertFalse(Util.doubleEquals(0.0, 0.01));
    }

    @Test
    public void pricesAndQuantitiesIgnoreLocale() {
        Locale saved = Locale.getDefault();
        // German formatting uses a comma as the decimal mark and a period for grouping. Output
        // that followed the default locale would therefore show "1.234,50" instead of "1234.50".
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1234.50", Util.priceAsString(1234.5));
            assertEquals(Double.valueOf(1234.5), Util.parseDouble(Util.priceAsString(1234.5)));
            assertEquals("", Util.priceAsString(null));
            assertEquals("KES 3.00", Util.priceAsStringWithCurrency(3.0, "KES"));
            // 24.0 / 12 is 2.0 and must print as "2", while 0.5 keeps its fraction.
            assertEquals("2", Util.quantityAsString(24.0 / 12));
            assertEquals("0.5", Util.quantityAsString(0.5));
            assertEquals("", Util.quantityAsString(null));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void oneWordStartsWithMatchesWordStartsInOrder() {
        String text = "Paracetamol 500mg";
        assertTrue(Util.oneWordStartsWith(text, "para"));
        assertTrue(Util.oneWordStartsWith(text, "PARA"));
        assertTrue(Util.oneWordStartsWith(text, "500"));
        assertTrue(Util.oneWordStartsWith(text, "para 50"));
        // "cet" appears only inside "Paracetamol", not at the start of a word, so it must not
        // match.
        assertFalse(Util.oneWordStartsWith(text, "cet"));
        // Query words must match word starts in the same order as the text.
        assertFalse(Util.oneWordStartsWith(text, "500 para"));
        // A hyphen counts as a word break, so "trim" matches the start of "trimoxazole".
        assertTrue(Util.oneWordStartsWith("Co-trimoxazole", "trim"));
        assertFalse(Util.oneWordStartsWith(null, "para"));
    }

    @Test
    public void formattedQuantityUsesUnitLabel() {
        Facility.Id facility = new Facility.Id(1);
        UnitName.Id boxId = new UnitName.Id(7);
        Map<UnitName.Id, UnitName> units = new HashMap<UnitName.Id, UnitName>();
        units.put(boxId, new UnitName(boxId, "box", "boxes", null, facility, false, null, false));

        // The label replaces %s and the result follows the quantity. A quantity of 2 takes the
        // plural label, while 1 and 0.5 take the singular one.
        assertEquals("2  boxes", Util.getFormattedQuantity(units, boxId, 2.0, "  %s", false));
        assertEquals("1  box", Util.getFormattedQuantity(units, boxId, 1.0, "  %s", false));
        assertEquals("0.5 box", Util.getFormattedQuantity(units, boxId, 0.5, " %s", false));
        assertEquals("5 boxes to reorder", Util.getFormattedQuantity(units, boxId, 5.0, " %s to reorder", true));
        // When the last argument is true, a zero quantity gives an empty string.
        assertEquals("", Util.getFormattedQuantity(units, boxId, 0.0, " %s to reorder", true));
        // For a unit id missing from the map, the label is empty but the format text ("  ") is
        // still appended.
        assertEquals("3  ", Util.getFormattedQuantity(units, new UnitName.Id(99), 3.0, "  %s", false));
    }

    @Test
    public void parsePOStatusFallsBackToOpen() {
        assertEquals(PurchaseOrderStatus.CLOSED, Util.parsePOStatus("CLOSED"));
        assertEquals(PurchaseOrderStatus.OPEN, Util.parsePOStatus("OPEN"));
        // Only the exact upper-case name matches; a different case, like null, falls back to OPEN.
        assertEquals(PurchaseOrderStatus.OPEN, Util.parsePOStatus("Closed"));
        assertEquals(PurchaseOrderStatus.OPEN, Util.parsePOStatus(null));
    }

    @Test
    public void writeStreamToStreamFinishesGzip() throws IOException {
        byte[] data = "{\"rows\":[]}".getBytes("UTF-8");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The copy must finish the gzip stream. Without the trailer, GZIPInputStream in the next
        // step would hit an unexpected end of input.
        Util.writeStreamToStream(new ByteArrayInputStream(data), new GZIPOutputStream(zipped));

        ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
        Util.writeStreamToStream(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray())), unzipped);
        assertArrayEquals(data, unzipped.toByteArray());
        assertEquals("{\"rows\":[]}", Util.slurp(new ByteArrayInputStream(data)));
    }
}
