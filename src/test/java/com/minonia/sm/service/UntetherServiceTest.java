/*
 * Verifies UntetherService's routing after TestApp.service() has created it and let its first
 * download finish. An outgoing-call intent reaches TetherManager, and the alarm intent starts a
 * download that requests a suid path.
 */
package com.minonia.sm.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.minonia.sm.TestApp;
import com.minonia.sm.config.ConfigConstants;
import com.minonia.sm.tether.TetherManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UntetherServiceTest {
    @Rule
    public TestApp.Scope scope = new TestApp.Scope();

    @Test
    public void handsIntentsToTetherManagerAndTheAlarmToConfigurationManager() throws Exception {
        ServiceController<UntetherService> service = TestApp.service();
        int requests = scope.server.requests.size();

        service.withIntent(new Intent().putExtra("INTENT_ACTION", Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "*8332#")).startCommand(0, 1);
        // TestApp.start sets printLog false, so its turning true shows that the dialed code
        // reached TetherManager.
        assertTrue(TestApp.waitFor(() -> TetherManager.printLog, 5000));

        service.withIntent(new Intent().putExtra("INTENT_ACTION", ConfigConstants.CONFIG_ALARM_EXPIRED)).startCommand(0, 2);
        TestApp.awaitDownload();
        // Only requests made after the first download are searched, so that download cannot
        // satisfy the check.
        assertTrue(scope.server.requests.subList(requests, scope.server.requests.size()).stream().anyMatch(r -> r.contains("/suid/")));
        service.destroy();
    }
}
