package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.session.AppSession;
import app.util.KeyStoreManager;
import host.WebApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Talking to the Web API stand-in from tests, and waiting for the app's answers from it. */
public final class Web {
    private Web() {
    }

    /** The Web API stand-in, started and set as the app's api_url. */
    public static WebApi server(Context context) throws IOException {
        WebApi api = new WebApi();
        api.connect(context);
        return api;
    }

    /** Logs "sato" in at the stand-in as the login screen does and returns the token. */
    public static String login(WebApi api) throws Exception {
        // The year comes from the server, not from fiscalYear(), and it becomes part of the user
        // name below.
        String year = new JSONObject(read(new URL(api.url() + "api/configurations/fiscal-year/").openStream())).get("fiscal_year").toString();
        HttpURLConnection c = (HttpURLConnection) new URL(api.url() + "api/auth/login/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // %40 is the form-encoded "@", so the user name reads sato@ followed by the server's
            // fiscal year.
            out.write(("username=sato%40" + year + "&password=snow1234").getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection's getInputStream throws IOException on an error status, so a refused
        // login fails the test here.
        return new JSONObject(read(c.getInputStream())).getString("token");
    }

    /** The login as LoginActivity keeps it: encrypted user, password and token, and the token's time ageMs ago. */
    public static void storeLogin(Context context, String user, String password, String token, long ageMs) {
        KeyStoreManager keys = KeyStoreManager.getInstance(context);
        AppSession.putStringPref(context, "userName", keys.encryptString(user));
        AppSession.putStringPref(context, "userPassword", keys.encryptString(password));
        AppSession.putStringPref(context, "userToken", keys.encryptString(token));
        // dateToken is set ageMs before now, so a test can store an old token; 0 gives one just
        // issued.
        AppSession.putLongPref(context, "dateToken", System.currentTimeMillis() - ageMs);
    }

    /** The fiscal year now: it starts in October. */
    public static int fiscalYear() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, as OCTOBER does. So in November the result is the
        // current year, and in March it is the year before.
        return now.get(Calendar.MONTH) >= Calendar.OCTOBER ? now.get(Calendar.YEAR) : now.get(Calendar.YEAR) - 1;
    }

    private static String read(InputStream in) throws Exception {
        // The stream is closed even when reading fails.
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the value appears (the app's HTTP calls answer on other threads). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 300 tries with a 50 ms pause wait about 15 seconds, plus idle time, before failing. The
        // looper is idled before each look, so callbacks the app posted from its HTTP threads get
        // to run.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** A value read from the server's state (JSON), null while it is not there yet. */
    public interface StateValue<T> {
        /**
         * Returning null means the value is not there yet, and the wait goes on.
         */
        T of(JSONObject state) throws Exception;
    }

    /** Runs the main looper until the server's state gives the value. */
    public static <T> T await(WebApi api, StateValue<T> value) throws InterruptedException {
        return await(() -> {
            try {
                // A failure to read the state or its JSON becomes an AssertionError. That ends the
                // wait at once instead of retrying.
                return value.of(api.state());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
