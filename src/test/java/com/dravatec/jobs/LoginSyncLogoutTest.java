/*
 * Robolectric tests that drive the app the way a user would: log in on the PIN screen, open About,
 * sync by pulling the main grid, and log out the user or the facility, followed by the rules those
 * steps depend on. Each test builds a shop with AppTestSupport.setUpShop, which returns the
 * facility id, and most then log in with the cashier's username and PIN. The tests check screens,
 * rows read through ReadOnlyDatabaseHandler and Metadata, and uploads recorded by
 * AppTestSupport.server(). Sync tests first register the shop on that server through the app's own
 * SyncActivity calls.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.addItemInStock;
import static com.dravatec.AppTestSupport.logIn;
import static com.dravatec.AppTestSupport.selectMenuItem;
import static com.dravatec.AppTestSupport.supplyItem;
import static com.dravatec.AppTestSupport.tapTile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.DravaTecMainActivity;
import com.dravatec.activities.FirstTimeEmailActivity;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.raltalor.clinic.android.activities.PinLoginActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Log in to the main grid, About, sync with the server, log out the user, log out the facility;
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncLogoutTest {

    /**
     * Grid labels in adapter order. The comparison is by position, so reordering the menu fails
     * the first test.
     */
    private static final String[] CELLS = {"Make a sale", "Receive and manage inventory", "Clinical tools",
        "General reports", "Financial reports PIN required"};

    @Before
    public void setUp() {
        // Resetting both before and after a test means it neither inherits singletons, databases
        // or server state from an earlier test nor leaves its own behind.
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    // ---- jobs

    @Test
    public void userLogsInWithPinToTheMainGrid() throws Exception {
        AppTestSupport.setUpShop();
        Activity main = logIn("cashier", "4321");
        // PullToRefreshGridView wraps the real grid, and only the inner view returned by
        // getRefreshableView has the adapter holding the labels.
        GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.gridView1)).getRefreshableView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add((String) grid.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList(CELLS), labels);
        // The adapter check alone would pass with an empty screen, so each label must also appear
        // in the text actually laid out under the decor view.
        String text = AppTestSupport.screenText(main.getWindow().getDecorView());
        for (String cell : CELLS) {
            assertTrue(text, text.contains(cell));
        }
        // Position 2 is "Clinical tools", which is disabled for this cashier.
        assertFalse(grid.getAdapter().isEnabled(2));
        Metadata md = Metadata.getInstance(ReadOnlyDatabaseHandler.getInstance(main));
        // A successful login stores the user's id in Metadata. The cashier is id 1, and logging
        // out resets it to 0, as a later test checks.
        assertEquals(1L, (long) md.getUserID().val());
    }

    @Test
    public void aboutButtonShowsTheAboutPage() throws Exception {
        AppTestSupport.setUpShop();
        // The launcher intent opens the PIN lock screen, where the About button sits.
        Activity lock = AppTestSupport.launch(AppTestSupport.launcherIntent());
        lock.findViewById(R.id.about_button).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) dialog.findViewById(R.id.about_web_view);
        // The shadow WebView renders nothing and only records the last URL it was asked to load,
        // so the asset file is checked separately below.
        assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
        InputStream page = lock.getAssets().open("about.html");
        assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("DravaTec"));
    }

    @Test
    public void pullToRefreshPushesTheNewItemAndAnotherDeviceOfTheFacilityPullsIt() throws Exception {
        Facility.Id facilityId = AppTestSupport.setUpShop();
        registerShopOnServer(facilityId);
        // The upload map is captured before the sync so newUploadIsADatabase can tell which
        // entries this sync added.
        Map<String, byte[]> uploadsBefore = AppTestSupport.server().uploads();

        // Device A: a new item, then pull-to-refresh on the main grid.
        Activity main = logIn("cashier", "4321");
        addSupplyItem(facilityId, "Panadol");
        pullToRefreshAndWait(main);
        assertEquals("Sync finished", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        SupplyItem pushed = onlySupplyItem(facilityId);
        // A null sync type means the item has no change still waiting to be pushed. Before the
        // sync it was "ADD", as the offline test shows.
        assertNull(pushed.getSyncType());
        assertTrue("a backup was uploaded", newUploadIsADatabase(uploadsBefore));
        // After a successful upload no backup copy may remain in the databases directory.
        assertEquals("uploaded backups are removed", 0, backupFiles().size());

        // Device B: a new database of the same facility gets the item on its own sync; the pull
        // passes the etag check (the sync reports success).
        AppTestSupport.newDevice();
        // The fresh device is set up as the same facility, so facilityId from device A still
        // applies to it.
        AppTestSupport.setUpShop();
        Activity mainB = logIn("cashier", "4321");
        // The item must be absent before the pull, so anything found afterwards can only have come
        // from the server.
        assertTrue(ReadOnlyDatabaseHandler.getInstance(mainB).getAllSupplyItems(facilityId, true, false).isEmpty());
        pullToRefreshAndWait(mainB);
        assertEquals("Sync finished", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        SupplyItem pulled = onlySupplyItem(facilityId);
        assertEquals("Panadol", pulled.getName());
        // Matching ids show the pulled row is the same item, not a second copy.
        assertEquals(pushed.getId(), pulled.getId());
        assertEquals(pushed.getPrice(), pulled.getPrice());
        assertNull(pulled.getSyncType());
        // and the sale screen opened from the grid lists it.
        ArrayList<SupplyItem> forSale = tapTile(mainB, "Make a sale")
                .getParcelableArrayListExtra(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
        // tapTile returns the intent the sale tile started, and that intent carries the facility's
        // items in EXTRA_SUPPLY_ITEMS.
        assertEquals(1, forSale.size());
        assertEquals("Panadol", forSale.get(0).getName());
    }

    @Test
    public void logOutUserFromTheMenuAsksForThePinAgain() throws Exception {
        AppTestSupport.setUpShop();
        Activity main = logIn("cashier", "4321");
        // The menu action does not log out directly. It returns a restart intent flagged with
        // "finishUser".
        Intent restart = selectMenuItem(main, R.id.action_logout_user, "Log out user");
        assertTrue(restart.getBooleanExtra("finishUser", false));

        // An activity launched with that flag finishes at once and starts the next screen, which
        // the test picks up with waitForStarted.
        Activity finishing = AppTestSupport.launch(restart);
        assertTrue(finishing.isFinishing());
        Intent next = AppTestSupport.waitForStarted(finishing);
        assertEquals(PinLoginActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = AppTestSupport.launch(next);
        // Unlike a facility logout, the lock screen stays put and asks for the PIN instead of
        // moving on to setup.
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertTrue(lock.findViewById(R.id.pin).isShown());
        Metadata md = Metadata.getInstance(ReadOnlyDatabaseHandler.getInstance(lock));
        assertEquals(0L, (long) md.getUserID().val());
    }

    @Test
    public void logOutFacilityBacksUpAndRemovesTheDatabaseAndStartsOver() throws Exception {
        AppTestSupport.setUpShop();
        Activity main = logIn("cashier", "4321");
        // Facility 7 is the id this test takes setUpShop to create. One item is added so the
        // backup has a row to count.
        addSupplyItem(new Facility.Id(7), "Panadol");
        Intent restart = selectMenuItem(main, R.id.action_logout_facility, "Log out facility");
        assertTrue(restart.getBooleanExtra("finishFacility", false));

        Activity finishing = AppTestSupport.launch(restart);
        assertTrue(finishing.isFinishing());
        // Exactly one backup copy is written before the database is removed.
        List<File> backups = backupFiles();
        assertEquals(1, backups.size());
        // The backup is opened read-only and closed in finally, so a failed count cannot leave the
        // file open.
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(backups.get(0).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(1L, DatabaseUtils.queryNumEntries(backup, "dravatec_supply_items"));
        } finally {
            backup.close();
        }

        Intent next = AppTestSupport.waitForStarted(finishing);
        assertEquals(PinLoginActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = AppTestSupport.launch(next);
        // With no facility left, the lock screen goes straight on to the first-time setup screen.
        Intent setup = AppTestSupport.waitForStarted(lock);
        assertEquals(FirstTimeEmailActivity.class.getName(), setup.getComponent().getClassName());
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(lock);
        assertNull(db.getFacility(new Facility.Id(7)));
        assertTrue(db.getAllSupplyItems(new Facility.Id(7), true, false).isEmpty());
    }

    // ---- rules

    @Test
    public void wrongPinIsRefused() throws Exception {
        AppTestSupport.setUpShop();
        Activity lock = AppTestSupport.launch(AppTestSupport.launcherIntent());
        ((EditText) lock.findViewById(R.id.username)).setText("cashier");
        ((EditText) lock.findViewById(R.id.pin)).setText("1111");
        lock.findViewById(R.id.go_button).performClick();

        // A wrong PIN only shows an alert. Nothing is started and the lock screen stays open.
        assertEquals("Incorrect Login!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void adminLogsInWithThePinTheServerSentAsABcryptHash() throws Exception {
        AppTestSupport.setUpShop();
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // jBCrypt's salt gives a hash beginning with "$2a". Dropping its first three characters
        // and prepending "$2y" turns "$2a$04$…" into "$2y$04$…", the form the server sends. Cost 4
        // keeps hashing fast, and the login below shows the app accepts this prefix.
        String hash = "$2y" + BCrypt.hashpw("1234", BCrypt.gensalt(4)).substring(3);
        // The admin is stored as id 3 with the hash in place of a PIN, the way a server sync would
        // store it.
        db.updateAdminUser(new AdminUser(new AdminUser.Id(3), "admin@shop.test", "0712345678", "admin", hash, "EDIT"));

        logIn("admin", "1234");
        Metadata saved = Metadata.getInstance(ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication()), true);
        assertTrue(saved.isUserAdmin());
        assertEquals(new AdminUser.Id(3), saved.getUserID());
    }

    @Test
    public void upClosesTheScreen() throws Exception {
        AppTestSupport.setUpShop();
        Activity main = logIn("cashier", "4321");
        // An ActionMenuItem with android.R.id.home stands for the action bar's Up button.
        // Returning true means the activity handled it.
        assertTrue(((SherlockActivity) main).onOptionsItemSelected(
                new ActionMenuItem(main, 0, android.R.id.home, 0, 0, "Up")));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backgroundSyncIsScheduledEveryPeriodAndItsJobSyncs() throws Exception {
        Facility.Id facilityId = AppTestSupport.setUpShop();
        registerShopOnServer(facilityId);
        // It starts once per process, so one that an earlier test started is stopped first.
        Field field = Util.class.getDeclaredField("sBackgroundSync");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((ScheduledExecutorService) field.get(null)).shutdownNow();
            field.set(null, null);
        }
        Activity main = logIn("cashier", "4321");

        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field.get(null);
        assertNotNull("started by the main screen", executor);
        // Its one thread is a daemon, and waits out the period before the first run.
        Thread worker = executor.submit(Thread::currentThread).get();
        assertTrue(worker.isDaemon());
        // TIMED_WAITING shows the worker is sleeping out the delay before the scheduled job, not
        // running it.
        AppTestSupport.waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING);

        // The period is long, so the scheduled job is run now, on that worker thread.
        addSupplyItem(facilityId, "Panadol");
        // peek returns the queued periodic task without removing it. Submitting it runs it
        // immediately on the worker, and get waits for it and rethrows any failure.
        executor.submit(executor.getQueue().peek()).get();
        assertNull("the push was accepted", onlySupplyItem(facilityId).getSyncType());
    }

    @Test
    public void syncWithoutTheServerShowsTheConnectionError() throws Exception {
        AppTestSupport.setUpShop();
        Activity main = logIn("cashier", "4321");
        // Binding port 0 gets a free port, and closing it at once leaves a port with no listener,
        // so the sync's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PublicProcs.server_address = "http://localhost:" + closed.getLocalPort() + "/";
        addSupplyItem(new Facility.Id(7), "Panadol");
        pullToRefreshAndWait(main);
        assertEquals("Internet Connection Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The failed push leaves the item marked "ADD", so a later sync would send it again.
        assertEquals("ADD", onlySupplyItem(new Facility.Id(7)).getSyncType());
    }

    // ---- helpers

    /**
     * The admin and the facility of setUpShop registered on the server with the app's own calls
     * (the admin once per server, the facility as RegisterFacility posts it).
     */
    private static void registerShopOnServer(Facility.Id facilityId) throws Exception {
        // The admin is registered only once per server. CheckIfAdminUserExists throws
        // MitiServerErrorException while it is absent, and only then is the admin created.
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        FacilityRegistration sy = new FacilityRegistration(app);
        try {
            sy.CheckIfAdminUserExists("admin@shop.test");
        } catch (SyncActivity.MitiServerErrorException notYet) {
            AppTestSupport.adminOnServer("admin@shop.test", "admin", "1234");
        }
        // The facility is read and registered within one transaction. end() in finally runs even
        // when registration throws.
        DatabaseHandler.Transaction txn = db.new Transaction();
        try {
            sy.register(db.getFacility(facilityId, txn.dbConn()), db, txn.dbConn());
        } finally {
            txn.end();
        }
    }

    /** Reaches SyncActivity's protected facility registration. */
    private static class FacilityRegistration extends SyncActivity {
        /**
         * Uses SyncActivity's Context constructor, so no activity needs to be launched.
         */
        FacilityRegistration(Context context) {
            super(context);
        }

        /**
         * Passes straight through to the protected RegisterFacility so this test class can call
         * it.
         */
        void register(Facility facility, DatabaseHandler db, SQLiteDatabase txn) throws MitiServerErrorException {
            RegisterFacility(facility, db, txn);
        }
    }

    private static void addSupplyItem(Facility.Id facilityId, String name) {
        // Every item uses the same fixed details and no supplier. Only the facility and the name
        // vary.
        addItemInStock(supplyItem(facilityId, Supplier.Id.NULL, name, "500mg", "GSK", "Analgesic", 40.0, 12.5, 8.0));
    }

    private static SupplyItem onlySupplyItem(Facility.Id facilityId) {
        List<SupplyItem> items = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication())
                .getAllSupplyItems(facilityId, true, false);
        // Each caller expects exactly one item in the facility. Finding none or several fails
        // here, before any field is read.
        assertEquals(1, items.size());
        return items.get(0);
    }

    /**
     * A user's pull on the grid: down, a slow drag of 600 px, up; then waits for the sync's alert
     * and the grid shown again.
     */
    private static void pullToRefreshAndWait(Activity main) {
        PullToRefreshGridView ptr = (PullToRefreshGridView) main.findViewById(R.id.gridView1);
        // Clearing the recorded dialogs makes the wait below see only the alert from this sync,
        // not one from earlier in the test.
        ShadowAlertDialog.reset();
        long down = SystemClock.uptimeMillis();
        // The pull starts mid-width, 10 px from the top edge of the grid.
        float x = ptr.getWidth() / 2f;
        float y = 10f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sixty moves of 10 px, 1 ms apart in event time, drag the finger 600 px down. The release
        // is stamped 700 ms after the press.
        for (int dy = 10; dy <= 600; dy += 10) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(down, down + dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, y + 600, 0));
        // The refresh must start on release. Otherwise the wait below would only time out.
        assertTrue("the pull started a refresh", ptr.isRefreshing());
        // A sync is done when its alert has been shown, the refresh indicator has stopped and the
        // main layout is visible again.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !ptr.isRefreshing()
                && main.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
    }

    /** Backup copies waiting for upload in the databases directory. */
    private static List<File> backupFiles() {
        List<File> files = new ArrayList<File>();
        // The parent of the database path is the app's databases directory, where the backups are
        // kept.
        File dir = RuntimeEnvironment.getApplication().getDatabasePath("dravatec_db").getParentFile();
        for (File f : dir.listFiles()) {
            // Backups are named after the database with a "dravatec_db-" prefix. SQLite's own
            // "dravatec_db-journal" shares that prefix, so it is excluded.
            if (f.getName().startsWith("dravatec_db-") && !f.getName().equals("dravatec_db-journal")) {
                files.add(f);
            }
        }
        return files;
    }

    /** True when the server holds an upload not there before whose content is a gzipped SQLite file. */
    private static boolean newUploadIsADatabase(Map<String, byte[]> before) throws Exception {
        for (Map.Entry<String, byte[]> upload : AppTestSupport.server().uploads().entrySet()) {
            // Values are compared by reference. A key missing before yields null, so a new upload
            // counts, and so does a key re-uploaded with a new array. Only the first such entry is
            // examined.
            if (before.get(upload.getKey()) != upload.getValue() && upload.getKey().startsWith("dravatec_db-")) {
                // The upload is gunzipped and its first 15 bytes are compared with the start of
                // the SQLite file header.
                byte[] head = new GZIPInputStream(new ByteArrayInputStream(upload.getValue())).readNBytes(15);
                return "SQLite format 3".equals(new String(head, StandardCharsets.US_ASCII));
            }
        }
        return false;
    }

}
