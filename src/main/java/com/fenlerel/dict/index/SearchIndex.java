/*
 * Supplies the HTTP connections for the pronunciation code: each newSource call returns a new
 * HttpSource, which holds one connection from open to close. Call open before getInputStream,
 * which needs the connection; getContentType returns null until then.
 */
package com.fenlerel.dict.index;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens pronunciation server requests over HTTP. */
public class SearchIndex implements PronouncerVoice {

    @Override
    public Source newSource() {
        return new HttpSource();
    }

    static class HttpSource implements Source {
        private HttpURLConnection connection;
        private InputStream in;

        @Override
        public void open(String url) throws IOException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.connect();
        }

        @Override
        public String getContentType() {
            return connection == null ? null : connection.getContentType();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // The stream is fetched on the first call and kept, so later calls return the same
            // stream.
            if (in == null)
                in = connection.getInputStream();
            return in;
        }

        @Override
        public void close() throws IOException {
            try {
                if (in != null)
                    in.close();
            } finally {
                in = null;
                if (connection != null)
                    connection.disconnect();
                connection = null;
            }
        }
    }
}
