package com.dravatec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dravatec.AppTestSupport;
import com.dravatec.activities.FirstTimeEmailActivity;
import com.dravatec.classes.Country;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: on a new database the launcher seeds the lookup tables and opens first-run setup. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void setUp() {
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    @Test
    public void launcherSeedsCountriesAndFacilityTypesThenAsksForTheAdminEmail() throws Exception {
        Activity lock = AppTestSupport.launch(AppTestSupport.launcherIntent());
        Intent next = AppTestSupport.waitForStarted(lock);
        assertEquals(FirstTimeEmailActivity.class.getName(), next.getComponent().getClassName());

        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        List<Country> countries = db.getAllCountries();
        boolean kenya = false;
        for (Country c : countries) {
            kenya |= "KE".equals(c.getCode()) && "KES".equals(c.getCurrencyCode());
        }
        assertTrue(kenya);
        assertTrue(db.getAllFacilityTypes().size() > 0);
    }
}
