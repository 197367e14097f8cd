/*
 * Stand-in for android.net.http.AndroidHttpClient, the platform's legacy Apache HTTP client, which
 * android-all 15 does not contain and no package registry serves. Written from this project's
 * callers (SyncActivity.postDataGetStream and XMLParser.getXmlDocFromUrlSigned) with just the
 * members they use; the requests go through Apache httpclient 4.5.
 */
package android.net.http;

import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP client for one caller at a time that sends the given user agent. It neither asks for nor
 * unpacks gzip bodies by itself: the caller adds Accept-Encoding and inflates the response.
 * close() must be called when done.
 */
public final class AndroidHttpClient {

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        // httpclient's own https socket factory (SSLConnectionSocketFactory) cannot be loaded
        // next to the android platform classes: the platform has older classes of the same names
        // (org.apache.http.conn.ssl.AllowAllHostnameVerifier and others) and the factory's static
        // initialiser fails with NoSuchFieldError. So the sockets are made here with the
        // platform's TLS.
        mClient = HttpClients.custom()
                .setUserAgent(userAgent)
                .disableContentCompression()
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .register("https", new TlsSocketFactory())
                                .build()))
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Sends the request and returns the response; its body can be read until close().
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Releases the connection. Nothing is left to do if that fails, so the failure is only logged.
     */
    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            Log.w("AndroidHttpClient", "close failed", e);
        }
    }

    /**
     * TLS sockets from the platform's default SSLSocketFactory; the server certificate must be
     * trusted and must name the host (checked during the handshake).
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
