package mobile.emsons;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: an HTTP server on the port AllUrls points at, answering each path with the reply a
 * test sets and recording the parameters (query and form body) that each request sent.
 */
public class FakeService implements AutoCloseable {
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    public final List<String> paths = new CopyOnWriteArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(AllUrls.BASE_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            requests.add(params);
            paths.add(path);
            byte[] body = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Sets the reply for an AllUrls address (its query part is ignored). */
    public void reply(String url, String json) {
        replies.put(URI.create(url).getPath(), json);
    }

    /** The parameters of the last request to an AllUrls address, after waiting for it. */
    public Map<String, String> last(String url) {
        String path = URI.create(url).getPath();
        await(() -> paths.contains(path));
        return requests.get(paths.lastIndexOf(path));
    }

    public int count(String url) {
        String path = URI.create(url).getPath();
        return (int) paths.stream().filter(path::equals).count();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out; latest alert: " + alertMessage());
    }

    /** Gives replies under way time to land, then runs the main looper where Volley delivers them. */
    public static void letRepliesLand() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the session that sign-in saves: token "tok-1", user 7, name Asha. */
    public static void saveSession() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE).edit()
                .putString(Controller.USER_TOKEN, "tok-1").putString(Controller.USER_ID, "7")
                .putString(Controller.USER_NAME, "Asha").commit();
    }

    /** The message of the latest alert, or null when none was shown. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for an alert with this message. */
    public static void awaitAlert(String message) {
        await(() -> message.equals(alertMessage()));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
