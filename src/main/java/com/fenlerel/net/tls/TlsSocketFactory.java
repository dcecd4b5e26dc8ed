/*
 * Wraps another SSLSocketFactory and limits each SSL socket it creates to TLSv1.2, forwarding
 * every call to delegate. A static helper also follows a URL's HTTP redirect chain on a background
 * thread and passes the final URL to a callback. The two parts share no state.
 */
package com.fenlerel.net.tls;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * The only protocol enableTls enables on created sockets.
     */
    private static final String[] tlsProtocols = {"TLSv1.2"};

    /**
     * Every override dereferences this, so it must be set before any socket is created or cipher
     * suite queried.
     */
    SSLSocketFactory delegate;

    /**
     * Sockets that are not SSL sockets pass through unchanged.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(tlsProtocols);
        }
        return socket;
    }

    public interface RedirectCallback {
        public void onRedirectResolved(String resolvedUrl);
    }

    /**
     * Runs on AsyncTask's thread pool, and the callback is called from onPostExecute on the main
     * thread. Only 301, 302 and 303 count as redirects; 200 and every other status, 307 and 308
     * included, end the walk at the current URL.
     */
    public static void resolveRedirects(@NonNull final String url, @NonNull final RedirectCallback callback) {
        class RedirectRequest extends AsyncTask<String, Integer, String> {
            protected String doInBackground(String... urls) {
                String url = urls[0];
                Set<String> visited = new HashSet<>();
                try {
                    // A URL seen twice makes add return false and ends the loop, so a redirect
                    // cycle returns the repeated URL instead of looping forever.
                    while (visited.add(url)) {
                        URL urlObj = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

                        checkHttps(conn);

                        // Each hop waits at most 15 s to connect and 10 s to read.
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.setInstanceFollowRedirects(false); // Make the logic below easier to detect redirections

                        int status;
                        String location;
                        try {
                            status = conn.getResponseCode();
                            location = conn.getHeaderField("Location");
                        } finally {
                            // Status and Location are read before disconnecting; the body is never
                            // read.
                            conn.disconnect();
                        }
                        boolean redirected = false;

                        // Normally, 3xx is redirect
                        if (status != HttpURLConnection.HTTP_OK) {
                            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                    || status == HttpURLConnection.HTTP_MOVED_PERM
                                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                                redirected = true;
                            }
                        }

                        if (redirected) {
                            // A missing Location, or one equal to the current URL, stops the walk.
                            // A relative Location such as /next is resolved against the current
                            // URL's scheme and host.
                            if (location != null && !location.equals(url)) {
                                url = new URL(urlObj, location).toString();
                            } else {
                                break;
                            }
                        } else
                            break;
                    }
                } catch (Throwable e) {
                    // Fall back to the last resolved URL
                }
                // After any exception url still holds the last URL reached, and that is what the
                // callback receives.
                return url;
            }

            protected void deliverResult(String result) {
                super.onPostExecute(result);
                callback.onRedirectResolved(result);
            }

            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }
        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        new RedirectRequest().executeOnExecutor(executor, url);
    }

    public static void checkHttps(URLConnection connection) {
        // The check has no effect; no custom socket factory is installed
        boolean isHttps = connection instanceof HttpsURLConnection;
    }

    /**
     * Each override creates the socket through delegate and then narrows its enabled protocols.
     */
    @Override
    public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(s, i, inetAddress, i2));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTls(delegate.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return enableTls(delegate.createSocket(inetAddress, i, inetAddress2, i2));
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return enableTls(delegate.createSocket(socket, s, i, b));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
