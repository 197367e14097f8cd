/*
 * Stand-in for the shop app's sync server, which cannot be had here: a small working replacement
 * written from the app's own client code (SyncActivity), listening on loopback, for runs and tests.
 */
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Serves only the paths SyncActivity calls, below the base URL ({@link #baseUrl()}, which
 * PublicProcs.server_address must equal): the admin, facility, app-user and password form posts
 * (gzipped forms, answered with the JSON Result), the XML GETs (admin authentication, facility
 * list, app-user list, row count), sync_changes and get_all_tables (gzipped JSON; the pull answer
 * carries the same table etag the client computes) and the multipart upload_file. Everything
 * posted is kept in memory for the life of the server, and every pull is answered from it. OAuth
 * signatures are not checked.
 */
public class SyncServer {

    /**
     * One synced table: the name used in get_all_tables, the device's table name (used by the row
     * count), the singular name in sync_operation, the column prefix, and the keys of a row in
     * etag order with their etag encoding: B = bare id, Q = quoted as is, E = jsonEscape.
     */
    static final class Table {
        final String name;
        final String localName;
        final String singular;
        final String prefix;
        final String[] keys;
        final char[] encodings;

        Table(String name, String localName, String singular, String prefix, String columns) {
            this.name = name;
            this.localName = localName;
            this.singular = singular;
            this.prefix = prefix;
            String[] cols = columns.split(" ");
            keys = new String[cols.length + 1];
            encodings = new char[cols.length + 1];
            keys[0] = prefix + "_id";
            encodings[0] = 'B';
            for (int i = 0; i < cols.length; i++) {
                int colon = cols[i].indexOf(':');
                keys[i + 1] = prefix + "_" + cols[i].substring(0, colon);
                encodings[i + 1] = cols[i].charAt(colon + 1);
            }
        }
    }

    /**
     * The 16 tables of get_all_tables with the keys of the client's get*TableEtag methods, in the
     * order the client hashes them. Change logs are pulled but never pushed by the client.
     */
    static final Table[] TABLES = {
        new Table("databaseversions", "dravatec_database_versions", "databaseversion", "database_version",
                "database_version:Q facility_id:Q"),
        new Table("purchaseorderitems", "dravatec_purchase_order_items", "purchaseorderitem", "purchase_order_item",
                "purchase_order_id:Q received_quantity:Q reorder_quantity:Q supply_item_id:Q supply_item_snapshot_id:Q"
                + " is_received:Q date_received:Q expiry_date:Q supplier_id:Q facility_id:Q vat:Q reorder_cost:Q"
                + " unit_name_id:Q num_selling_units_per_order_unit:Q batch_number:E total_cost:Q"),
        new Table("purchaseorderreceiveditems", "dravatec_purchase_order_received_items",
                "purchaseorderreceiveditem", "purchase_order_received_item",
                "purchase_order_item_id:Q date_received:Q batch_number:E expiry_date:Q is_deleted:Q is_finalized:Q"
                + " facility_id:Q received_quantity:Q"),
        new Table("purchaseorders", "dravatec_purchase_orders", "purchaseorder", "purchase_order",
                "purchase_date:Q supplier_id:Q total_ordered:Q total_received:Q total_purchase_cost:Q etr:E status:E"
                + " facility_id:Q"),
        new Table("supplyitembatches", "dravatec_supply_item_batches", "supplyitembatch", "supply_item_batch",
                "date_added:Q supply_item_id:Q expiry_date:Q batch_number:E purchase_order_item_id:Q"
                + " purchase_order_received_item_id:Q quantity_remaining:Q quantity_when_added:Q is_initial_value:Q"
                + " facility_id:Q"),
        new Table("supplyinventorychangelogs", "dravatec_supply_inventory_change_logs", "supplyinventorychangelog",
                "supply_inventory_change_log",
                "timestamp:Q supply_item_id:Q quantity_change:Q supply_item_batch_id:Q purchase_order_item_id:Q"
                + " purchase_order_received_item_id:Q sale_id:Q facility_id:Q"),
        new Table("supplyitems", "dravatec_supply_items", "supplyitem", "supply_item",
                "name:E description:E reorder_quantity:Q reorder_level:Q date_today:Q quantity:Q price:Q"
                + " preferred_supplier_id:Q brand:E drug_class:E barcode_details:E facility_id:Q unit_name_id:Q"
                + " strength:E preferred_supplier_item_cost:Q preferred_supplier_item_sku:E miti_code:E deleted:Q"
                + " version:Q"),
        new Table("supplyitemsnapshots", "dravatec_supply_item_snapshots", "supplyitemsnapshot", "supply_item_snapshot",
                "name:E description:E reorder_quantity:Q reorder_level:Q date_today:Q quantity:Q price:Q"
                + " preferred_supplier_id:Q brand:E drug_class:E barcode_details:E facility_id:Q unit_name_id:Q"
                + " strength:E preferred_supplier_item_cost:Q preferred_supplier_item_sku:E miti_code:E deleted:Q"
                + " version:Q supply_item_id:Q"),
        new Table("sales", "dravatec_sales", "sale", "sale",
                "supply_item_id:Q supply_item_snapshot_id:Q creditor_id:Q payment_type:E supply_quantity:Q amount:Q"
                + " facility_id:Q transaction_id:Q date:Q"),
        new Table("salestxns", "dravatec_sales_txns", "salestxn", "sales_txn", "date:Q facility_id:Q"),
        new Table("suppliers", "dravatec_suppliers", "supplier", "supplier",
                "name:E location:E phone_number:E email:E delivers_to_facility:Q gives_credit:Q"
                + " preferred_reorder_method:E facility_id:Q"),
        new Table("supplierpersonalinfos", "dravatec_supplier_personal_infos", "supplierpersonalinfo",
                "supplier_personal_info", "email:E supplier_id:Q mobile:E name:E facility_id:Q"),
        new Table("settingsvalues", "dravatec_settings_values", "settingsvalue", "settings_value",
                "facility_id:Q setting_name:E setting_value:E"),
        new Table("appusers", "dravatec_app_users", "appuser", "app_user",
                "username:E passcode:E facility_id:Q"),
        new Table("unitnames", "dravatec_unit_names", "unitname", "unit_name",
                "single_notation:E plural_notation:E description:E facility_id:Q deleted:Q"),
        new Table("creditors", "dravatec_creditors", "creditor", "creditor",
                "name:E phone_number:E date_created:Q amount_owed:Q facility_id:Q"),
    };

    /** The facility fields of addfacility, editfacility, deletefacility and getfacilities. */
    static final String[] FACILITY_KEYS = {"facility_id", "facility_name", "facility_facility_type_id",
        "facility_gps_longitude", "facility_gps_latitude", "facility_gps_accuracy", "facility_gps_altitude",
        "facility_gps_bearing", "facility_phone_number", "facility_postal_code", "facility_address",
        "facility_country_id", "facility_local_ip_address", "facility_wan_ip_address",
        "facility_creator_admin_user_id", "facility_sync_type"};

    static final JsonFactory JSON = new JsonFactory();

    private final HttpServer server;

    /** Pending admin id to e-mail address. */
    private final Map<Long, String> pendingAdmins = new TreeMap<Long, String>();
    /** Admin id to admin_user_* fields. */
    private final Map<Long, Map<String, String>> admins = new TreeMap<Long, Map<String, String>>();
    /** Facility id to facility_* fields. */
    private final Map<Long, Map<String, String>> facilities = new TreeMap<Long, Map<String, String>>();
    /** Synced rows, app users included, keyed by [table name, facility id, row id]. */
    private final Map<List<String>, Map<String, String>> rows = new LinkedHashMap<List<String>, Map<String, String>>();
    /** Uploaded backups: the posted title to the bytes of fileToUpload (a gzip of the database file). */
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private long nextPendingAdminId = 1;
    private long nextAdminId = 1;
    private long nextFacilityId = 1;

    private SyncServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on the loopback address; port 0 picks a free port.
     */
    public static SyncServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final SyncServer syncServer = new SyncServer(httpServer);
        httpServer.createContext("/", exchange -> syncServer.handle(exchange));
        httpServer.start();
        return syncServer;
    }

    /** The value for PublicProcs.server_address, ending in "/". */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A copy of the uploaded backups: title to the bytes of fileToUpload. */
    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<String, byte[]>(uploads);
    }

    public static void main(String[] args) throws IOException {
        SyncServer syncServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(syncServer.baseUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<String>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment, "UTF-8"));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = gunzip(body);
            }
            String first = path.isEmpty() ? "" : path.get(0);
            String op = path.size() > 1 ? path.get(1) : "";
            if (first.equals("count") && op.equals("gettablerowcountbyparam") && path.size() >= 5) {
                sendXml(exchange, rowCount(path.get(2), path.get(3), path.get(4)));
            } else if (!first.equals("openmrs")) {
                send(exchange, 404, "text/plain", ("No such path: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            } else if (op.equals("getadminuserandauthenticate")) {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                query.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1));
                sendXml(exchange, authenticate(query.get("admin_user_email"), query.get("admin_user_passcode")));
            } else if (op.equals("getfacilities") && path.size() > 2) {
                sendXml(exchange, facilityList(path.get(2)));
            } else if (op.equals("getappusers") && path.size() > 2) {
                sendXml(exchange, appUserList(path.get(2)));
            } else if (op.equals("sync_changes")) {
                sendJson(exchange, syncChanges(readJson(body)));
            } else if (op.equals("get_all_tables")) {
                sendJson(exchange, getAllTables(readJson(body)));
            } else if (op.equals("upload_file")) {
                sendJson(exchange, uploadFile(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
                byte[] answer = formPost(op, form);
                if (answer == null) {
                    send(exchange, 404, "text/plain", ("No such path: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, answer);
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The form posts: admin registration and lookup, facilities, app users, password changes.
     * Returns null for an unknown operation.
     */
    private byte[] formPost(String op, Map<String, String> form) throws IOException {
        switch (op) {
            case "checkifadminuserexists": {
                Map<String, String> admin = adminByEmail(form.get("admin_user_email"));
                if (admin == null) {
                    return result(false, null, "No admin user with this e-mail address", 1);
                }
                return result(true, admin.get("admin_user_username"), "Admin user exists", 0);
            }
            case "addpendingadminuser": {
                long id = nextPendingAdminId++;
                pendingAdmins.put(id, form.get("admin_user_email"));
                return result(true, String.valueOf(id), "Pending admin user added", 0);
            }
            case "addadminuser": {
                Long pendingId = parseId(form.get("admin_user_pending_user_id"));
                if (pendingId == null || !pendingAdmins.containsKey(pendingId)) {
                    return result(false, null, "Unknown pending admin user", 2);
                }
                if (adminByEmail(form.get("admin_user_email")) != null) {
                    return result(false, null, "An admin user with this e-mail address already exists", 3);
                }
                pendingAdmins.remove(pendingId);
                long id = nextAdminId++;
                Map<String, String> admin = new LinkedHashMap<String, String>();
                admin.put("admin_user_id", String.valueOf(id));
                for (String key : new String[] {"admin_user_email", "admin_user_phone", "admin_user_username",
                        "admin_user_passcode"}) {
                    admin.put(key, form.get(key));
                }
                admins.put(id, admin);
                return result(true, String.valueOf(id), "Admin user added", 0);
            }
            case "changeadminuserpassword": {
                Long id = parseId(form.get("admin_user_id"));
                Map<String, String> admin = id == null ? null : admins.get(id);
                if (admin == null || !String.valueOf(admin.get("admin_user_passcode")).equals(form.get("admin_user_passcode"))) {
                    return result(false, null, "Wrong password", 1);
                }
                admin.put("admin_user_passcode", form.get("new_passcode"));
                return result(true, null, "Password changed", 0);
            }
            case "changeappuserpassword": {
                Map<String, String> user = rows.get(Arrays.asList("appusers", form.get("facility_id"), form.get("app_user_id")));
                if (user == null || !String.valueOf(user.get("app_user_passcode")).equals(form.get("admin_user_passcode"))) {
                    return result(false, null, "Wrong password", 1);
                }
                user.put("app_user_passcode", form.get("new_passcode"));
                return result(true, null, "Password changed", 0);
            }
            case "addfacility":
            case "editfacility": {
                Long id = parseId(form.get("facility_id"));
                if (id == null || id <= 0) {
                    if (op.equals("editfacility")) {
                        return result(false, null, "Unknown facility", 4);
                    }
                    id = nextFacilityId++;
                    // Rows may be held for a facility never registered here (a test's fixture
                    // facility): a new facility must not take over their id.
                    while (holdsRowsOf(String.valueOf(id))) {
                        id = nextFacilityId++;
                    }
                }
                nextFacilityId = Math.max(nextFacilityId, id + 1);
                Map<String, String> facility = new LinkedHashMap<String, String>();
                for (String key : FACILITY_KEYS) {
                    facility.put(key, form.get(key));
                }
                facility.put("facility_id", String.valueOf(id));
                facilities.put(id, facility);
                return result(true, String.valueOf(id), "Facility saved", 0);
            }
            case "deletefacility":
                facilities.remove(parseId(form.get("facility_id")));
                return result(true, null, "Facility deleted", 0);
            case "addappuser":
            case "editappuser":
            case "deleteappuser":
                applyChange(op, form);
                return result(true, form.get("app_user_id"), "App user saved", 0);
            default:
                return null;
        }
    }

    private boolean holdsRowsOf(String facilityId) {
        for (List<String> key : rows.keySet()) {
            if (facilityId.equals(key.get(1))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> adminByEmail(String email) {
        for (Map<String, String> admin : admins.values()) {
            if (email != null && email.equalsIgnoreCase(admin.get("admin_user_email"))) {
                return admin;
            }
        }
        return null;
    }

    /**
     * getadminuserandauthenticate: the admin whose e-mail and passcode match; an unknown e-mail is
     * a GET Failure, and a wrong passcode gives an empty list (the client then reports
     * "Authentication failed").
     */
    private String authenticate(String email, String passcode) {
        Map<String, String> admin = adminByEmail(email);
        if (admin == null) {
            return serverError("No admin user with this e-mail address", 1);
        }
        if (passcode == null || !passcode.equals(admin.get("admin_user_passcode"))) {
            return "<admin_users></admin_users>";
        }
        Map<String, String> element = new LinkedHashMap<String, String>(admin);
        element.put("admin_user_sync_type", "");
        StringBuilder xml = new StringBuilder("<admin_users>");
        appendElement(xml, "admin_user", element);
        return xml.append("</admin_users>").toString();
    }

    /** getfacilities/&lt;admin id&gt;: the facilities that admin created, sync type left empty. */
    private String facilityList(String adminId) {
        StringBuilder xml = new StringBuilder("<facilities>");
        for (Map<String, String> facility : facilities.values()) {
            if (adminId.equals(facility.get("facility_creator_admin_user_id"))) {
                Map<String, String> element = new LinkedHashMap<String, String>(facility);
                element.put("facility_sync_type", "");
                appendElement(xml, "facility", element);
            }
        }
        return xml.append("</facilities>").toString();
    }

    /** getappusers/&lt;facility id&gt;: the facility's app users, sync type left empty. */
    private String appUserList(String facilityId) {
        Table table = tableByName("appusers");
        StringBuilder xml = new StringBuilder("<app_users>");
        for (Map<String, String> row : tableRows(table, facilityId)) {
            Map<String, String> element = new LinkedHashMap<String, String>();
            for (String key : table.keys) {
                element.put(key, row.get(key));
            }
            element.put("app_user_sync_type", "");
            appendElement(xml, "app_user", element);
        }
        return xml.append("</app_users>").toString();
    }

    /** gettablerowcountbyparam/&lt;device table&gt;/&lt;column&gt;/&lt;value&gt;. */
    private String rowCount(String localName, String column, String value) {
        for (Table table : TABLES) {
            if (table.localName.equals(localName)) {
                int count = 0;
                for (Map.Entry<List<String>, Map<String, String>> entry : rows.entrySet()) {
                    if (entry.getKey().get(0).equals(table.name) && value.equals(entry.getValue().get(column))) {
                        count++;
                    }
                }
                return "<table_row_count><cnt>" + count + "</cnt></table_row_count>";
            }
        }
        return serverError("Unknown table " + localName, 3);
    }

    /**
     * sync_changes: applies every row that has a sync_operation (add and edit upsert, delete
     * removes) and answers Post Success.
     */
    @SuppressWarnings("unchecked")
    private byte[] syncChanges(Object request) throws IOException {
        if (!(request instanceof Map) || !(((Map<String, Object>) request).get("rows") instanceof List)) {
            return result(false, null, "No rows in the request", 5);
        }
        for (Object row : (List<Object>) ((Map<String, Object>) request).get("rows")) {
            if (row instanceof Map) {
                Map<String, String> values = new LinkedHashMap<String, String>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) row).entrySet()) {
                    if (entry.getValue() instanceof String) {
                        values.put(entry.getKey(), (String) entry.getValue());
                    }
                }
                String operation = values.remove("sync_operation");
                if (operation != null) {
                    applyChange(operation, values);
                }
            }
        }
        return result(true, null, "Changes saved", 0);
    }

    /** Applies one add/edit/delete + singular table name operation to the stored rows. */
    private void applyChange(String operation, Map<String, String> values) {
        for (String verb : new String[] {"add", "edit", "delete"}) {
            if (operation.startsWith(verb)) {
                Table table = null;
                for (Table t : TABLES) {
                    if (t.singular.equals(operation.substring(verb.length()))) {
                        table = t;
                    }
                }
                String id = values.get(table == null ? null : table.prefix + "_id");
                if (id == null) {
                    return;
                }
                List<String> key = Arrays.asList(table.name, values.get(table.prefix + "_facility_id"), id);
                if (verb.equals("delete")) {
                    rows.remove(key);
                } else {
                    Map<String, String> row = new LinkedHashMap<String, String>(values);
                    row.remove(table.prefix + "_sync_type");
                    row.remove("api_level");
                    rows.put(key, row);
                }
                return;
            }
        }
    }

    /**
     * get_all_tables: for each requested table, 304 when the client's etag equals the etag of the
     * rows held for the facility, else those rows and their etag. Change logs always get 304: the
     * client never pushes them, so rows would only wipe the device's logs.
     */
    @SuppressWarnings("unchecked")
    private byte[] getAllTables(Object request) throws IOException {
        Map<String, Object> map = request instanceof Map ? (Map<String, Object>) request : new LinkedHashMap<String, Object>();
        String facilityId = String.valueOf(map.get("facility_id"));
        Map<String, Object> requested = map.get("tables") instanceof Map
                ? (Map<String, Object>) map.get("tables") : new LinkedHashMap<String, Object>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator json = JSON.createGenerator(out);
        json.writeStartObject();
        json.writeObjectFieldStart("tables");
        for (Map.Entry<String, Object> entry : requested.entrySet()) {
            Table table = tableByName(entry.getKey());
            if (table == null) {
                continue;
            }
            Object clientEtag = entry.getValue() instanceof Map ? ((Map<String, Object>) entry.getValue()).get("etag") : null;
            List<Map<String, String>> tableRows = tableRows(table, facilityId);
            String etag = etag(table, tableRows);
            json.writeObjectFieldStart(table.name);
            if (table.name.equals("supplyinventorychangelogs") || etag.equals(clientEtag)) {
                json.writeStringField("response", "304");
            } else {
                json.writeStringField("etag", etag);
                json.writeArrayFieldStart("rows");
                for (Map<String, String> row : tableRows) {
                    json.writeStartObject();
                    for (String key : table.keys) {
                        if (row.get(key) != null) {
                            json.writeStringField(key, row.get(key));
                        }
                    }
                    json.writeEndObject();
                }
                json.writeEndArray();
            }
            json.writeEndObject();
        }
        json.writeEndObject();
        json.writeEndObject();
        json.close();
        return out.toByteArray();
    }

    /** upload_file: keeps fileToUpload under the posted title. */
    private byte[] uploadFile(String contentType, byte[] body) throws IOException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return result(false, null, "Not a multipart upload", 6);
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String title = null;
        byte[] file = null;
        // A leading CRLF lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(data, headerEnd + 4, end);
                if (headers.contains("name=\"title\"")) {
                    title = new String(content, StandardCharsets.UTF_8);
                } else if (headers.contains("name=\"fileToUpload\"")) {
                    file = content;
                }
            }
            start = end;
        }
        if (file == null) {
            return result(false, null, "No fileToUpload part", 7);
        }
        uploads.put(title, file);
        return result(true, title, "File uploaded", 0);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Table tableByName(String name) {
        for (Table table : TABLES) {
            if (table.name.equals(name)) {
                return table;
            }
        }
        return null;
    }

    /** The table's rows of one facility in ascending integer id order, as the client selects them. */
    private List<Map<String, String>> tableRows(Table table, String facilityId) {
        TreeMap<Long, Map<String, String>> selected = new TreeMap<Long, Map<String, String>>();
        for (Map.Entry<List<String>, Map<String, String>> entry : rows.entrySet()) {
            List<String> key = entry.getKey();
            Long id = parseId(key.get(2));
            if (key.get(0).equals(table.name) && facilityId.equals(key.get(1)) && id != null) {
                selected.put(id, entry.getValue());
            }
        }
        return new ArrayList<Map<String, String>>(selected.values());
    }

    /**
     * The table etag as the client computes it (get*TableEtag): lower-case hex SHA-1 of the UTF-8
     * text [{"key":value,...},...] with no spaces, keys in table order; B writes the id bare, Q
     * writes "value" without escaping (absent = ""), E writes jsonEscape(value).
     */
    static String etag(Table table, List<Map<String, String>> tableRows) {
        StringBuilder text = new StringBuilder("[");
        for (int r = 0; r < tableRows.size(); r++) {
            text.append(r == 0 ? "{" : ",{");
            for (int k = 0; k < table.keys.length; k++) {
                String value = tableRows.get(r).get(table.keys[k]);
                text.append(k == 0 ? "\"" : ",\"").append(table.keys[k]).append("\":");
                if (table.encodings[k] == 'B') {
                    text.append(value);
                } else if (table.encodings[k] == 'Q') {
                    text.append('"').append(value == null ? "" : value).append('"');
                } else {
                    text.append(jsonEscape(value));
                }
            }
            text.append('}');
        }
        text.append(']');
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The client's jsonEscape: Android's JSONObject.quote (null gives "", and " \ / and control
     * characters are escaped), then every char outside 32..126 becomes a lower-case backslash-u
     * escape.
     */
    static String jsonEscape(String s) {
        StringBuilder out = new StringBuilder("\"");
        String value = s == null ? "" : s;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    out.append('\\').append(c);
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (c < 32 || c > 126) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    private static Long parseId(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Gunzips a body, keeping whatever inflates when the stream ends early (the client's form
     * bodies may lack the gzip trailer).
     */
    static byte[] gunzip(byte[] in) throws IOException {
        if (in.length < 10 || (in[0] & 0xff) != 0x1f || (in[1] & 0xff) != 0x8b) {
            throw new IOException("Body is not gzip");
        }
        int flags = in[3];
        int p = 10;
        if ((flags & 4) != 0) {
            p += 2 + ((in[p] & 0xff) | (in[p + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) {
            while (in[p++] != 0) { }
        }
        if ((flags & 16) != 0) {
            while (in[p++] != 0) { }
        }
        if ((flags & 2) != 0) {
            p += 2;
        }
        Inflater inflater = new Inflater(true);
        inflater.setInput(in, p, in.length - p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Parses name=value&amp;... pairs; a name without "=" gets "". */
    static Map<String, String> parseForm(String text, Charset charset) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, charset.name()), URLDecoder.decode(value, charset.name()));
            }
        }
        return form;
    }

    /** Reads a JSON body into maps, lists and strings (numbers and booleans as their text, null as null). */
    static Object readJson(byte[] body) throws IOException {
        try (JsonParser parser = JSON.createParser(body)) {
            parser.nextToken();
            return readValue(parser);
        }
    }

    private static Object readValue(JsonParser parser) throws IOException {
        JsonToken token = parser.currentToken();
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                parser.nextToken();
                map.put(name, readValue(parser));
            }
            return map;
        }
        if (token == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<Object>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                list.add(readValue(parser));
            }
            return list;
        }
        return token == JsonToken.VALUE_NULL ? null : parser.getText();
    }

    /** The JSON Result of a form post: status, result (left out when null), msg, msgId. */
    static byte[] result(boolean success, String result, String msg, int msgId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator json = JSON.createGenerator(out)) {
            json.writeStartObject();
            json.writeStringField("status", success ? "Post Success" : "Post Failure");
            if (result != null) {
                json.writeStringField("result", result);
            }
            json.writeStringField("msg", msg);
            json.writeNumberField("msgId", msgId);
            json.writeEndObject();
        }
        return out.toByteArray();
    }

    static String serverError(String msg, int code) {
        return "<server_response><status>GET Failure</status><msg>" + escapeXml(msg) + "</msg><error_code>" + code
                + "</error_code></server_response>";
    }

    private static void appendElement(StringBuilder xml, String tag, Map<String, String> children) {
        xml.append('<').append(tag).append('>');
        for (Map.Entry<String, String> child : children.entrySet()) {
            xml.append('<').append(child.getKey()).append('>')
                    .append(escapeXml(child.getValue() == null ? "" : child.getValue()))
                    .append("</").append(child.getKey()).append('>');
        }
        xml.append("</").append(tag).append('>');
    }

    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, byte[] json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
        if (head) {
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
