package server;

import android.app.Application;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.cloud.StdCloudManager;
import app.cloud.StdCloudUserSyncManager;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.http.HttpConnections;
import com.ralrevio.support.managers.StdApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app's server setting at one replacement server for the whole run (Parse keeps the
 * address it starts with) and starts the app's managers that the cloud jobs use.
 */
public class ServerRule extends ExternalResource {

    private static ReplacementServer server;

    public ReplacementServer server() {
        return server;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() throws Exception {
        if (server == null) {
            File files = Files.createTempDirectory("server-files").toFile();
            server = ReplacementServer.start(0, files);
        }
        System.setProperty(HttpConnections.SERVER_SETTING, server.getUrl());
        Application app = app();
        StdApp.init2(app, null, new StdDeviceIdManager(app, 0), new StdCfgManager(app), new FileManager(app),
                new StdCloudManager(app), new StdCloudUserSyncManager(app));
    }

    /**
     * Runs the main looper until done holds; fails after 20 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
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
