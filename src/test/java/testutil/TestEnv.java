package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obnomex.p4p.App;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import server.LocalServer;

/**
 * Test helper: the local server on a private copy of stubs/data/server, pointed at by the app's setting.
 */
public final class TestEnv {
    public final File data;
    public final LocalServer server;

    private TestEnv(File data, LocalServer server) {
        this.data = data;
        this.server = server;
    }

    /** Starts the server on port 0 over a fresh copy of the shipped data and sets the app's serverUrl. */
    public static TestEnv start() throws IOException {
        Path copy = Files.createTempDirectory("server");
        Path source = new File("stubs/data/server").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        LocalServer server = new LocalServer(copy.toFile());
        server.start(0);
        App.getPreferences().edit().putString("serverUrl", server.getBaseUrl()).commit();
        return new TestEnv(copy.toFile(), server);
    }

    /** Writes a file into this server's data folder (coupons.json, appids.json, accounts.json, ...). */
    public void put(String name, String content) throws IOException {
        Files.write(new File(data, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper and waits (up to 10 s) until the condition holds; returns whether it did. */
    public static boolean idleUntil(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(50);
            }
            return condition.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Loads the app data from the server and waits for it. */
    public static void loadAppData() {
        App.get().initialize();
        if (!idleUntil(() -> App.get().getAppData() != null)) {
            throw new AssertionError("app data not loaded");
        }
    }

    /** Launches an activity and follows a small-screen hand-over to the activity it starts. */
    public static <T extends Activity> Activity launch(Class<T> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            shadowOf(activity).getNextStartedActivity();
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        return activity;
    }
}
