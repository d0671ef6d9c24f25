package com.minonia.sm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.minonia.sm.config.ConfigConstants;
import com.minonia.sm.config.Configuration;
import com.minonia.sm.config.ConfigurationManager;
import com.minonia.sm.service.UntetherService;
import com.minonia.sm.stubs.AppStarter;
import com.minonia.sm.stubs.ScopeServer;
import com.minonia.sm.tether.ConfigurationHandler;
import com.minonia.sm.tether.TetherManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.util.ReflectionHelpers;

/** The host's part for the tests: a fresh app, its permissions and the scope server stand-in. */
public final class TestApp {
    private TestApp() {
    }

    /** A fresh app with the scope server stand-in serving a copy of stubs/scope, for one test. */
    public static class Scope extends ExternalResource {
        public final TemporaryFolder folder = new TemporaryFolder();
        public ScopeServer server;

        @Override
        protected void before() throws Throwable {
            folder.create();
            server = start(folder.getRoot().toPath());
        }

        /** Rewrites the served policy so that it allows tethering. */
        public void allowTethering() throws IOException {
            Path served = folder.getRoot().toPath().resolve("bwmgr/config.xml");
            Files.write(served, new String(Files.readAllBytes(served), StandardCharsets.UTF_8)
                    .replace("<value>false</value><default>true", "<value>true</value><default>true")
                    .getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected void after() {
            server.stop();
            folder.delete();
        }
    }

    /** Resets the app's singletons, grants the manifest's permissions, and serves a copy of stubs/scope. */
    public static ScopeServer start(Path scopeDir) throws Exception {
        ReflectionHelpers.setStaticField(TetherManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ConfigurationHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(ConfigurationHandler.class, "cfg", null);
        ConfigurationManager cm = ConfigurationManager.getConfigurationManagerInstance(app());
        ReflectionHelpers.setField(cm, "mConfiguration", null);
        ReflectionHelpers.setField(cm, "downloadThread", null);
        TetherManager.printLog = false;
        AppStarter.grantPermissions(app());
        Path source = Paths.get("stubs/scope").toAbsolutePath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = scopeDir.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        ScopeServer server = new ScopeServer(0, scopeDir);
        ConfigConstants.PostURL = "http://127.0.0.1:" + server.port() + "/gateway/rest/retrievescope";
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** getConfiguration(), which waits for a running download, within a bound. */
    public static Configuration configuration() throws Exception {
        return Executors.newSingleThreadExecutor()
                .submit(() -> ConfigurationManager.getConfigurationManagerInstance(app()).getConfiguration())
                .get(60, TimeUnit.SECONDS);
    }

    /** Joins a download thread that was started elsewhere (the service, the alarm), within a bound. */
    public static void awaitDownload() throws InterruptedException {
        Thread download = ReflectionHelpers.getField(ConfigurationManager.getConfigurationManagerInstance(app()), "downloadThread");
        download.join(60000);
        if (download.isAlive()) {
            throw new AssertionError("the download did not end");
        }
    }

    /** Creates UntetherService as Android does and lets its first download end. */
    public static ServiceController<UntetherService> service() throws Exception {
        ServiceController<UntetherService> service = Robolectric.buildService(UntetherService.class).create();
        awaitDownload();
        configuration();
        return service;
    }

    /** Sends a broadcast and hands the start that the app's receiver asks for to the service. */
    public static void deliver(ServiceController<UntetherService> service, Intent broadcast) {
        app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
