/*
 * Drives ConfigurationManager against the local HTTP server that the Scope rule starts for each
 * test, and judges each step by the requests the server records. The tests cover the first
 * download (scope POST, saved files, preferences, alarm), later refreshes as decided by the cache
 * periods, content hashes and device number, the auth hash with file saving, and
 * getConfiguration's wait on a running download thread.
 */
package com.minonia.sm.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.minonia.sm.TestApp;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {
    @Rule
    public TestApp.Scope scope = new TestApp.Scope();

    @Test
    public void firstDownloadFollowsTheWholePath() throws Exception {
        // configuration() runs getConfiguration on another thread with a sixty-second bound, so a
        // stuck download fails the test instead of hanging it.
        Configuration config = TestApp.configuration();

        assertEquals("false", config.getConfigurationItem("AllowTethering").getValue().get(0).getValue());
        assertEquals(2, config.getConfigurationItem("Blacklist").getValue().size());
        Context app = TestApp.app();
        for (String file : new String[] { "config.xml", "structure.xml", "response.xml" }) {
            assertTrue(file, app.getFileStreamPath(file).exists());
        }
        SharedPreferences prefs = app.getSharedPreferences("SM_APP", 0);
        // The stored URL points at the bwmgr directory on the same server, so it is built from the
        // port picked at start.
        assertEquals("http://127.0.0.1:" + scope.server.port() + "/scope/bwmgr/", prefs.getString("ConfigurationURL", null));
        assertTrue(prefs.getLong("Time_Configuration_Saved", 0) > 0);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(scope.server.requests.get(0).startsWith("POST /gateway/rest/retrievescope"));
    }

    @Test
    public void refreshKeepsChangesOrRescopes() throws Exception {
        TestApp.configuration();
        int before = scope.server.requests.size();
        TestApp.configuration();
        assertEquals("within LocalCachePeriod", before, scope.server.requests.size());

        // unchanged file: the hash is accepted and the file kept
        assertTrue(refresh().stream().anyMatch(r -> r.matches("GET /scope/bwmgr/config\\..+\\.xml")));
        // The full config.xml is not fetched again after the hash request.
        assertFalse(refresh().contains("GET /scope/bwmgr/config.xml"));

        // changed file: the hash is refused and the file downloaded again
        scope.allowTethering();
        // A changed file is fetched again without a new scope POST, and the new AllowTethering
        // value is then read back.
        List<String> changed = refresh();
        assertTrue(changed.contains("GET /scope/bwmgr/config.xml"));
        assertFalse(changed.stream().anyMatch(r -> r.startsWith("POST")));
        assertEquals("true", TestApp.configuration().getConfigurationItem("AllowTethering").getValue().get(0).getValue());

        // after ScopeCachePeriod, a new scope request
        TestApp.app().getSharedPreferences("scopevalue", 0).edit().putLong("scopevalue", 0).commit();
        // Zeroing the scopevalue time puts the last scope past ScopeCachePeriod, so the refresh
        // opens with a POST.
        assertTrue(refresh().get(0).startsWith("POST"));

        // a changed device number, a new scope request
        Settings.System.putString(TestApp.app().getContentResolver(), "f1.emulate.line1Number", "2015550199");
        // Changing this setting changes the number the app reports, which also forces a new scope
        // POST.
        assertTrue(refresh().get(0).startsWith("POST"));
    }

    /**
     * Zeroing Time_Configuration_Saved makes the saved copy older than LocalCachePeriod, so the
     * next getConfiguration refreshes. The slice returned holds only that refresh's requests.
     */
    private List<String> refresh() throws Exception {
        int before = scope.server.requests.size();
        TestApp.app().getSharedPreferences("SM_APP", 0).edit().putLong("Time_Configuration_Saved", 0).commit();
        TestApp.configuration();
        return scope.server.requests.subList(before, scope.server.requests.size());
    }

    @Test
    public void authHashAndSavedFiles() throws Exception {
        // Pins createAuthHash's output for a fixed input, then shows that saveToFile writes into
        // app-private storage, where openFileInput reads the same bytes back.
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", ConfigurationManager.createAuthHash("abc".getBytes("UTF-8")));
        ConfigurationManager.getConfigurationManagerInstance(TestApp.app()).saveToFile("saved.xml", new byte[] { 1, 2, 3 });
        try (InputStream in = TestApp.app().openFileInput("saved.xml")) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }
    }

    @Test
    public void waitEndsWhenTheDownloadEndsAfterItsNotify() throws Exception {
        ConfigurationManager cm = ConfigurationManager.getConfigurationManagerInstance(TestApp.app());
        CountDownLatch end = new CountDownLatch(1);
        Thread download = new Thread(() -> {
            try {
                end.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        download.start();
        // A live thread planted as downloadThread makes getConfiguration wait instead of starting
        // its own download.
        ReflectionHelpers.setField(cm, "downloadThread", download);
        Thread caller = new Thread(cm::getConfiguration);
        caller.start();
        assertTrue(TestApp.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Waiting..........")), 5000));
        // the caller logs that while it holds the monitor, so once the monitor is had it waits
        synchronized (cm) {
            end.countDown();
            // Holding cm while ending and joining the thread keeps the caller in wait() until the
            // thread is already dead, so any notify happens before the caller can resume.
            download.join();
        }
        caller.join(5000);
        assertFalse("getConfiguration() still waits", caller.isAlive());
    }
}
