package com.dravatec.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.database.DataSetObserver;

import com.dravatec.R;
import com.dravatec.classes.Facility;
import com.dravatec.classes.UnitName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * MitiArrayAdapter's filtering, through QuantityLabelAdapter as EditUnitNameActivity uses it: an
 * item stays when its single or plural notation starts with the search text, ignoring case. It
 * filters on this thread, the way PurchaseOrderListActivity.updateFilter does; the search boxes'
 * filtering on the filter's thread is run by the job tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MitiArrayAdapterTest {

    private static UnitName unitName(long id, String single, String plural) {
        return new UnitName(new UnitName.Id(id), single, plural, null, new Facility.Id(1), false, null, false);
    }

    @Test
    public void matchingItemsStayTheOriginalsStaySeenAndEmptyTextKeepsAll() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        UnitName tablet = unitName(1, "Tablet", "Tablets");
        UnitName bottle = unitName(2, "Bottle", "Bottles");
        UnitName strip = unitName(3, "Strip", "Tabs strip");
        QuantityLabelAdapter adapter = new QuantityLabelAdapter(activity, R.layout.edit_quantity_label_list_row,
                Arrays.asList(tablet, bottle, strip), activity);
        MitiArrayAdapter.ArrayFilter filter = (MitiArrayAdapter.ArrayFilter) adapter.getFilter();
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        filter.filterSynchronous("TAB");
        assertEquals(1, changes[0]);
        assertEquals(2, adapter.getCount());
        assertSame(tablet, adapter.getItem(0));
        assertSame(strip, adapter.getItem(1));
        assertEquals(1, adapter.getPosition(strip));
        assertEquals(-1, adapter.getPosition(bottle));
        assertEquals(3, adapter.getOriginalCount());
        assertSame(tablet, adapter.getOriginalItem(0));
        assertSame(bottle, adapter.getOriginalItem(1));
        assertSame(strip, adapter.getOriginalItem(2));

        filter.filterSynchronous("");
        assertEquals(3, adapter.getCount());
        assertSame(tablet, adapter.getItem(0));
        assertSame(bottle, adapter.getItem(1));
        assertSame(strip, adapter.getItem(2));
    }
}
