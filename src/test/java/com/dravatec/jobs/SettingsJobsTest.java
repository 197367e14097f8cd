/*
 * Robolectric tests that drive the settings screen reached from the main grid's menu: PIN change
 * against the test HTTP server, database export by email, import that replaces the live database,
 * the admin-only switches and the info entry. Each test builds a shop with setUpShop, logs in,
 * opens settings through openSettings and acts on rows with clickPreference, which finds the row
 * in the list adapter and taps it as a finger would. The post and get helpers talk to
 * AppTestSupport.server() to seed or read the server's copy of the app users, and
 * pickFileForImport plays the file picker's answer back into the settings activity.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.addItemInStock;
import static com.dravatec.AppTestSupport.addSupplier;
import static com.dravatec.AppTestSupport.changeLog;
import static com.dravatec.AppTestSupport.logIn;
import static com.dravatec.AppTestSupport.placeOrderInDb;
import static com.dravatec.AppTestSupport.selectMenuItem;
import static com.dravatec.AppTestSupport.setText;
import static com.dravatec.AppTestSupport.supplyItem;
import static com.dravatec.AppTestSupport.tapTile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.CreatePurchaseOrderActivity3;
import com.dravatec.activities.ReceivePurchaseOrderActivity;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.clinic.android.preferences.AppPreferencesActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main grid's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Resetting before and after each test keeps state from leaking: the import test swaps the
     * database file and marks the process killed, and others change PINs and switches.
     */
    @Before
    public void setUp() {
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    /**
     * The server copy is seeded with the same 4321 PIN the device holds, so the server accepts the
     * old PIN and the change goes through on both sides.
     */
    @Test
    public void changePinSendsTheNewPinToTheServerAndTheNextLoginTakesIt() throws Exception {
        AppTestSupport.setUpShop();
        // The server holds the app user as registering it leaves it.
        post("openmrs/addappuser/", "app_user_id=1&app_user_username=cashier&app_user_passcode=4321"
                + "&app_user_facility_id=7&app_user_sync_type=ADD");

        // The dialog is filled and submitted by changeCashierPin, which returns without waiting;
        // the success toast is the signal that the round trip has finished.
        AppPreferencesActivity settings = openSettings(logIn("cashier", "4321"));
        AlertDialog dialog = changeCashierPin(settings);
        AppTestSupport.waitFor(() -> "Password was successfully changed".equals(ShadowToast.getTextOfLatestToast()));

        // The server lists app users per facility, here facility 7 as posted above, and must now
        // hold 654321.
        assertTrue(get("openmrs/getappusers/7/xml/").contains("<app_user_passcode>654321</app_user_passcode>"));
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // Id 1 is the same app_user_id that was posted to the server, so both sides describe one
        // user.
        assertEquals("654321", db.getAppUser(new AppUser.Id(1)).getPasscode());
        // The lock screen opens the main grid for the new PIN (logIn fails otherwise).
        logIn("cashier", "654321");
    }

    @Test
    public void exportCopiesTheDatabaseToTheAttachmentsAndEmailsIt() throws Exception {
        AppTestSupport.setUpShop();
        AppPreferencesActivity settings = openSettings(logIn("cashier", "4321"));
        clickPreference(settings, "export_db");

        // The export starts a chooser, and the email itself is the intent wrapped in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("admin@shop.test", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.dravatec.fileprovider", uri.getAuthority());
        String name = uri.getLastPathSegment();
        // The name is the facility name, today's date as Util.dateAsString writes it, then hours
        // and minutes such as 14h5m, and the .db suffix.
        assertTrue(name, name.matches("Corner Shop-" + Util.dateAsString(DateTime.now()) + "-\\d+h\\d+m\\.db"));
        assertEquals("Acmecare database export " + name, email.getStringExtra(Intent.EXTRA_SUBJECT));

        // The file behind the FileProvider URI lies in the attachments folder under the URI's last
        // segment, so the test opens it directly as a SQLite file.
        File copy = new File(Util.getAttachmentsPath(settings), name);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT facility_name FROM dravatec_facilities", null);
                Cursor m = db.rawQuery("SELECT metadata_user_id FROM dravatec_metadata", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Corner Shop", c.getString(0));
            // The login just before the export is in the copy too.
            assertTrue(m.moveToFirst());
            // Metadata user 1 is the cashier whose login came just before the export.
            assertEquals("1", m.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void importReplacesTheLiveDatabaseWithAnExportedOneAndKeepsABackup() throws Exception {
        Facility.Id facility = AppTestSupport.setUpShop();
        AppPreferencesActivity settings = openSettings(logIn("admin", "1234"));
        clickPreference(settings, "export_db");
        // The exported file's name is kept so the same file can be handed back to the import
        // below.
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String exported = email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getLastPathSegment();
        // A change after the export, which the import must undo.
        clickPreference(settings, "only_admin_can_modify_item_quantities");
        assertEquals("true", ReadOnlyDatabaseHandler.getInstance(settings)
                .getSettingsValue(facility, "only_admin_can_modify_item_quantities"));

        // The picker hands back a file:// URI: reading a content URI's stream under Robolectric
        // needs java.io opened to it (--add-opens), which the build does not do.
        pickFileForImport(settings, Uri.fromFile(new File(Util.getAttachmentsPath(settings), exported)));

        // The import ends by killing the process; under Robolectric this is only recorded, so the
        // test can go on.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The old live database is kept beside it as dravatec_db followed by a stamp ending in
        // hours and minutes, and exactly one such backup must exist.
        File[] backups = settings.getDatabasePath("dravatec_db").getParentFile()
                .listFiles((dir, n) -> n.matches("dravatec_db-.*-\\d+h\\d+m"));
        assertEquals(1, backups.length);
        // The app starts again on the imported database.
        AppTestSupport.resetApp();
        logIn("admin", "1234");
        assertEquals("false", ReadOnlyDatabaseHandler.getInstance(settings)
                .getSettingsValue(facility, "only_admin_can_modify_item_quantities"));
    }

    @Test
    public void adminOnlySwitchesStopOtherUsersFromEditingAQuantityAndReceiving() throws Exception {
        Facility.Id facility = AppTestSupport.setUpShop();
        Supplier supplier = addSupplier(facility, "Medisupply", "orders@medisupply.test", "email");
        SupplyItem item = addItemInStock(supplyItem(facility, supplier.getId(), "Paracetamol", "", "", "", 40.0, 10.0, 0.0));
        AppPreferencesActivity settings = openSettings(logIn("admin", "1234"));
        // Both switches are turned on as admin; the checkbox state confirms that the tap reached
        // the preference.
        clickPreference(settings, "only_admin_can_modify_item_quantities");
        assertTrue(((CheckBoxPreference) settings.findPreference("only_admin_can_modify_item_quantities")).isChecked());
        clickPreference(settings, "only_admin_can_receive_reorder_items");

        // Logging in as the cashier makes the switches apply; the list holds the single stocked
        // item once its adapter is filled.
        Activity inventory = AppTestSupport.launch(tapTile(logIn("cashier", "4321"), "Receive and manage inventory"));
        ListView list = (ListView) inventory.findViewById(R.id.inventory_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The item click starts the edit screen for a result, which is launched from the recorded
        // intent.
        list.performItemClick(null, 0, 0);
        Activity edit = AppTestSupport.launch(shadowOf(inventory).getNextStartedActivityForResult().intent);

        EditText quantity = (EditText) edit.findViewById(R.id.txtInventoryAddItemQuantity);
        // A touch-down on the quantity field is what raises the denial; typing is never reached
        // through touch.
        quantity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Access denied", shadowOf(denied).getTitle().toString());
        assertEquals("You must be an administrator to edit the supply quantity", shadowOf(denied).getMessage().toString());
        // Setting the text in code bypasses the touch check, yet the saved quantity below stays at
        // 40, so the save step also ignores the quantity for a non-admin.
        quantity.setText("55");
        setText(edit, R.id.txtInventoryAddItemBrand, "Panadol");
        edit.findViewById(R.id.btnAddNewInventoryItemToStock).performClick();
        AppTestSupport.waitFor(edit::isFinishing);
        // The other edits are saved; the quantity stays, and no stock change is booked.
        SupplyItem after = ReadOnlyDatabaseHandler.getInstance(edit).getSupplyItem(item.getId());
        assertEquals("Panadol", after.getBrand());
        assertEquals(40.0, after.getQuantity(), 0.0);
        // The change log still holds one entry, the one present before the edit, so saving created
        // no stock movement.
        assertEquals(1, changeLog(facility, item.getId()).size());

        // Receiving a placed order: refused to the user, open to the administrator.
        Activity order = AppTestSupport.launch(new Intent(edit, CreatePurchaseOrderActivity3.class)
                .putExtra("purchase_order", placeOrderInDb(facility, supplier, "OPEN", item, 5.0)));
        // Earlier started intents are cleared so the assertNull below sees only what the receive
        // button starts.
        shadowOf(order).clearNextStartedActivities();
        order.findViewById(R.id.receive_items).performClick();
        assertEquals("Access denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(order).getNextStartedActivity());
        // Logging in as admin while the order screen stays open shows that the check reads the
        // current user at click time.
        logIn("admin", "1234");
        shadowOf(order).clearNextStartedActivities();
        order.findViewById(R.id.receive_items).performClick();
        assertEquals(ReceivePurchaseOrderActivity.class.getName(),
                shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoEntryShowsTheAppNameAndVersion() throws Exception {
        AppTestSupport.setUpShop();
        AppPreferencesActivity settings = openSettings(logIn("cashier", "4321"));
        Preference info = settings.findPreference("info");
        // The title is the app_name string followed by " v1.0(1)".
        assertEquals(settings.getString(R.string.app_name) + " v1.0(1)", info.getTitle().toString());
    }

    // ---- rules the jobs rest on

    @Test
    public void pinChangeShowsTheFirstCheckThatFailsAndChangesNothing() throws Exception {
        AppTestSupport.setUpShop();
        AppPreferencesActivity settings = openSettings(logIn("cashier", "4321"));
        clickPreference(settings, "change_password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[][] attempts = {
                {"1111", "654321", "654321", "The old password was entered incorrectly"},
                {"4321", "65432", "654321", "Please enter a valid new user pin with 6 or more numbers"},
                {"4321", "654321", "65432", "Please re-enter your new pin to continue"},
                {"4321", "654321", "654322", "The two PINS dont match, please re-enter them again!"},
        };
        for (String[] attempt : attempts) {
            // The fields are found again for each attempt in the same open dialog, in the order
            // old, new, confirm.
            List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
            for (int i = 0; i < 3; i++) {
                fields.get(i).setText(attempt[i]);
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.waitFor(() -> true);
            String shown = AppTestSupport.screenText(dialog.getWindow().getDecorView());
            assertTrue(shown, shown.contains(attempt[3]));
            // Only the current attempt's message may be on screen, so a message from an earlier
            // attempt must not stay behind.
            for (String[] other : attempts) {
                assertEquals(other == attempt, shown.contains(other[3]));
            }
        }
        // After four failures the dialog is still open and the stored PIN is untouched.
        assertTrue(dialog.isShowing());
        assertEquals("4321", ReadOnlyDatabaseHandler.getInstance(settings).getAppUser(new AppUser.Id(1)).getPasscode());
    }

    /**
     * The server holds 9999 while the device holds 4321, so the server rejects the old PIN sent
     * with the change.
     */
    @Test
    public void pinChangeRefusedByTheServerKeepsTheOldPinOnTheDevice() throws Exception {
        AppTestSupport.setUpShop();
        // The server holds another PIN for the user, so it refuses the old one.
        post("openmrs/addappuser/", "app_user_id=1&app_user_username=cashier&app_user_passcode=9999"
                + "&app_user_facility_id=7&app_user_sync_type=ADD");
        AppPreferencesActivity settings = openSettings(logIn("cashier", "4321"));
        AlertDialog dialog = changeCashierPin(settings);
        // The wait ends when the latest dialog is neither the PIN dialog nor the progress dialog
        // shown during the request, which leaves the error alert.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertEquals("4321", ReadOnlyDatabaseHandler.getInstance(settings).getAppUser(new AppUser.Id(1)).getPasscode());
        // The refusal leaves the server's PIN as it was too.
        assertTrue(get("openmrs/getappusers/7/xml/").contains("<app_user_passcode>9999</app_user_passcode>"));
    }

    /**
     * The group keyed "parent" holds nothing when nobody is logged in, only the PIN change for the
     * cashier, and the PIN change plus three switches for the admin.
     */
    @Test
    public void changePinNeedsALoggedInUserAndTheSwitchesAnAdministrator() throws Exception {
        AppTestSupport.setUpShop();
        // From the lock screen's menu, with nobody logged in.
        AppPreferencesActivity settings = openSettings(AppTestSupport.launch(AppTestSupport.launcherIntent()));
        assertEquals(Arrays.asList(), keysIn(settings, "parent"));

        settings = openSettings(logIn("cashier", "4321"));
        assertEquals(Arrays.asList("change_password"), keysIn(settings, "parent"));

        settings = openSettings(logIn("admin", "1234"));
        assertEquals(Arrays.asList("change_password", "only_admin_can_modify_item_quantities",
                "only_admin_can_receive_reorder_items", "only_admin_can_see_financial_reports"), keysIn(settings, "parent"));
    }

    /**
     * Two bad inputs: plain text, and a valid SQLite file that lacks the app's tables.
     */
    @Test
    public void importRefusesAFileThatIsNotTheAppsDatabase() throws Exception {
        Facility.Id facility = AppTestSupport.setUpShop();
        AppPreferencesActivity settings = openSettings(logIn("admin", "1234"));
        File text = new File(settings.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "Paracetamol 40\nAmoxil 12\n".getBytes(StandardCharsets.UTF_8));
        File otherDb = new File(settings.getCacheDir(), "contacts.db");
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(otherDb, null);
        other.execSQL("CREATE TABLE contacts(name TEXT)");
        other.close();

        for (File file : new File[] {text, otherDb}) {
            pickFileForImport(settings, Uri.fromFile(file));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Unsuccessful import", shadowOf(alert).getTitle().toString());
            assertEquals("Selected file is not a valid Acmecare database", shadowOf(alert).getMessage().toString());
            alert.dismiss();
        }
        // A refused import must neither kill the process nor touch the live data.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("Corner Shop", ReadOnlyDatabaseHandler.getInstance(settings).getFacility(facility).getName());
    }

    // ---- helpers

    /** Opens the PIN change from the settings and asks to change the cashier's 4321 to 654321. */
    private static AlertDialog changeCashierPin(AppPreferencesActivity settings) {
        // The fields are filled as old, new, confirm; the caller waits for the result, since
        // success and refusal end differently.
        clickPreference(settings, "change_password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
        fields.get(0).setText("4321");
        fields.get(1).setText("654321");
        fields.get(2).setText("654321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The keys of the preferences directly inside the group, in order. */
    static List<String> keysIn(AppPreferencesActivity settings, String group) {
        // The cast fails if the key names a plain preference, and findPreference returns null for
        // an unknown key, so the loop would throw.
        PreferenceGroup parent = (PreferenceGroup) settings.findPreference(group);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            keys.add(parent.getPreference(i).getKey());
        }
        return keys;
    }

    /** Confirms the import and hands the file back as the file picker would. */
    static void pickFileForImport(AppPreferencesActivity settings, Uri file) {
        // The import first asks for confirmation, then starts a chooser for a result that wraps an
        // ACTION_GET_CONTENT intent.
        clickPreference(settings, "import_db");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to continue?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> true);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        Intent getContent = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // The result is delivered against the chooser intent, since that is the one started for a
        // result, carrying the given URI as its data.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        AppTestSupport.waitFor(() -> true);
    }


    /** Picks the settings item of the main grid's menu and opens the screen it starts. */
    static AppPreferencesActivity openSettings(Activity screen) throws Exception {
        // The menu item is selected on the given screen and the activity it starts is launched and
        // cast to the settings activity.
        return (AppPreferencesActivity) AppTestSupport.launch(selectMenuItem(screen, R.id.action_app_settings, "Settings"));
    }

    /** Clicks the preference's row in the settings list, as a finger would. */
    @SuppressWarnings("deprecation")
    static void clickPreference(PreferenceActivity settings, String key) {
        // Rows are matched by identity because the list flattens the preference tree, category
        // rows included, so a row's position differs from the preference's index in its group.
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppTestSupport.waitFor(() -> true);
                return;
            }
        }
        // Reached when the key names no shown preference, such as a switch hidden for a non-admin.
        throw new AssertionError("no row for " + key);
    }

    /**
     * Collects EditTexts depth-first in child order, which is the order the PIN dialog's old, new
     * and confirm fields are read in.
     */
    static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<EditText>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * setDoOutput turns the request into a POST; the form is sent as UTF-8 url-encoded text and
     * the reply is returned as a string.
     */
    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    static String get(String path) throws Exception {
        // A plain GET on the same base URL, read through the shared reader.
        return read((HttpURLConnection) new URL(AppTestSupport.server().baseUrl() + path).openConnection());
    }

    /**
     * getInputStream throws on an HTTP error status, so a failing server call fails the test
     * instead of returning an empty body.
     */
    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
