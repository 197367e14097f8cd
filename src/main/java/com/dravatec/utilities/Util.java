package com.dravatec.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dravatec.activities.PurchaseOrderListActivity;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.ClassId;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the whole app: the text form of every stored value, number and date
 * formatting for display, search matching, files and streams, e-mail, database backups and the
 * background sync.
 *
 * Each scalar goes out through stringValue (SQLite text columns, parcels, sync JSON, etag
 * digests) and comes back through the matching parse method. The pairs are inverse both ways:
 * parseX(stringValue(x)) gives x back, and stringValue(parseX(s)) gives s back for any s that
 * stringValue wrote, so a row pulled in a sync hashes to the server's etag.
 */
public final class Util {

    private static final String TAG = "DravaTec.Util";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Name of the live database file, as the handlers and deleteDatabase use it. */
    private static final String DATABASE_NAME = "dravatec_db";

    /** Tolerance of doubleEquals; far below a cent and below any quantity the app stores. */
    private static final double DOUBLE_EPSILON = 1e-6;

    /** A backup asked for only if due is skipped when the last one is younger than this. */
    private static final long BACKUP_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    private static final String BACKUP_PREFS = "dravatec_backup";
    private static final String BACKUP_PREFS_LAST_MILLIS = "last_backup_millis";

    /** Minutes between two background syncs; the first one runs one period after the start. */
    private static final long BACKGROUND_SYNC_PERIOD_MINUTES = 15;

    private static ScheduledExecutorService sBackgroundSync = null;

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_WITH_SLASHES_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd");

    private Util() {
    }

    //---Text round trip

    /**
     * The text itself; null gives "" so that etag digests and text fields never see null.
     */
    public static String stringValue(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Double.toString form ("12.0", "0.5"), which parseDouble reads back unchanged; null gives "".
     */
    public static String stringValue(Double d) {
        return (d == null) ? "" : d.toString();
    }

    /**
     * "true" or "false"; null gives "".
     */
    public static String stringValue(Boolean b) {
        return (b == null) ? "" : b.toString();
    }

    /**
     * Decimal digits; null gives "".
     */
    public static String stringValue(Long l) {
        return (l == null) ? "" : l.toString();
    }

    /**
     * ISO-8601 with milliseconds and the date's own offset, e.g. "2014-05-01T10:20:30.123+03:00".
     * SQLite's date() accepts this form, which the sales report queries rely on. Null gives "".
     */
    public static String stringValue(DateTime date) {
        return (date == null) ? "" : date.toString();
    }

    /**
     * The id's number, which the Id classes' parse methods read back; null gives "".
     */
    public static String stringValue(ClassId id) {
        return (id == null) ? "" : id.toString();
    }

    /**
     * Null and "" give null; any other text is returned as it is.
     */
    public static String parseString(String s) {
        return isNullOrEmpty(s) ? null : s;
    }

    /**
     * Null and "" give null. Text that is not a number throws NumberFormatException; the caller
     * replaces a decimal comma itself.
     */
    public static Double parseDouble(String s) {
        return isNullOrEmpty(s) ? null : Double.valueOf(s);
    }

    /**
     * Null and "" give null; "true" in any case gives true, any other text false.
     */
    public static Boolean parseBoolean(String s) {
        return isNullOrEmpty(s) ? null : Boolean.valueOf(s);
    }

    /**
     * Null and "" give null. The offset written in the text is kept (the date is not moved to
     * the device's zone), so stringValue gives the same text back.
     */
    public static DateTime parseDateTime(String s) {
        return isNullOrEmpty(s) ? null : DateTime.parse(s);
    }

    /**
     * Null and "" give null. Text that is not a whole number throws NumberFormatException.
     */
    public static Long parseLong(String s) {
        return isNullOrEmpty(s) ? null : Long.valueOf(s);
    }

    /**
     * Matches the status by its name ("OPEN", "CLOSED"). Null or unknown text gives OPEN, never
     * null.
     */
    public static PurchaseOrderListActivity.PurchaseOrderStatus parsePOStatus(String s) {
        for (PurchaseOrderListActivity.PurchaseOrderStatus status : PurchaseOrderListActivity.PurchaseOrderStatus.values()) {
            if (status.name().equals(s)) {
                return status;
            }
        }
        return PurchaseOrderListActivity.PurchaseOrderStatus.OPEN;
    }

    private static boolean isNullOrEmpty(String s) {
        return (s == null) || s.isEmpty();
    }

    //---Checks

    /**
     * Throws IllegalStateException when the condition is false. Unlike the assert statement it
     * does not depend on the VM's -ea switch, which Android leaves off.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed");
        }
    }

    /**
     * True when the two values differ by less than 1e-6.
     */
    public static boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) < DOUBLE_EPSILON;
    }

    //---Numbers for display

    /**
     * Two decimals with a '.' separator and no grouping, e.g. 1234.5 gives "1234.50", so the
     * text can go into a numeric field and be read back by parseDouble. No currency; null gives "".
     */
    public static String priceAsString(Double price) {
        return (price == null) ? "" : String.format(Locale.US, "%.2f", price);
    }

    /**
     * The currency code, a space and priceAsString, e.g. "KES 12.50". Null price gives "".
     */
    public static String priceAsStringWithCurrency(Double price, String currencyCode) {
        return (price == null) ? "" : currencyCode + " " + priceAsString(price);
    }

    /**
     * Whole numbers without decimals ("2"), fractions with up to three decimals ("0.5"), '.'
     * separator and no grouping. Null gives "".
     */
    public static String quantityAsString(Double quantity) {
        if (quantity == null) {
            return "";
        }
        DecimalFormat format = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
        return format.format(quantity);
    }

    /**
     * The quantity followed by format filled with the unit label, e.g. 2 boxes with "  %s" gives
     * "2  boxes". The label is the plural notation above one and the single notation otherwise
     * (1 and 0.5 give the single one). A unit missing from the map gives an empty label. For a
     * reorder quantity, nothing (null or not above zero) gives "", so the caller can leave the
     * reorder text out.
     */
    public static String getFormattedQuantity(Map<UnitName.Id, UnitName> unitNames, UnitName.Id unitNameId,
                                              Double quantity, String format, boolean isReorderQuantity) {
        if (quantity == null || (isReorderQuantity && quantity <= 0)) {
            return "";
        }
        UnitName unit = (unitNames != null) ? unitNames.get(unitNameId) : null;
        String label = "";
        if (unit != null) {
            label = quantity > 1 ? unit.getPluralNotation() : unit.getSingleNotation();
        }
        return quantityAsString(quantity) + String.format(format, label);
    }

    //---Search

    /**
     * Search box matching, ignoring case. Every word of the query must start a word of the text,
     * in the same order, e.g. text "Paracetamol 500mg" matches "para", "500" and "para 50" but not
     * "cet". Words are runs of letters and digits. A null text never matches.
     */
    public static boolean oneWordStartsWith(String text, String query) {
        if (text == null || query == null) {
            return false;
        }
        String[] words = splitWords(text.toLowerCase());
        String[] queryWords = splitWords(query.toLowerCase());
        int w = 0;
        for (String queryWord : queryWords) {
            while (w < words.length && !words[w].startsWith(queryWord)) {
                ++w;
            }
            if (w == words.length) {
                return false;
            }
            ++w;
        }
        return true;
    }

    private static String[] splitWords(String s) {
        ArrayList<String> words = new ArrayList<String>();
        for (String word : s.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words.toArray(new String[words.size()]);
    }

    //---Dates

    /**
     * Date only, "yyyy-MM-dd" in the date's own zone. It has no '/', so it can go into a file
     * name. Null gives "".
     */
    public static String dateAsString(DateTime date) {
        return (date == null) ? "" : DATE_FORMAT.print(date);
    }

    /**
     * Date only, "yyyy/MM/dd", for display; it is never parsed back. Null gives "".
     */
    public static String dateAsStringWithSlashesInternalFormat(DateTime date) {
        return (date == null) ? "" : DATE_WITH_SLASHES_FORMAT.print(date);
    }

    /**
     * Local midnight of the given day, with the month counted from 0 as DatePickerDialog does
     * (March is 2).
     */
    public static DateTime createDateTimeWithZeroBasedIndexForMonth(int year, int zeroBasedMonth, int dayOfMonth) {
        return new DateTime(year, zeroBasedMonth + 1, dayOfMonth, 0, 0);
    }

    //---Names

    /**
     * The name joined with the strength and the brand by " - ", skipping null or empty parts,
     * e.g. "X - 500mg" when there is no brand.
     */
    public static String getFullSupplyItemName(SupplyItem item) {
        return joinName(item.getName(), item.getStrength(), item.getBrand());
    }

    /**
     * Same label as getFullSupplyItemName, from a snapshot.
     */
    public static String getFullSupplyItemSnapshotName(SupplyItemSnapshot snapshot) {
        return joinName(snapshot.getName(), snapshot.getStrength(), snapshot.getBrand());
    }

    private static String joinName(String name, String strength, String brand) {
        StringBuilder sb = new StringBuilder(stringValue(name));
        if (!isNullOrEmpty(strength)) {
            sb.append(" - ").append(strength);
        }
        if (!isNullOrEmpty(brand)) {
            sb.append(" - ").append(brand);
        }
        return sb.toString();
    }

    //---Files, streams and e-mail

    /**
     * The directory for files attached to e-mails, files/attachments in the app's private
     * storage, created when missing. The FileProvider "com.dravatec.fileprovider" shares it
     * through the entry {@code <files-path name="attachments" path="attachments/" />} of
     * res/xml/attachment_paths.xml.
     */
    public static String getAttachmentsPath(Context context) {
        File dir = new File(context.getFilesDir(), "attachments");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create attachments directory " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Starts an ACTION_SEND_MULTIPLE e-mail through a chooser, with the content URIs as attached
     * streams that the chosen app may read. The body and the cc address may be null.
     */
    public static void sendEmailWithAttachments(Activity activity, String subject, String to, String body,
                                                String cc, ArrayList<Uri> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Send email"));
    }

    /**
     * Copies everything from in to out, then closes both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        writeStreamToStream(in, out);
    }

    /**
     * Copies everything from in to out, then closes both. Closing finishes a GZIPOutputStream,
     * so its trailer is written.
     */
    public static void writeStreamToStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes everything from in to the file, replacing it, then closes both.
     */
    public static void writeStreamToFile(InputStream in, File file) throws IOException {
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        writeStreamToStream(in, out);
    }

    /**
     * Reads the whole stream as UTF-8 text; an empty stream gives "". A read error is logged and
     * what was read until then is returned. The stream is not closed.
     */
    public static String slurp(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while reading stream", e);
        }
        return new String(bytes.toByteArray(), UTF8);
    }

    //---Database backup

    /**
     * Copies the database file byte for byte, without opening it, to
     * "dravatec_db-yyyy-MM-dd-HhMm" in the databases directory, where SyncActivity.PushExportedDbs
     * uploads and then deletes it. With onlyIfDue false the copy is always made (before the
     * database is deleted, upgraded or replaced); with true (at each sync) it is skipped when the
     * last backup is less than a day old. A failed copy is logged.
     */
    public static void backupDatabase(Context context, boolean onlyIfDue) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        if (!dbFile.exists()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (onlyIfDue && now - prefs.getLong(BACKUP_PREFS_LAST_MILLIS, 0) < BACKUP_INTERVAL_MILLIS) {
            return;
        }
        DateTime time = new DateTime(now);
        String backupName = String.format(Locale.US, "%s-%s-%dh%dm", DATABASE_NAME, dateAsString(time),
                time.getHourOfDay(), time.getMinuteOfHour());
        File backupFile = new File(dbFile.getParentFile(), backupName);
        try {
            writeStreamToFile(new FileInputStream(dbFile), backupFile);
            prefs.edit().putLong(BACKUP_PREFS_LAST_MILLIS, now).commit();
            Log.i(TAG, "Database backed up to " + backupFile);
        } catch (IOException e) {
            Log.e(TAG, "Error when backing up the database to " + backupFile, e);
        }
    }

    //---Device and background

    /**
     * The first address of the device's network interfaces that is not a loopback address, IPv4
     * or IPv6 as asked (without a "%zone" suffix); "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (isIPv4 == useIPv4) {
                        String text = address.getHostAddress();
                        int zone = text.indexOf('%');
                        return (zone < 0) ? text : text.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "Could not list network interfaces", e);
        }
        return "";
    }

    /**
     * Starts the periodic background sync once per process; later calls do nothing. Every
     * BACKGROUND_SYNC_PERIOD_MINUTES minutes, starting one period from now, a daemon thread runs
     * SyncApp for the facility and admin user in Metadata. Nothing runs while no facility is
     * chosen.
     */
    public static synchronized void startBackgroundSync(Context context) {
        if (sBackgroundSync != null) {
            return;
        }
        // Built here, on the caller's (UI) thread: an Activity's constructor needs a Looper.
        final SyncActivity sync = new SyncActivity(context.getApplicationContext());
        sBackgroundSync = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "DravaTec background sync");
                thread.setDaemon(true);
                return thread;
            }
        });
        sBackgroundSync.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                runBackgroundSync(sync);
            }
        }, BACKGROUND_SYNC_PERIOD_MINUTES, BACKGROUND_SYNC_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * One background sync. Every failure is logged and swallowed, because an exception would
     * cancel the later runs.
     */
    private static void runBackgroundSync(SyncActivity sync) {
        try {
            DatabaseHandler db = DatabaseHandler.getInstance(sync.getContext());
            Metadata md = Metadata.getInstance(db);
            if (Facility.Id.NULL.equals(md.getFacilityID())) {
                return;
            }
            boolean success = sync.SyncApp(db, md.getAdminUserID(), md.getFacilityID());
            Log.i(TAG, "Background sync " + (success ? "finished" : "failed"));
        } catch (SyncActivity.MitiServerErrorException e) {
            Log.w(TAG, "Background sync failed: " + e.mErrorTitle + ": " + e.mErrorMessage);
        } catch (RuntimeException e) {
            Log.e(TAG, "Background sync failed", e);
        }
    }
}
