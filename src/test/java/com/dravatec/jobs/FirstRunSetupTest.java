/*
 * Drives the app's first-run screens under Robolectric and checks what the device database and the
 * server end up holding. The flows run from the launcher through the e-mail screen, then admin
 * registration or login, then the facility choice or facility registration, and finally user
 * registration from the lock screen. Every test starts and ends with AppTestSupport.resetApp, so
 * each begins on a new database. AppTestSupport.newDevice inside a test moves to another device,
 * and records the server got earlier still come back from it. The private helpers at the end chain
 * the screens in the order the app opens them: each one clicks, takes the started intent, asserts
 * its target class and launches it, so a later helper relies on every earlier step passing.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.adminOnServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.ChooseFacilityActivity;
import com.dravatec.activities.FirstTimeEmailActivity;
import com.dravatec.activities.LoginAdminUserActivity;
import com.dravatec.activities.RegisterAdminInfoActivity;
import com.dravatec.activities.RegisterFacilityActivity;
import com.dravatec.activities.RegisterUserActivity;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.XMLParser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.clinic.android.activities.PinLoginActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * First-run setup against the stand-in server, from the launcher on a new database or
 * from the screen a job starts on with the state the earlier jobs leave.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSetupTest {

    /**
     * Resets before each test, so the launcher in every helper meets the new database that their
     * "on a new database" steps expect.
     */
    @Before
    public void setUp() {
        AppTestSupport.resetApp();
    }

    /**
     * Resets after the test as well, so rows, metadata or settings a test leaves behind do not
     * reach whatever runs next.
     */
    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    /** On a new database the launcher seeds the lookup tables and opens first-run setup. */
    @Test
    public void launcherSeedsCountriesAndFacilityTypesThenAsksForTheAdminEmail() throws Exception {
        // Only the launcher run inside emailScreen seeds the lookup tables, so the database is
        // read after it and not before.
        emailScreen();
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // OR-ing over every country sets the flag once any row pairs KE with KES; a KE row with
        // another currency code does not count.
        boolean kenya = false;
        for (Country c : db.getAllCountries()) {
            kenya |= "KE".equals(c.getCode()) && "KES".equals(c.getCurrencyCode());
        }
        assertTrue(kenya);
        // Only checks that some facility types exist, not which ones or how many.
        assertTrue(db.getAllFacilityTypes().size() > 0);
    }

    /** A new administrator registers on a new device; the facility choice opens. */
    @Test
    public void newAdministratorIsRegisteredOnTheServerAndTheDevice() throws Exception {
        // Reaches the admin info screen through the e-mail screen's new_user button with this
        // address.
        Activity admin = registerAdminInfoScreen("j2@shop.test");
        // PIN and confirmation are the same, so the form's match check passes and registration
        // goes ahead.
        fillAdminInfo(admin, "0722000002", "owner", "246810", "246810");
        admin.findViewById(R.id.btnRegisterUser).performClick();

        // The next intent is taken only after the click's registration work, so a failed
        // registration leaves nothing to take here.
        Intent choose = AppTestSupport.waitForStarted(admin);
        assertEquals(ChooseFacilityActivity.class.getName(), choose.getComponent().getClassName());
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The device records the new admin's id in its metadata. The stored admin row is read back
        // by that id, and the same id, as a string, must travel to the facility choice as the
        // admin_user_id extra.
        AdminUser.Id adminId = Metadata.getInstance(db, true).getAdminUserID();
        AdminUser stored = db.getAdminUser(adminId);
        assertEquals("owner", stored.getUsername());
        assertEquals("0722000002", stored.getPhone());
        assertEquals(adminId.toString(), choose.getStringExtra("admin_user_id"));
        // The server knows the admin: the app's own lookup finds the username.
        SyncActivity.Result known = new SyncActivity(admin).CheckIfAdminUserExists("j2@shop.test");
        // The result field carries the username the server returned for the address.
        assertEquals("owner", known.result);
    }

    /** The two PINs must match. */
    @Test
    public void mismatchedPinsAreRefused() throws Exception {
        // Same path as the registration test, with its own address.
        Activity admin = registerAdminInfoScreen("j2-pins@shop.test");
        // The confirmation differs from the PIN only in its last digit: 246810 against 246811.
        fillAdminInfo(admin, "0722000003", "owner", "246810", "246811");
        admin.findViewById(R.id.btnRegisterUser).performClick();

        // The alert is matched by its title, then its message text is compared exactly.
        assertAlert("Pin Error!!", "The two PINS dont match, please re-enter them again!!");
        // After the refusal the confirmation field is cleared, so the user has to type it again.
        assertEquals("", ((TextView) admin.findViewById(R.id.txtConfirmUserPin)).getText().toString());
    }

    /** An administrator known to the server logs in on a new device with the server's PIN check. */
    @Test
    public void existingAdministratorLogsInOnANewDevice() throws Exception {
        // Creates the admin on the server only and returns the server's id; this device has never
        // stored it.
        AdminUser.Id serverId = adminOnServer("j3@shop.test", "manager", "135790");
        Activity login = adminLoginScreen("j3@shop.test");
        // The login screen fills in the username itself from the e-mail entered earlier, before
        // any PIN is typed.
        assertEquals("manager", ((TextView) login.findViewById(R.id.username)).getText().toString());
        ((TextView) login.findViewById(R.id.pin)).setText("135790");
        login.findViewById(R.id.go_button).performClick();

        // Only a PIN the server accepts leads on to the facility choice.
        Intent choose = AppTestSupport.waitForStarted(login);
        assertEquals(ChooseFacilityActivity.class.getName(), choose.getComponent().getClassName());
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The device metadata now holds the server's own id, not a new one, so the admin row was
        // copied from the server.
        assertEquals(serverId, Metadata.getInstance(db, true).getAdminUserID());
        AdminUser stored = db.getAdminUser(serverId);
        assertEquals("j3@shop.test", stored.getEmail());
        // The PIN that passed the server check is also stored on the device as the admin's
        // passcode.
        assertEquals("135790", stored.getPasscode());
    }

    /** The server refuses a wrong PIN, and no screen opens. */
    @Test
    public void wrongAdministratorPinFailsAuthentication() throws Exception {
        // The admin exists on the server with 135790; the PIN typed below is a different one.
        adminOnServer("j3-wrong@shop.test", "manager", "135790");
        Activity login = adminLoginScreen("j3-wrong@shop.test");
        ((TextView) login.findViewById(R.id.pin)).setText("999999");
        login.findViewById(R.id.go_button).performClick();

        assertAlert("Authentication failed", "Wrong password for admin user");
        // No started intent is queued at all, so a refused login opens nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * An administrator with no facility registers one, with a GPS fix; the server holds it and
     * the device stores it with the default unit names, database version 31 and the metadata.
     */
    @Test
    public void newFacilityIsRegisteredOnTheServerAndBecomesThisDevicesFacility() throws Exception {
        // The id is needed later to check the facility's creator and to ask the server for this
        // admin's facility list.
        AdminUser.Id adminId = adminOnServer("j5@shop.test", "owner", "112233");
        Activity form = registerFacilityScreen("j5@shop.test", "112233");
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider has to be enabled before the click, because the button asks that
        // provider for a fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        form.findViewById(R.id.btnGetGPS).performClick();
        // A fix at 36.8219 longitude and -1.2921 latitude, 8 metres accuracy, stamped with the
        // current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(36.8219);
        fix.setLatitude(-1.2921);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to whatever listener the click registered.
        shadowOf(lm).simulateLocation(fix);
        // Runs the main looper so the location callback executes and writes the coordinates into
        // the form.
        shadowOf(Looper.getMainLooper()).idle();
        // The longitude reaches the form as the text "36.8219".
        assertEquals("36.8219", ((TextView) form.findViewById(R.id.txtFacilityGPSLongitude)).getText().toString());
        // Fills in the rest of the form as Kenya, registers it and accepts the welcome alert.
        submitFacility(form, "Hill Pharmacy");

        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The new facility's id is read from the device metadata, which is what makes it this
        // device's facility.
        Facility.Id facilityId = Metadata.getInstance(db, true).getFacilityID();
        Facility stored = db.getFacility(facilityId);
        assertEquals("Hill Pharmacy", stored.getName());
        // Compared within 1e-9, since the value went through text and back to a double.
        assertEquals(36.8219, stored.getGpsLongitude(), 1e-9);
        // The country comes from the Kenya entry that fillFacility selects.
        assertEquals("KE", db.getCountry(stored.getCountryId()).getCode());
        assertEquals(adminId, stored.getCreatorAdminUserId());
        // A new facility is expected to start with 9 unit names and a database version of 31.0.
        assertEquals(9, db.getAllUnitNames(facilityId, false).size());
        assertEquals(31.0, DatabaseHandler.getInstance(RuntimeEnvironment.getApplication())
                .getDatabaseVersion(facilityId).getDatabaseVersion(), 0.0);
        // The server lists the facility under its id for this administrator.
        Document list = new XMLParser().getXmlDocFromUrlSigned(
                PublicProcs.server_address + "openmrs/getfacilities/" + adminId + "/xml/", null);
        // Takes the first facility element only; this admin registered exactly one facility, so
        // that is the one just made.
        Element listed = (Element) list.getElementsByTagName("facility").item(0);
        assertEquals(facilityId.toString(), new XMLParser().getValue(listed, "facility_id"));
        assertEquals("Hill Pharmacy", new XMLParser().getValue(listed, "facility_name"));
    }

    /**
     * On a new device the administrator checks, of the two facilities other devices registered,
     * the one synced; its data comes down and the lock screen follows.
     */
    @Test
    public void chosenFacilityIsRestoredFromTheServer() throws Exception {
        // Registers North Shop on the first device.
        AdminUser.Id adminId = adminOnServer("j4@shop.test", "owner", "224466");
        submitFacility(registerFacilityScreen("j4@shop.test", "224466"), "North Shop");
        // On a second device the same admin registers Lake Shop, and only Lake Shop's data is then
        // pushed with SyncApp. North Shop is registered but never synced.
        AppTestSupport.newDevice();
        submitFacility(registerFacilityScreen("j4@shop.test", "224466"), "Lake Shop");
        DatabaseHandler second = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        Facility.Id facilityId = Metadata.getInstance(second, true).getFacilityID();
        // Syncs through the app's own SyncActivity with the second device's handler, the admin id
        // and Lake Shop's id.
        new SyncActivity(RuntimeEnvironment.getApplication()).SyncApp(second, adminId, facilityId);
        // A third, empty device: whatever the choice screen shows must come from the server.
        AppTestSupport.newDevice();

        Activity choose = chooseFacilityScreen("j4@shop.test", "224466");
        ListView list = (ListView) choose.findViewById(R.id.facilityList);
        // Both facilities of this admin are listed, the synced one and the one never synced.
        assertEquals(2, list.getCount());
        // Clicks the row whose Facility is named Lake Shop; a null view is enough for
        // performItemClick to record the choice.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Lake Shop".equals(((Facility) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        choose.findViewById(R.id.btnSelectFacility).performClick();
        // The restoration alert appears only after the facility's data has come down.
        AlertDialog restored = assertAlert("Successful Restoration", "Thank for you restoring the facility"
                + " details with Miti Health,  please click on O.K. to now login normally.");
        // Accepting the alert is what starts the PIN lock screen.
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent lock = AppTestSupport.waitForStarted(choose);
        assertEquals(PinLoginActivity.class.getName(), lock.getComponent().getClassName());

        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The restored facility becomes this device's facility in its metadata, with the same unit
        // names and version as a newly registered one.
        assertEquals(facilityId, Metadata.getInstance(db, true).getFacilityID());
        assertEquals("Lake Shop", db.getFacility(facilityId).getName());
        assertEquals(9, db.getAllUnitNames(facilityId, false).size());
        assertEquals(31.0, DatabaseHandler.getInstance(RuntimeEnvironment.getApplication())
                .getDatabaseVersion(facilityId).getDatabaseVersion(), 0.0);
    }

    /** The form asks for a name, then for a mobile number valid in the chosen country; nothing is stored. */
    @Test
    public void facilityNeedsANameAndAMobileNumberOfItsCountry() throws Exception {
        adminOnServer("j5-checks@shop.test", "owner", "112233");
        Activity form = registerFacilityScreen("j5-checks@shop.test", "112233");
        // Name left empty while every other field is valid, so only the name check can fail.
        fillFacility(form, "", "0712345678", "Kenyatta Avenue", "00200");
        form.findViewById(R.id.btnRegisterFacility).performClick();
        // Dismissing it leaves only the next alert showing for shownAlert to find.
        assertAlert("Input Error!", "Please enter a valid facility name").dismiss();

        // "12345" is not a valid Kenyan mobile number, so this time the phone check fails.
        fillFacility(form, "Hill Pharmacy", "12345", "Kenyatta Avenue", "00200");
        form.findViewById(R.id.btnRegisterFacility).performClick();
        assertAlert("Input Error!!", "Please enter a valid mobile phone number for Kenya");
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // Neither refused attempt stored a facility.
        assertEquals(0, db.getAllFacilities().size());
    }

    /** The first screen takes only a valid e-mail address. */
    @Test
    public void invalidEmailIsRefusedOnTheFirstScreen() throws Exception {
        Activity first = emailScreen();
        ((TextView) first.findViewById(R.id.email_address)).setText("owner.shop.test");
        first.findViewById(R.id.existing_user).performClick();

        assertAlert("Input Error!", "Please enter a valid email");
        // No intent queued: the refused address opens neither the login screen nor registration.
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    /** A user registered from the lock screen reaches the server and comes back to the device. */
    @Test
    public void newAppUserIsRegisteredOnTheServerAndTheDevice() throws Exception {
        adminOnServer("j6@shop.test", "owner", "336699");
        // Keeps the intent that would open the lock screen, so the test can launch that screen
        // itself.
        Intent lockIntent = submitFacility(registerFacilityScreen("j6@shop.test", "336699"), "River Kiosk");
        Activity form = registerUserScreen(AppTestSupport.launch(lockIntent));
        fillUser(form, "clerk", "555555");
        // Registration goes to the server first; the alert below appears once the device copy is
        // in place.
        form.findViewById(R.id.btnRegisterUser).performClick();

        AlertDialog welcome = assertAlert("Welcome to Miti Health", "Thank you clerk for registering as a user"
                + " with Miti Health, we warmly welcome you please click on O.K. to now login into the system");
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PinLoginActivity.class.getName(), AppTestSupport.waitForStarted(form).getComponent().getClassName());
        // The form must finish once the lock screen starts, so Back from there does not return to
        // it.
        assertTrue("Back from the lock screen must not show the form again", form.isFinishing());
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // Users are looked up by facility id and username.
        AppUser clerk = db.getUser(Metadata.getInstance(db, true).getFacilityID(), "clerk");
        assertEquals("555555", clerk.getPasscode());
        // The row was replaced by the server's copy, which carries no pending sync type.
        assertNull(clerk.getSyncType());
    }

    /** A username already used in this facility is refused before anything is stored. */
    @Test
    public void takenUsernameIsRefused() throws Exception {
        // The shop comes with one app user, "cashier", whose passcode is 4321, as the assertions
        // below show.
        Facility.Id facilityId = AppTestSupport.setUpShop();
        // On a set-up shop the launcher opens the lock screen, and registerUserScreen starts from
        // there.
        Activity form = registerUserScreen(AppTestSupport.launch(AppTestSupport.launcherIntent()));
        fillUser(form, "cashier", "777777");
        form.findViewById(R.id.btnRegisterUser).performClick();

        // The name check against this facility's users runs before any server call or write.
        assertAlert("Input Error!!", "Username already exists. Please enter a new username");
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // Still one user, and cashier's passcode is untouched.
        assertEquals(1, db.getAllAppUsers(facilityId).size());
        assertEquals("4321", db.getUser(facilityId, "cashier").getPasscode());
    }

    /** Without the server the registration stops, and the facility's other users stay. */
    @Test
    public void userRegistrationWithoutTheServerKeepsTheOtherUsers() throws Exception {
        Facility.Id facilityId = AppTestSupport.setUpShop();
        Activity form = registerUserScreen(AppTestSupport.launch(AppTestSupport.launcherIntent()));
        fillUser(form, "clerk", "555555");
        // The address is changed only after the screens were reached through the normal server. A
        // port-1 address on localhost makes the click's connection fail.
        PublicProcs.server_address = "http://localhost:1/";
        form.findViewById(R.id.btnRegisterUser).performClick();

        assertAlert("Internet Connection Error!", "Cannot connect to the Miti Health server, please connect to a"
                + " working Internet connection or recheck your internet connection and try registering again.");
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // A failed registration does not disturb cashier, the facility's only user.
        assertEquals(1, db.getAllAppUsers(facilityId).size());
        assertEquals("4321", db.getUser(facilityId, "cashier").getPasscode());
    }

    /** Without the server the registration stops, and the facility list already stored stays. */
    @Test
    public void facilityRegistrationWithoutTheServerKeepsTheStoredFacilities() throws Exception {
        // Old Shop is registered from the first device, then a new device reaches the same form
        // through login and the facility choice.
        adminOnServer("j5-offline@shop.test", "owner", "447788");
        submitFacility(registerFacilityScreen("j5-offline@shop.test", "447788"), "Old Shop");
        AppTestSupport.newDevice();
        Activity form = registerFacilityScreen("j5-offline@shop.test", "447788");
        fillFacility(form, "Second Shop", "0712345678", "Kenyatta Avenue", "00200");
        // Cuts the server off just before the click, as in the user registration test.
        PublicProcs.server_address = "http://localhost:1/";
        form.findViewById(R.id.btnRegisterFacility).performClick();

        assertAlert("Internet Connection Error!", "Cannot connect to the Miti Health server, please connect to a"
                + " working Internet connection or recheck your internet connection and try registering again.");
        List<Facility> stored = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).getAllFacilities();
        // Only Old Shop, registered on the earlier device, is stored here; the refused Second Shop
        // is not.
        assertEquals(1, stored.size());
        assertEquals("Old Shop", stored.get(0).getName());
    }

    // ---------------------------------------------------------------------------------------------

    /** From the launcher on a new database to the admin login screen, through the e-mail screen. */
    private static Activity adminLoginScreen(String email) throws Exception {
        // The existing_user button is the one that leads to the admin login screen.
        Activity first = emailScreen();
        ((TextView) first.findViewById(R.id.email_address)).setText(email);
        first.findViewById(R.id.existing_user).performClick();
        Intent next = AppTestSupport.waitForStarted(first);
        assertEquals(LoginAdminUserActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    /** The administrator login screens on a new database, then the facility choice they open. */
    private static Activity chooseFacilityScreen(String email, String pin) throws Exception {
        // Needs an admin the server already knows with this PIN; a refused PIN would fail the
        // class assertion.
        Activity login = adminLoginScreen(email);
        ((TextView) login.findViewById(R.id.pin)).setText(pin);
        login.findViewById(R.id.go_button).performClick();
        Intent next = AppTestSupport.waitForStarted(login);
        assertEquals(ChooseFacilityActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    /** The facility choice, then its "register a new facility" button. */
    private static Activity registerFacilityScreen(String email, String pin) throws Exception {
        Activity choose = chooseFacilityScreen(email, pin);
        // Only the register button's started intent is taken, so no facility row is clicked.
        choose.findViewById(R.id.btnRegisterNewFacility).performClick();
        Intent next = AppTestSupport.waitForStarted(choose);
        assertEquals(RegisterFacilityActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    /** Fills the facility form for Kenya, registers it and accepts the welcome; returns the lock screen's intent. */
    private static Intent submitFacility(Activity form, String name) throws Exception {
        // Fixed Kenyan phone, address and postal code; only the name varies. The welcome message
        // embeds the name, which is how the alert is checked.
        fillFacility(form, name, "0712345678", "Kenyatta Avenue", "00200");
        form.findViewById(R.id.btnRegisterFacility).performClick();
        AlertDialog welcome = assertAlert("Welcome to Miti Health", "Thank you for  registering " + name
                + " with Miti Health, we warmly welcome you please click on O.K. to now login as a user");
        // Accepting the welcome is what starts the lock screen, so it has to happen before the
        // intent is taken.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent lock = AppTestSupport.waitForStarted(form);
        assertEquals(PinLoginActivity.class.getName(), lock.getComponent().getClassName());
        return lock;
    }

    /** The lock screen's "register a new user" button. */
    private static Activity registerUserScreen(Activity lock) throws Exception {
        // The lock screen has to be a launched activity whose register button starts
        // RegisterUserActivity.
        lock.findViewById(R.id.btnRegisterFromLoginUser).performClick();
        Intent next = AppTestSupport.waitForStarted(lock);
        assertEquals(RegisterUserActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    /**
     * The same PIN goes into both PIN fields, so the PINs always match here.
     */
    private static void fillUser(Activity form, String username, String pin) {
        ((TextView) form.findViewById(R.id.txtUserName)).setText(username);
        ((TextView) form.findViewById(R.id.txtUserPin)).setText(pin);
        ((TextView) form.findViewById(R.id.txtConfirmUserPin)).setText(pin);
    }

    /** Types the facility's details; the type stays on the first entry and the country is Kenya. */
    private static void fillFacility(Activity form, String name, String phone, String address, String postalCode) {
        // The loop has no break, so the last entry equal to "Kenya" is selected. If none matches,
        // the spinner keeps its current selection.
        Spinner countries = (Spinner) form.findViewById(R.id.spinnerFacilityCountry);
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Kenya".equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }
        ((TextView) form.findViewById(R.id.txtFacilityName)).setText(name);
        ((TextView) form.findViewById(R.id.txtFacilityPhoneNumber)).setText(phone);
        ((TextView) form.findViewById(R.id.txtFacilityAddress)).setText(address);
        ((TextView) form.findViewById(R.id.txtFacilityPostalCode)).setText(postalCode);
    }

    /** From the launcher on a new database to the admin info screen, through the e-mail screen. */
    private static Activity registerAdminInfoScreen(String email) throws Exception {
        Activity first = emailScreen();
        ((TextView) first.findViewById(R.id.email_address)).setText(email);
        // The new_user button leads to admin registration instead of login.
        first.findViewById(R.id.new_user).performClick();
        Intent next = AppTestSupport.waitForStarted(first);
        assertEquals(RegisterAdminInfoActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    /** The launcher on a new database seeds the lookup tables and opens the e-mail screen. */
    private static Activity emailScreen() throws Exception {
        // On a new database the launcher starts the e-mail screen instead of showing its own.
        Activity lock = AppTestSupport.launch(AppTestSupport.launcherIntent());
        Intent next = AppTestSupport.waitForStarted(lock);
        assertEquals(FirstTimeEmailActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    /**
     * Fills the admin info form; the confirmation is passed separately so a test can make it
     * differ from the PIN.
     */
    private static void fillAdminInfo(Activity a, String phone, String username, String pin, String confirm) {
        ((TextView) a.findViewById(R.id.txtPhone)).setText(phone);
        ((TextView) a.findViewById(R.id.txtUserName)).setText(username);
        ((TextView) a.findViewById(R.id.txtUserPin)).setText(pin);
        ((TextView) a.findViewById(R.id.txtConfirmUserPin)).setText(confirm);
    }

    /** Waits for a shown alert with this title, checks its message and returns it. */
    private static AlertDialog assertAlert(String title, String message) {
        // A one-element array lets the lambda store the match, since a lambda can only capture
        // effectively final locals. waitFor repeats the lookup until an alert with this title is
        // showing.
        final AlertDialog[] found = new AlertDialog[1];
        AppTestSupport.waitFor(() -> (found[0] = shownAlert(title)) != null);
        // The message is compared exactly, so wording, double spaces and punctuation all count.
        assertEquals(message, shadowOf(found[0]).getMessage().toString());
        return found[0];
    }

    /**
     * Among the dialogs Robolectric recorded, only a showing AlertDialog whose title equals the
     * given text counts, and the first such dialog is returned. It returns null when none shows
     * yet, and assertAlert's wait then goes on.
     */
    private static AlertDialog shownAlert(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                if (s.getTitle() != null && title.equals(s.getTitle().toString())) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }
}
