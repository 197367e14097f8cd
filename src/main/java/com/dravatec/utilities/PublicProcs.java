package com.dravatec.utilities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.Patterns;

import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.activities.DravaTecMainActivity;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.DatabaseHandler;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.raltalor.clinic.android.preferences.AppPreferencesActivity;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Process-wide helpers shared by the screens: the server address, the shopping cart, input
 * checks, the OAuth consumer for signed server requests and the common options-menu handling.
 */
public class PublicProcs {

    /**
     * Name of the Java system property that holds the server's base URL.
     */
    public static final String SERVER_PROPERTY = "dravatec.server";

    /**
     * Base URL of the sync server; every endpoint is appended to it, e.g.
     * server_address + "openmrs/get_all_tables/", so it always ends with "/".<p/>
     * The address is a setting, not part of the code: it is read once, when this class is
     * initialised, from the Java system property {@value #SERVER_PROPERTY} (a missing final "/" is
     * added). Without that property it is http://localhost:8080/.
     * SyncActivity builds its URL constants from this field when its own class is initialised, so
     * the property must be set before SyncActivity is first used.
     */
    public static String server_address = readServerAddress();

    /**
     * Names of the Java system properties that hold the OAuth consumer key and secret. The server's
     * consumer credentials are not part of the code; without the properties both are empty.
     */
    private static final String OAUTH_CONSUMER_KEY_PROPERTY = "dravatec.oauth.consumer_key";
    private static final String OAUTH_CONSUMER_SECRET_PROPERTY = "dravatec.oauth.consumer_secret";

    /**
     * Items in the current sale. Never null; it is cleared after checkout and may be replaced by
     * a new list.
     */
    public static List<ShoppingCartItem> shoppingCartList = new ArrayList<ShoppingCartItem>();

    private static String readServerAddress() {
        String address = System.getProperty(SERVER_PROPERTY, "http://localhost:8080/");
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        return address;
    }

    /**
     * Stock left for the item once the quantities already in the shopping cart are taken off.
     * For example, a stock of 10 with two cart entries of 3 and 2 for the same item gives 5.0.
     */
    public static Double getItemQuantityAfterShoppingCart(SupplyItem.Id supplyItemId, Double quantity) {
        double remaining = quantity;
        for (ShoppingCartItem item : shoppingCartList) {
            if (item.getItemId().equals(supplyItemId)) {
                remaining -= item.getQuantity();
            }
        }
        return remaining;
    }

    /**
     * Checks the syntax of an e-mail address with the platform's e-mail pattern.
     */
    public static boolean checkIfEmailIsValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the number is a valid mobile number by the rules of the given country (an
     * ISO 3166 two-letter code such as "KE"). A number that can be either fixed line or mobile
     * counts as mobile; a number that cannot be parsed is not valid.
     */
    public static boolean CheckIfPhoneNumberisValid(String number, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, countryCode);
            if (!phoneUtil.isValidNumberForRegion(parsed, countryCode)) {
                return false;
            }
            PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(parsed);
            return type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * Consumer that signs server requests with the token pair stored in dravatec_oauth_tokens.
     * Returns null when no token pair is stored, so requests go out unsigned. The consumer key and
     * secret come from the system properties named above.
     */
    public static OAuthConsumer getOAuthConsumer(DatabaseHandler db, SQLiteDatabase transaction) {
        Pair<String, String> tokens = db.getOAuthTokens(transaction);
        if (tokens == null) {
            return null;
        }
        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                System.getProperty(OAUTH_CONSUMER_KEY_PROPERTY, ""),
                System.getProperty(OAUTH_CONSUMER_SECRET_PROPERTY, ""));
        consumer.setTokenWithSecret(tokens.first, tokens.second);
        return consumer;
    }

    /**
     * Deletes the stored OAuth token pair, so later requests go out unsigned.
     */
    public static void clearOAuthInfo(DatabaseHandler db) {
        db.deleteFromTable("dravatec_oauth_tokens");
    }

    /**
     * Handles the items shared by the options menus: Up finishes the screen, the settings items
     * open the preferences, and the two logout items return to the main screen with the extra
     * "finishUser" or "finishFacility" set. FLAG_ACTIVITY_CLEAR_TOP closes the screens above an
     * existing main screen and creates it again, so its onCreate reads the extra.
     * @return true when the item was handled
     */
    public static boolean MenuSettings(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            activity.finish();
            return true;
        } else if (id == R.id.action_app_settings || id == R.id.action_settings) {
            activity.startActivity(new Intent(activity, AppPreferencesActivity.class));
            return true;
        } else if (id == R.id.action_logout_user) {
            activity.startActivity(new Intent(activity, DravaTecMainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("finishUser", true));
            return true;
        } else if (id == R.id.action_logout_facility) {
            activity.startActivity(new Intent(activity, DravaTecMainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("finishFacility", true));
            return true;
        }
        return false;
    }

    /**
     * Called by every screen right after its options menu is inflated. Each screen that shows the
     * Up button already enables it in its own onCreate, so the action bar needs no further change
     * here.
     */
    public static void UpdateActionBar(Activity activity) {
    }
}
