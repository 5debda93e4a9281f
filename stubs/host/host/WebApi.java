// Launches the stand-in for the app's Web API (stubs/webapi/server.py) on a loopback port, for the
// tests and the start; the app reaches it through the "api_url" preference.
package host;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public final class WebApi implements AutoCloseable {
    private final Path data;
    private final Process process;
    private final int port;

    /** Starts python3 stubs/webapi/server.py with a new data directory and waits for its port. */
    public WebApi() throws IOException {
        Path root = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        while (!Files.exists(root.resolve("stubs/webapi/server.py"))) {
            root = root.getParent();
            if (root == null) throw new IOException("stubs/webapi/server.py not found above " + System.getProperty("user.dir"));
        }
        data = Files.createTempDirectory("webapi");
        process = new ProcessBuilder("python3", root.resolve("stubs/webapi/server.py").toString(),
                "--port", "0", "--data", data.toString(), "--until-stdin-closes")
                .redirectError(data.resolve("server.log").toFile()).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            process.destroy();
            throw new IOException("the Web API stand-in did not start: " + new String(Files.readAllBytes(data.resolve("server.log")), StandardCharsets.UTF_8));
        }
        port = Integer.parseInt(line.trim());
    }

    /** The base address, e.g. "http://127.0.0.1:40123/", as typed into Settings' API URL. */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Points the app at this server: the "api_url" preference. */
    public void connect(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_url", url()).commit();
    }

    /**
     * What the server received and holds (GET /test/state): "requests" (method, path, status, account,
     * form without password), "tokens", "dispatches", "locations" and "works" (with "photos" and the row
     * count of each table of the received work file, "tables").
     */
    public JSONObject state() throws Exception {
        try (InputStream in = new URL(url() + "test/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Stops the server and removes its data directory. */
    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
            // a temporary directory left behind
        }
    }

    @Override
    public void close() {
        stop();
    }
}
