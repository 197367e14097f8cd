package com.dravatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.activities.CheckOutActivity;
import com.dravatec.activities.DravaTecMainActivity;
import com.dravatec.activities.EditUnitNameActivity;
import com.dravatec.activities.InventoryActivity;
import com.dravatec.activities.ShoppingCartSupplyListActivity;
import com.dravatec.activities.SupplierManagementActivity;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderTemporaryStore;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SyncServer;

/**
 * Shared by the tests and the start example: the stand-in server, the shop's state, waiting, and
 * driving and reading screens.
 */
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

    /**
     * Drops the database singletons, the cart, the caches and the list screens' flags, so each test
     * starts on its own new database as in a new process.
     */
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
        // Process-wide flags of the list screens: a new process starts with them down.
        CheckOutActivity.actionModeCheck = false;
        CheckOutActivity.selectAllItems = false;
        ShoppingCartSupplyListActivity.actionModeCheck = false;
        ShoppingCartSupplyListActivity.selectAllItems = false;
        InventoryActivity.actionModeCheck = false;
        EditUnitNameActivity.actionModeCheck = false;
        SupplierManagementActivity.actionModeCheck = false;
        SupplierManagementActivity.selectAllItems = false;
        // FileProvider keeps the roots it parsed, and each test runs in a new files folder.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * The state first-run setup leaves, written straight to the database: countries and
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

    /** An administrator registered on the server through the app's own client calls, as a new administrator's registration does. */
    public static AdminUser.Id adminOnServer(String email, String username, String pin) throws Exception {
        SyncActivity sy = new SyncActivity(RuntimeEnvironment.getApplication());
        String pendingId = sy.RegisterPendingAdminUser(email, "").result;
        return AdminUser.Id.parse(sy.RegisterAdminUser(pendingId, email, "0722000009", username, pin).result);
    }

    /** Throws the current database away, as on a second device: the next getInstance opens a new file. */
    public static void newDevice() {
        resetApp();
        RuntimeEnvironment.getApplication().deleteDatabase("dravatec_db");
    }

    /** A supplier of the facility in Nairobi, added as the supplier screen adds one. */
    public static Supplier addSupplier(Facility.Id facility, String name, String email, String reorderMethod) {
        Supplier supplier = new Supplier(Supplier.Id.UNASSIGNED, name, "Nairobi", "0722000000", email, true, false,
                reorderMethod, facility, "ADD", false);
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).addSupplier(supplier);
        return supplier;
    }

    /** A new supply item of the facility in its first unit name, reorder level 1, not yet stored. */
    public static SupplyItem supplyItem(Facility.Id facility, Supplier.Id supplier, String name, String strength,
            String brand, String drugClass, double quantity, double price, double cost) {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        return new SupplyItem(SupplyItem.Id.UNASSIGNED, name, name + " description", 0.0, 1.0, DateTime.now(),
                quantity, price, supplier, brand, drugClass, "", facility,
                db.getAllUnitNames(facility, false).get(0).getId(), strength, cost, "", "", null, null, "ADD", false);
    }

    /** As AddNewSupplyActivity saves a new item: the item, then its whole quantity as stock, in one transaction. */
    public static SupplyItem addItemInStock(SupplyItem item) {
        double quantity = item.getQuantity();
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        DatabaseHandler.Transaction txn = db.new Transaction();
        try {
            db.addSupplyItem(item, txn.dbConn());
            if (quantity > 0) {
                db.modifySupplyInventory(item.getFacilityId(), quantity, item.getId(), null, null, null, null, null,
                        true, txn.dbConn());
            }
        } finally {
            txn.end();
        }
        return item;
    }

    /** As CreatePurchaseOrderActivity3 places an order: one line at the item's preferred cost. */
    public static PurchaseOrder placeOrderInDb(Facility.Id facility, Supplier supplier, String status, SupplyItem item,
            double qty) {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        PurchaseOrderItem poi = new PurchaseOrderItem(PurchaseOrderItem.Id.UNASSIGNED, PurchaseOrder.Id.UNASSIGNED,
                0.0, qty, item.getId(), db.getSnapshotForSupplyItem(item.getId()).getId(), false, null,
                DateTime.now().plusYears(1), supplier.getId(), facility, null, item.getPreferredSupplierItemCost(),
                item.getUnitNameId(), 1.0, null, null, "ADD", false);
        List<PurchaseOrderItem> children = new ArrayList<>();
        children.add(poi);
        PurchaseOrder po = new PurchaseOrder(PurchaseOrder.Id.UNASSIGNED, DateTime.now(), supplier.getId(), 1.0, 0.0,
                qty * item.getPreferredSupplierItemCost(), null, status, facility, "ADD");
        po.setChildren(children);
        db.addPurchaseOrder(po);
        return po;
    }

    /** The quantity changes booked in the item's change log, in order. */
    public static List<String> changeLog(Facility.Id facility, SupplyItem.Id item) {
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        List<String> changes = new ArrayList<String>();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                db.getQueryForAllSupplyInventoryChangeLogsHelper(facility, false), null)) {
            while (c.moveToNext()) {
                if (item.toString().equals(c.getString(2))) {
                    changes.add(c.getString(3));
                }
            }
        }
        return changes;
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

    /** Taps the main grid's cell with the label and returns the intent of the screen it starts, or null. */
    public static Intent tapTile(Activity main, String label) {
        clickCell(((PullToRefreshGridView) main.findViewById(R.id.gridView1)).getRefreshableView(), label);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Clicks the grid's cell whose label is the text, ignoring case. */
    public static void clickCell(GridView grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (label.equalsIgnoreCase(String.valueOf(grid.getAdapter().getItem(i)))) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Builds the screen's options menu as the app inflates it, selects the item, returns what it started. */
    public static Intent selectMenuItem(Activity activity, int id, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        ((SherlockActivity) activity).onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertEquals(title, item.getTitle().toString());
        assertTrue(((SherlockActivity) activity).onOptionsItemSelected(item));
        return waitForStarted(activity);
    }

    /** Picks an item of the screen's open action mode, as a tap on it does; returns the intent it starts, or null. */
    public static Intent clickActionItem(Activity activity, int itemId) throws Exception {
        Field field = activity.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity);
        assertNotNull("action mode open", mode);
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sets the date (month counted from 0) in the latest date picker and presses its OK button. */
    public static void pickDate(int year, int zeroBasedMonth, int day) {
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, zeroBasedMonth, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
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
