package com.dravatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatec.activities.DravaTecMainActivity;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrderTemporaryStore;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.PublicProcs;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.SyncServer;

/** Shared by the tests and the start example: the stand-in server, waiting, and reading a screen. */
public final class AppTestSupport {

    private static SyncServer sServer;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once per JVM and points the app's server setting at it. */
    public static synchronized SyncServer server() throws java.io.IOException {
        if (sServer == null) {
            sServer = SyncServer.start(0);
        }
        System.setProperty(PublicProcs.SERVER_PROPERTY, sServer.baseUrl());
        PublicProcs.server_address = sServer.baseUrl();
        return sServer;
    }

    /** Drops the database singletons, the cart and the caches, so each test starts on its own new database. */
    public static void resetApp() {
        // SyncActivity builds its URLs from the server setting once per sandbox, so the server
        // is started before any test can load that class.
        try {
            server();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        DatabaseHandler.clearInstances();
        ReadOnlyDatabaseHandler.clearInstances();
        PublicProcs.shoppingCartList.clear();
        PurchaseOrderTemporaryStore.clearInstance();
        // FileProvider keeps the roots it parsed, and each test runs in a new files folder.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * The state first-run setup leaves (J1 to J6), written straight to the database: countries and
     * facility types seeded from res/raw, an administrator (admin@shop.test, PIN 1234), a facility
     * in Kenya with its unit names and database version 31, and an app user "cashier" with PIN 4321.
     * The metadata names the admin and the facility; nobody is logged in.
     */
    public static Facility.Id setUpShop() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        DatabaseHandler.Transaction txn = db.new Transaction();
        Facility.Id facilityId = new Facility.Id(7);
        try {
            SyncActivity sy = new SyncActivity(app);
            sy.SyncCountries(app.getResources(), db, txn.dbConn());
            sy.SyncFacilityTypes(app.getResources(), db, txn.dbConn());
            Country kenya = null;
            for (Country c : db.getAllCountries(txn.dbConn())) {
                if ("KE".equals(c.getCode())) kenya = c;
            }
            AdminUser.Id adminId = new AdminUser.Id(3);
            db.addAdminUser(new AdminUser(adminId, "admin@shop.test", "0712345678", "admin", "1234", null), txn.dbConn());
            db.addFacility(new Facility(facilityId, "Corner Shop", db.getAllFacilityTypes(txn.dbConn()).get(0).getId(),
                    36.82, -1.29, 10.0, 1700.0, 0.0, "0712345678", "00100", "Moi Avenue", kenya.getId(), "", "",
                    adminId, null, false), txn.dbConn());
            db.populateUnitNames(facilityId, txn.dbConn());
            DatabaseVersion dv = db.getDatabaseVersion(facilityId, txn.dbConn());
            dv.setDatabaseVersion(31.0);
            db.updateDatabaseVersion(dv, txn.dbConn());
            db.addAppUserDuringSync(new AppUser(new AppUser.Id(1), "cashier", "4321", facilityId, null, false), txn.dbConn());
            Metadata md = Metadata.getInstance(db, new android.database.sqlite.SQLiteDatabase[] { txn.dbConn() });
            md.setAdminUserID(adminId);
            md.setFacilityID(facilityId);
            md.setCountryID(kenya.getId());
            db.saveMetadata(md, txn.dbConn());
        } finally {
            txn.end();
        }
        return facilityId;
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent waitForStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Builds and shows the activity that the intent names. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in on the lock screen from the launcher and returns the main grid once its lists are loaded. */
    public static DravaTecMainActivity logIn(String username, String pin) throws Exception {
        Activity lock = launch(launcherIntent());
        ((android.widget.EditText) lock.findViewById(R.id.username)).setText(username);
        ((android.widget.EditText) lock.findViewById(R.id.pin)).setText(pin);
        lock.findViewById(R.id.go_button).performClick();
        DravaTecMainActivity main = (DravaTecMainActivity) launch(waitForStarted(lock));
        // No load may outlive the test, or it reopens the database singletons after resetApp.
        waitFor(() -> main.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The manifest's launcher intent. */
    public static Intent launcherIntent() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The text of every visible TextView under the view, one per line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (t != null && t.length() > 0) {
                text.append(t).append('\n');
            } else if (hint != null && hint.length() > 0) {
                text.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
