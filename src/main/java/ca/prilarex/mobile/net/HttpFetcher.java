package ca.prilarex.mobile.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HttpURLConnection transport for the JSON API and the update manifest.
 * <p>
 * {@link #sendJson} hands back every answer, error statuses included, with its
 * body, so callers read the server's code and message themselves. {@link #get}
 * is for documents and throws on anything but a 2xx. A connection that refuses
 * a verb (the JVM's refuses PATCH) sends it as a POST with an
 * {@code X-HTTP-Method-Override} header.
 */
public final class HttpFetcher {

    private static final int TIMEOUT_MS = 20000;
    private static String userAgent = "Prilarex-Android";

    private HttpFetcher() { }

    /** Answer of one JSON call: HTTP status and the body as text (possibly empty). */
    public static final class JsonResponse {
        public final int status;
        public final String body;

        JsonResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }
    }

    /** Names the app, its version and the Android release in every request's User-Agent. */
    public static synchronized void initUserAgent(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null && info.versionName != null) version = info.versionName;
        } catch (Exception ignored) { }
        userAgent = "Prilarex-Android/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static JsonResponse sendJson(String method, String url, String jsonBody, String bearer)
            throws IOException {
        HttpURLConnection connection = open(url);
        try {
            setMethod(connection, method);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null && bearer.length() > 0) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (jsonBody != null) {
                byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new JsonResponse(status, readText(in));
        } finally {
            connection.disconnect();
        }
    }

    /** The body of a GET as text; a non-2xx answer throws an IOException naming the status. */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    private static void setMethod(HttpURLConnection connection, String method) throws ProtocolException {
        try {
            connection.setRequestMethod(method);
        } catch (ProtocolException refused) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", method);
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
