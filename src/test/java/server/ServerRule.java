package server;

import android.app.Application;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.http.HttpConnections;

/**
 * One replacement server for the test class's JVM. The app reads the server setting when it is
 * created (Parse keeps the address it starts with), so the test class calls {@link #start()} in
 * its @BeforeClass, before Robolectric creates the app; the tests then drive the app's managers.
 */
public class ServerRule extends ExternalResource {

    private static ReplacementServer server;

    private static File files;

    /**
     * Starts the server and points the app's server setting at it.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            files = Files.createTempDirectory("server-files").toFile();
            server = ReplacementServer.start(0, files);
            System.setProperty(HttpConnections.SERVER_SETTING, server.getUrl());
        }
    }

    public ReplacementServer server() {
        return server;
    }

    /** Puts a file in the server's files folder, at host/path ("updates.example/a/b.json"). */
    public void putFile(String hostAndPath, byte[] data) throws IOException {
        File file = new File(files, hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() {
        if (server == null) throw new IllegalStateException("ServerRule.start() belongs in @BeforeClass");
    }
}
