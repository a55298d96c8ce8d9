/*
 * Sends one POST per call over HttpURLConnection, with connect and read timeouts fixed when the
 * Builder builds the client. The Builder starts at 10000 ms, so a client built without timeout()
 * waits up to ten seconds for each.
 */
package unnamed;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Posts request bodies over HTTP with a fixed connect and read timeout.
 */
public class HttpClient {
    private final int timeoutMillis;

    private HttpClient(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public static class Builder {
        private int timeoutMillis = 10000;

        public Builder timeout(long amount, TimeUnit unit) {
            // The millisecond count is cast to int; 30 seconds gives 30000.
            timeoutMillis = (int) unit.toMillis(amount);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(timeoutMillis);
        }
    }

    /**
     * Sends the body with basic authentication when a login is given; returns the status code.
     */
    public int post(URL url, String body, MediaType type, String login, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type.toString());
            // With no login, no Authorization header is sent. A null password becomes empty, so
            // login "a" sends the Base64 of "a:", and NO_WRAP keeps line breaks out of the header
            // value.
            if (login != null) {
                String credentials = login + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            OutputStream out = connection.getOutputStream();
            // A null body is sent as zero bytes.
            out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
            out.close();
            // getResponseCode hands back error statuses such as 404 as numbers instead of
            // throwing.
            return connection.getResponseCode();
        } finally {
            // Runs whether the write and read succeed or throw, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}
