/*
 * Builds one purchase order, writes it into a Parcel, rewinds, reads it back through its CREATOR
 * and compares each field with an exact match.
 */
package com.dravatec.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An entity goes through a Parcel as Util's text and comes back the same. */
@RunWith(RobolectricTestRunner.class)
public class EntityParcelTest {

    @Test
    public void purchaseOrderSurvivesAParcel() {
        // The date carries milliseconds and a +3 hour offset, so comparing toString output checks
        // that both survive, not only the instant.
        DateTime placed = new DateTime(2014, 5, 1, 10, 20, 30, 123, DateTimeZone.forOffsetHours(3));
        PurchaseOrder po = new PurchaseOrder(new PurchaseOrder.Id(12), placed, new Supplier.Id(4), 30.0, 12.5,
                375.25, null, "OPEN", new Facility.Id(7), "ADD");
        Parcel parcel = Parcel.obtain();
        po.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without this rewind the read
        // would start past it.
        parcel.setDataPosition(0);
        PurchaseOrder back = PurchaseOrder.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(po.getId(), back.getId());
        assertEquals(placed.toString(), back.getPurchaseDate().toString());
        assertEquals(po.getSupplierId(), back.getSupplierId());
        // A delta of 0 demands the doubles come back bit for bit.
        assertEquals(30.0, back.getTotalOrdered(), 0);
        assertEquals(12.5, back.getTotalReceived(), 0);
        assertEquals(375.25, back.getTotalPurchaseCost(), 0);
        assertNull(back.getEtr());
        assertEquals("OPEN", back.getStatus());
        assertEquals(po.getFacilityId(), back.getFacilityId());
        assertEquals("ADD", back.getSyncType());
    }
}
