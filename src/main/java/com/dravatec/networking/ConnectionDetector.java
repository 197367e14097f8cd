package com.dravatec.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dravatec.utilities.PublicProcs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether the app can reach its server: the device must have a connected network, and the
 * server at PublicProcs.server_address must answer an HTTP request.
 */
public class ConnectionDetector {

    /**
     * Connect and read timeout of the server probe, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 3000;

    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * Blocks for up to twice TIMEOUT_MILLIS, so it must not run on the UI thread. Any HTTP answer
     * counts, whatever its status code (the server's root path need not be a page); no connected
     * network, a refused connection or a timeout give false.
     */
    public boolean hasActiveInternetConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (connectivity == null) ? null : connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PublicProcs.server_address).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            // getResponseCode is -1 when the reply is not valid HTTP.
            return connection.getResponseCode() != -1;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
