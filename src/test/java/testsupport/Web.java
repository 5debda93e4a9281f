package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.WebApi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Talking to the Web API stand-in from tests, and waiting for the app's answers from it. */
public final class Web {
    private Web() {
    }

    /** Logs "sato" in at the stand-in as the login screen does and returns the token. */
    public static String login(WebApi api) throws Exception {
        String year = new JSONObject(read(new URL(api.url() + "api/configurations/fiscal-year/").openStream())).get("fiscal_year").toString();
        HttpURLConnection c = (HttpURLConnection) new URL(api.url() + "api/auth/login/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=sato%40" + year + "&password=snow1234").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c.getInputStream())).getString("token");
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the value appears (the app's HTTP calls answer on other threads). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
