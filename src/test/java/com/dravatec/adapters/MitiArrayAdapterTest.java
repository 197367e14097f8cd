package com.dravatec.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.Filter;

import com.dravatec.R;
import com.dravatec.classes.Facility;
import com.dravatec.classes.UnitName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * MitiArrayAdapter's filtering, through QuantityLabelAdapter as EditUnitNameActivity uses it: an
 * item stays when its single or plural notation starts with the search text, ignoring case.
 */
@RunWith(RobolectricTestRunner.class)
public class MitiArrayAdapterTest {

    private UnitName tablet;
    private UnitName bottle;
    private UnitName strip;
    private QuantityLabelAdapter adapter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        tablet = unitName(1, "Tablet", "Tablets");
        bottle = unitName(2, "Bottle", "Bottles");
        strip = unitName(3, "Strip", "Tabs strip");
        List<UnitName> unitNames = new ArrayList<UnitName>();
        unitNames.add(tablet);
        unitNames.add(bottle);
        unitNames.add(strip);

        adapter = new QuantityLabelAdapter(activity, R.layout.edit_quantity_label_list_row, unitNames, activity);
    }

    private static UnitName unitName(long id, String single, String plural) {
        return new UnitName(new UnitName.Id(id), single, plural, null, new Facility.Id(1), false, null, false);
    }

    /**
     * Filters on this thread, the way PurchaseOrderListActivity.updateFilter does.
     */
    private void filterSynchronous(String text) {
        ((MitiArrayAdapter.ArrayFilter) adapter.getFilter()).filterSynchronous(text);
    }

    @Test
    public void matchingItemsStayAndOthersGo() {
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        filterSynchronous("TAB");

        assertEquals(1, changes[0]);
        assertEquals(2, adapter.getCount());
        assertSame(tablet, adapter.getItem(0));
        assertSame(strip, adapter.getItem(1));
        assertEquals(1, adapter.getPosition(strip));
        assertEquals(-1, adapter.getPosition(bottle));
    }

    @Test
    public void originalItemsStaySeenWhileFiltered() {
        filterSynchronous("bot");

        assertEquals(1, adapter.getCount());
        assertSame(bottle, adapter.getItem(0));
        assertEquals(3, adapter.getOriginalCount());
        assertSame(tablet, adapter.getOriginalItem(0));
        assertSame(bottle, adapter.getOriginalItem(1));
        assertSame(strip, adapter.getOriginalItem(2));
    }

    @Test
    public void emptyQueryKeepsEveryItem() {
        filterSynchronous("bot");
        filterSynchronous("");

        assertEquals(3, adapter.getCount());
        assertSame(tablet, adapter.getItem(0));
        assertSame(bottle, adapter.getItem(1));
        assertSame(strip, adapter.getItem(2));
    }

    /**
     * The search box calls getFilter().filter(text): the filtering runs on the filter's worker
     * thread and the result is published on the main looper.
     */
    @Test
    public void filterFromSearchBoxPublishesOnMainLooper() throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter("strip", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });

        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(done[0]);
        assertEquals(1, adapter.getCount());
        assertSame(strip, adapter.getItem(0));
        assertEquals(3, adapter.getOriginalCount());
    }
}
