package cm.android.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpUtil {

    private static final int TIMEOUT = 30 * 1000;
    private static String userAgent;

    private HttpUtil() {
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * POSTs the body with the user agent set by setUserAgent; the response headers (first value
     * of each) go into headersOut.
     *
     * @return the response body
     * @throws IOException on network errors and on HTTP statuses other than 2xx
     */
    public static byte[] post(String url, String contentType, byte[] body, Map<String, String> headersOut)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            for (String name : conn.getHeaderFields().keySet()) {
                if (name != null) {
                    headersOut.put(name, conn.getHeaderField(name));
                }
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
