package server;

import android.app.Application;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.http.HttpConnections;

import static org.robolectric.Shadows.shadowOf;

/**
 * One replacement server for the test class's JVM. The app reads the server setting when it is
 * created (Parse keeps the address it starts with), so the test class calls {@link #start()} in
 * its @BeforeClass, before Robolectric creates the app; the tests then drive the app's managers.
 */
public class ServerRule extends ExternalResource {

    private static ReplacementServer server;

    /**
     * Starts the server and points the app's server setting at it.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            File files = Files.createTempDirectory("server-files").toFile();
            server = ReplacementServer.start(0, files);
            System.setProperty(HttpConnections.SERVER_SETTING, server.getUrl());
        }
    }

    public ReplacementServer server() {
        return server;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() {
        if (server == null) throw new IllegalStateException("ServerRule.start() belongs in @BeforeClass");
    }

    /**
     * Runs the main looper until done holds; fails after 60 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs a blocking job of the app on a worker thread, as the app does, keeping the main looper
     * going meanwhile.
     */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(job);
            await(future::isDone);
            return future.get(1, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }
}
